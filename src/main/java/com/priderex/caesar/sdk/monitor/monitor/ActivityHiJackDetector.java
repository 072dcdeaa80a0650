/*
 * Samples the foreground app a few seconds after being triggered and passes it to a hijack check
 * when it is a non-system app other than the host app. run() is the entry point; isHijacking picks
 * a detector by API level, looks the package up through AppInfoProvider, and hands the app's JSON
 * to a CheckRunnable built with the same MonitorContext and Handler.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.priderex.caesar.sdk.common.AppInfoProvider;
import com.priderex.caesar.sdk.monitor.common.CheckRunnable;
import com.priderex.caesar.sdk.monitor.monitor.ForegroundAppDetector.Detector;
import com.priderex.caesar.sdk.monitor.monitor.ForegroundAppDetector.LollipopDetector;
import com.priderex.caesar.sdk.monitor.monitor.ForegroundAppDetector.PreLollipopDetector;

import org.json.JSONObject;

public class ActivityHiJackDetector implements Runnable {

    private MonitorContext mc;
    private Handler handler;

    public ActivityHiJackDetector(MonitorContext mc, Handler handler) {
        this.mc = mc;
        this.handler = handler;
    }

    private boolean isHijackingFromServer(String pageName) {

        return false;
    }

    @SuppressWarnings("WeakerAccess")
    private String getForegroundApp(Context context) {
        // API 21 and above use the Lollipop detector and older releases the pre-Lollipop one; both
        // read from the monitor's Context.
        Detector detector = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            detector = new LollipopDetector();
        } else {
            detector = new PreLollipopDetector();
        }
        if (detector != null) {
            return detector.getForegroundApp(context);
        } else {
            return null;
        }
    }

    public void isHijacking() {
        try {
            // Sleeps 3000 ms on the calling thread before sampling, so this blocks whoever calls
            // it. An interrupt is logged, kept on the thread, and skips the check.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return;
        }
        String foregroundApp = getForegroundApp(mc.getContext());

        AppInfoProvider aip = new AppInfoProvider(mc.getContext());
        JSONObject app = aip.getApp(foregroundApp);
        // Only apps whose isSystem is "N" go further; a missing key gives optString's empty
        // string, which is not "N", so the app is skipped.
        if (app.optString("isSystem").equals("N")) {
            String packageName = mc.getContext().getPackageName();
            // A null host package name counts as a mismatch, so the foreground app is still
            // checked.
            if (packageName == null || !packageName.equals(foregroundApp)) {
                CheckRunnable checkRunnable = new CheckRunnable(mc, handler);
                checkRunnable.isHijack(app);
            }
        }


    }

    @Override
    public void run() {
        // Any exception from the check is printed and dropped, so run never throws to its thread.
        try {
            isHijacking();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
