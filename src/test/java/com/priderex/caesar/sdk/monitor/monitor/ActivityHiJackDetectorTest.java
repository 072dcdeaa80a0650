/*
 * Adds a foreground event for a chosen package to Robolectric's usage stats, runs one
 * ActivityHiJackDetector pass on the test thread, and collects what reaches the host's Handler.
 * The tests expect an installed non-system app to arrive as its JSON details, and expect the host
 * itself or a system app to deliver nothing.
 */
package com.priderex.caesar.sdk.monitor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityHiJackDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Objects of the messages the handler received, in order; both runs in a test add to the same
     * list.
     */
    private final List<Object> delivered = new ArrayList<>();

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // Registers the package with the shadow PackageManager so that getPackageInfo can find it.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void runWithForeground(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The event is stamped with the current time, so a read of recent events includes it.
        shadowOf(usm).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        Handler handler = new Handler(Looper.getMainLooper(), msg -> delivered.add(msg.obj));
        // run() is called directly rather than on a thread, so the pass is over before the looper
        // is idled.
        new ActivityHiJackDetector(new MonitorContext(context), handler).run();
        // Delivers the messages the pass queued on the main looper to the callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nonSystemAppInForegroundIsHandedToTheHost() {
        install("com.example.overlay", 0);
        runWithForeground("com.example.overlay");
        assertEquals(1, delivered.size());
        JSONObject app = (JSONObject) delivered.get(0);
        assertEquals("com.example.overlay", app.optString("packageName"));
        assertEquals("N", app.optString("isSystem"));
    }

    @Test
    public void hostOrSystemAppInForegroundIsNotReported() {
        runWithForeground(context.getPackageName());
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        runWithForeground("com.example.system");
        // Both runs share delivered, so a report from either one fails the test.
        assertTrue(delivered.isEmpty());
    }
}
