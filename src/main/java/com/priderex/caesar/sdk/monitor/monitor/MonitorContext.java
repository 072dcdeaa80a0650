/*
 * Carries the Context handed to the monitor, so detectors can reach system services through
 * getContext.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;

public class MonitorContext {

    private final Context context;

    public MonitorContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
