/*
 * Starts the SDK's check and a hijack detector thread against a server address taken from the
 * sdk.url property, then prints what the host's handler received and what the SDK logged. The
 * preferences the SDK reads are written first. The main looper is idled by hand, because the
 * handler's messages run only when the paused main looper is idled.
 */
package com.priderex.caesar.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.priderex.caesar.sdk.monitor.MonitorService;
import com.priderex.caesar.sdk.monitor.monitor.ActivityHiJackDetector;
import com.priderex.caesar.sdk.monitor.monitor.MonitorContext;
import com.priderex.caesar.sdk.util.CheckUtil;
import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A host app's part, under Robolectric: run by the README's example command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        MonitorService.URL = System.getProperty("sdk.url", "http://127.0.0.1:8080");
        // commit, not apply, so the writes are finished before the check starts.
        context.getSharedPreferences(StringUtil.PREFS, Context.MODE_PRIVATE).edit()
                .putString("cdseq", "demo-user").putString("vrrr", "demo-key").putString("secret_id", "demo-secret").commit();

        CheckUtil.startCheck(context, true);
        // The callback returns true to mark each message as handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            System.out.println("hijack: " + msg.obj);
            return true;
        });
        new Thread(new ActivityHiJackDetector(new MonitorContext(context), handler)).start();

        // Fifty rounds of 100 ms give the threads about 5 s, and each idle runs whatever was
        // queued on the main looper since the last round.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PriderexLogger.TAG)) {
            System.out.println("SDK log: " + item.msg);
        }
    }
}
