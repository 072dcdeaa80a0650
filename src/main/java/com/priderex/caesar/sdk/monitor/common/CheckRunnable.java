/*
 * Wraps the host's Handler and posts each reported app to it as a message with what 0, so the host
 * handles it on the handler's thread.
 */
package com.priderex.caesar.sdk.monitor.common;

import android.os.Handler;

import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;

import org.json.JSONObject;

public class CheckRunnable {

    private final Handler handler;

    public CheckRunnable(MonitorContext mc, Handler handler) {
        this.handler = handler;
    }

    /**
     * Hands the app that took the foreground to the host's thread, as the Message's obj.
     */
    public void isHijack(JSONObject app) {
        // obtainMessage takes a pooled Message and sendToTarget only queues it, so this returns
        // before the host sees the app.
        handler.obtainMessage(0, app).sendToTarget();
    }
}
