/*
 * Keeps one process-wide priority threshold, verbose by default, and passes debug messages to
 * android.util.Log only while it allows DEBUG.
 */
package com.sunmi.aidlwrappersdk.utils;

import android.util.Log;

public final class LogUtil {
    private static int level = Log.VERBOSE;

    /**
     * Messages below this android.util.Log priority are dropped.
     */
    public static void setLevel(int level) {
        LogUtil.level = level;
    }

    public static void d(String tag, String mess) {
        if (level <= Log.DEBUG) {
            Log.d(tag, mess);
        }
    }
}
