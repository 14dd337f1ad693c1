/*
 * Reports bind outcomes; a failure carries "onServiceDisconnected" or "release".
 */
package com.sunmi.aidlwrappersdk;

public interface CallBack {
    public void onResult(boolean isSuccess, String mess);
}
