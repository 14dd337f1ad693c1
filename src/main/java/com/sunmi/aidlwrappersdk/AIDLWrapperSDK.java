/*
 * Keeps one process-wide connection to an Android service chosen by a configured action and
 * package, and hands out its IBinder. bindService stores the callback and reports success at once
 * if a binder is already held; otherwise it asks AIDLWrapperProvider.context to bind. The
 * ServiceConnection records the binder and reports each connect or disconnect to the callback.
 * After a disconnect, rebinding runs on a single background thread. The intent is built from
 * setAction and setPackageName at bind time, so those values need to be set first.
 */
package com.sunmi.aidlwrappersdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sunmi.aidlwrappersdk.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AIDLWrapperSDK {
    private static final String TAG = "AIDLWrapperSDK";
    /**
     * 单例初始化
     */
    private AIDLWrapperSDK() {
        LogUtil.setLevel(Log.INFO);
    }
    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily and exactly once.
     */
    private static class Holder {
        private static AIDLWrapperSDK INSTANCE = new AIDLWrapperSDK();
    }
    public static AIDLWrapperSDK getInstance() {
        return Holder.INSTANCE;
    }


    /**
     * Shared between the synchronized methods and the connection callbacks, which run on the main
     * thread outside the lock, hence volatile.
     */
    private volatile CallBack mCallBack = null;
    private volatile IBinder iBinder = null;
    private AtomicBoolean isBindOK = new AtomicBoolean(false);
    /**
     * True from a disconnect until the next connect or release; this flag keeps the retry loop
     * running.
     */
    private AtomicBoolean isDisconnect = new AtomicBoolean(false);
    /**
     * True once the platform has accepted a bind and until release; it gates both rebind and
     * unbindService.
     */
    private AtomicBoolean isBound = new AtomicBoolean(false);
    /**
     * A single thread makes rebind attempts run one at a time, off the main thread.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected");

            iBinder = service;
            isBindOK.set(true);
            isDisconnect.set(false);
            if (mCallBack != null) {
                mCallBack.onResult(true,null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected");
            iBinder = null;
            isBindOK.set(false);
            isDisconnect.set(true);
            if (mCallBack != null) {
                mCallBack.onResult(false,"onServiceDisconnected");
            }
            // Rebinding is queued on the executor rather than run inside the callback.
            executorService.submit(() -> rebind());
        }
    };

    public synchronized void release() {
        LogUtil.d(TAG, "release");
        isBindOK.set(false);
        isDisconnect.set(false);
        // With a held binder, the callback hears "release" and is then dropped.
        if (iBinder != null) {
            iBinder = null;
            if (mCallBack != null) {
                mCallBack.onResult(false,"release");
                mCallBack = null;
            }
        }
        // Any accepted bind is unbound, connected or not.
        if (isBound.getAndSet(false)) {
            AIDLWrapperProvider.context.unbindService(serviceConnection);
        }
    }

    // Retries bind only until release unbinds.
    private synchronized void rebind() {
        if (isBound.get()) {
            // Passing null keeps the stored callback, because bindService replaces mCallBack only
            // with a non-null value.
            bindService(null);
        }
    }

    public synchronized boolean bindService(CallBack callBack) {
        LogUtil.d(TAG, "bindService " + Thread.currentThread().getName());
        if (callBack != null) {
            mCallBack = callBack;
        }
        // A repeat call while connected reports success immediately and requests no new bind.
        if (iBinder != null) {
            if (mCallBack != null) {
                mCallBack.onResult(true,null);
            }
            return true;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(packageName);
            // BIND_AUTO_CREATE starts the service if needed; false means the platform did not
            // accept the bind.
            boolean accepted = AIDLWrapperProvider.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (accepted) {
                isBound.set(true);
            }
            // After a disconnect, a background loop retries every 500 ms until onServiceConnected
            // or release clears isDisconnect.
            if (accepted && isDisconnect.get()) {
                executorService.submit(() -> {
                    while (isDisconnect.get()) {
                        try {
                            Thread.sleep(500);
                            rebind();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            LogUtil.d(TAG, "bindService " + accepted);
            return accepted;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Null before the first connect and after a disconnect or release.
     */
    public synchronized IBinder getIBinder() {
        return iBinder;
    }

    private String action = null;
    private String packageName = null;

    public void setAction(String action) {
        this.action = action;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
