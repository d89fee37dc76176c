/*
 * Stand-in for Google's cloud save (AppStateClient), which can't be had here. The cloud copy is
 * kept in the process by state key. Answers are posted to the main thread. It raises no conflicts.
 */
package com.google.android.gms.appstate;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient {
    public static final int STATUS_OK = 0;
    public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

    private static final Map<Integer, byte[]> sCloud = new HashMap<Integer, byte[]>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void loadState(final OnStateLoadedListener listener, final int stateKey) {
        final byte[] data = sCloud.get(stateKey);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onStateLoaded(data == null ? STATUS_STATE_KEY_NOT_FOUND : STATUS_OK, stateKey, data);
            }
        });
    }

    public void updateState(int stateKey, byte[] data) {
        sCloud.put(stateKey, data.clone());
    }

    public void resolveState(final OnStateLoadedListener listener, final int stateKey, String resolvedVersion, final byte[] resolvedData) {
        updateState(stateKey, resolvedData);
        mHandler.post(new Runnable() {
            public void run() {
                listener.onStateLoaded(STATUS_OK, stateKey, resolvedData);
            }
        });
    }
}
