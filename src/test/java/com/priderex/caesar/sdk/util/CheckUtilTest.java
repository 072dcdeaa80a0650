/*
 * Runs CheckUtil against a ThreatServer started as a separate java process, and again with
 * versionType 0, then checks what the SDK logs under its tag and what the server printed. The
 * server's port is read from its first output line, and the user preferences are written before
 * startCheck. Two more tests expect checkRisk and the process scan to find nothing under
 * Robolectric.
 */
package com.priderex.caesar.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.priderex.caesar.sdk.common.PriderexDidController;
import com.priderex.caesar.sdk.monitor.MonitorService;
import com.priderex.caesar.sdk.util.common.PriderexLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startCheckSendsTheSignedReportToTheServer() throws Exception {
        File out = File.createTempFile("threat-server", ".log");
        // Port 0 lets the server pick a free port; its output goes to a temp file that is read
        // back below.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ThreatServer.java", "0", "key-1", "secret-1").redirectOutput(out).start();
        try {
            List<String> lines = Files.readAllLines(out.toPath());
            // Waits up to 300 rounds of 100 ms, about 30 s, for the server's first line.
            for (int i = 0; lines.isEmpty() && i < 300; i++) {
                Thread.sleep(100);
                lines = Files.readAllLines(out.toPath());
            }
            MonitorService.URL = lines.get(0).substring(lines.get(0).indexOf("http"));
            context.getSharedPreferences(StringUtil.PREFS, Context.MODE_PRIVATE).edit()
                    .putString("cdseq", "user-1").putString("vrrr", "key-1").putString("secret_id", "secret-1").commit();

            CheckUtil.startCheck(context, true);

            List<ShadowLog.LogItem> answers = ShadowLog.getLogsForTag(PriderexLogger.TAG);
            // Each round idles the main looper so the response can be delivered and logged; the
            // first line under the tag must be the server's checks, all true.
            for (int i = 0; answers.isEmpty() && i < 300; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                answers = ShadowLog.getLogsForTag(PriderexLogger.TAG);
            }
            assertEquals("{\"appType\":true,\"secretId\":true,\"signature\":true}", answers.get(0).msg);
            String report = new String(Files.readAllBytes(out.toPath()));
            // The server prints the decrypted report, so these look in it for the monitor section,
            // the host's package and the uuid.
            assertTrue(report, report.contains("\"attackMonitor\":{"));
            assertTrue(report, report.contains("\"packageName\":\"" + context.getPackageName() + "\""));
            // getUuid returns the value already stored in preferences, so it must match what was
            // sent.
            assertTrue(report, report.contains(StringUtil.getUuid(context, PriderexDidController.versionType)));
        } finally {
            // Stops the server process even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void startCheckWithNeitherIdSendsNothing() {
        // Clears both id bits; the finally restores 3 because the field is static and later tests
        // share it.
        PriderexDidController.versionType = 0;
        try {
            CheckUtil.startCheck(context, true);
        } finally {
            PriderexDidController.versionType = 3;
        }
        assertEquals("did and uuid is null", ShadowLog.getLogsForTag(PriderexLogger.TAG).get(0).msg);
        // Unlike the process-scan test below, which expects Q_M lines, this case may log nothing
        // under that tag.
        assertTrue(ShadowLog.getLogsForTag("Q_M").isEmpty());
    }

    @Test
    public void checkRiskFindsNoRiskHere() {
        assertFalse(CheckUtil.checkRisk(context));
    }

    @Test
    public void processScanFindsNoHookingFrameworkHere() {
        assertFalse(CheckUtil.getRunningForegroundApps());
        assertFalse(ShadowLog.getLogsForTag("Q_M").isEmpty());
    }
}
