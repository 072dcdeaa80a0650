/*
 * Two ways to name the package currently in the foreground behind one interface: LollipopDetector
 * reads recent usage events, and PreLollipopDetector asks ActivityManager for the top task. Both
 * return null when they find nothing.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.List;

public class ForegroundAppDetector {

    public interface Detector {
        String getForegroundApp(Context context);
    }

    public static class LollipopDetector implements Detector {

        // How far back the usage events are read.
        private static final long WINDOW_MS = 10000;

        @Override
        public String getForegroundApp(Context context) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(now - WINDOW_MS, now);
            // One Event object serves as the buffer that getNextEvent refills on each pass.
            UsageEvents.Event event = new UsageEvents.Event();
            String foregroundApp = null;
            // Events come oldest first, so the last MOVE_TO_FOREGROUND wins. For example, A then B
            // within the window gives B; no such event in the last 10 s gives null.
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foregroundApp = event.getPackageName();
                }
            }
            return foregroundApp;
        }
    }

    public static class PreLollipopDetector implements Detector {

        @Override
        public String getForegroundApp(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // This asks for at most one task, the top one; an empty list gives null.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
        }
    }
}
