/*
 * Runs the app against a GameServiceStub on a local port, which records the crash reports it
 * accepts and answers update checks with a chosen version. Each test calls startService, which
 * points the mammoth endpoint at the stub and appends the stub after the update endpoints from the
 * run's properties. @After stops the stub and restores both properties. Each report's signature is
 * checked against ServiceCrashReportSender.sign, using the key from the unblock.crashReportHmacKey
 * system property.
 */
package com.fenvaria.unblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.b12n.android.AppLog;
import com.fenvaria.mammoth.model.CrashReport;
import com.fenvaria.mammoth.model.UpdateResponse;
import com.fenvaria.unblock.stub.GameServiceStub;
import com.fenvaria.unblock.util.concurrent.DefaultThreadPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Against the game service stand-in: signed crash reports and app logs, and the update check at
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
    private static final String MAMMOTH = "unblock.mammothServiceEndpoints";
    private static final String UPDATE = "unblock.updateServiceEndpoints";
    private static final String KEY = System.getProperty("unblock.crashReportHmacKey");
    private final String mammothEndpoints = System.getProperty(MAMMOTH);
    private final String updateEndpoints = System.getProperty(UPDATE);
    private GameServiceStub service;
    private String url;

    @After
    public void stopService() {
        // service is used without a null check, so every test must call startService first.
        service.stop();
        System.setProperty(MAMMOTH, mammothEndpoints);
        System.setProperty(UPDATE, updateEndpoints);
    }

    @Test
    public void uncaughtExceptionOnABackgroundThreadIsReported() throws Exception {
        startService("1.0.514");
        MainActivity activity = Host.launch().get();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Broken on purpose");
        }, "worker");
        worker.start();
        worker.join();
        // The report is sent off the test thread, so this polls up to 100 times with 20 ms sleeps,
        // about 2 s, for the stub to record it.
        for (int i = 0; i < 100 && service.getCrashReports().isEmpty(); i++) {
            Host.sleep(20);
        }

        assertEquals(1, service.getCrashReports().size());
        CrashReport report = service.getCrashReports().get(0);
        // The report carries the installed package's versionName.
        assertSigned(report, activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        String last = report.getLogs().get(report.getLogs().size() - 1);
        // The last log line names the thread and holds the exception message.
        assertTrue(last, last.contains("worker") && last.contains("Broken on purpose"));
    }

    @Test
    public void appLogSendDeliversTheRecentLinesSigned() throws Exception {
        startService("1.0.514");
        AppLog.i("A line for the service");
        // send returns the sending thread, and joining it waits for delivery before the count is
        // checked.
        Thread sender = AppLog.send();
        assertNotNull(sender);
        sender.join();

        assertEquals(1, service.getCrashReports().size());
        CrashReport report = service.getCrashReports().get(0);
        assertSigned(report, "1.0.514");
        assertTrue(report.getLogs().get(report.getLogs().size() - 1).contains("A line for the service"));

        // The signature covers the lines: other lines under the same signature are refused.
        List<String> otherLines = Collections.singletonList("Other lines");
        App.getInstance().getInjector().getInstance(ServiceClient.class).sendCrashReport(
                new CrashReport(report.getAppName(), report.getAppVersion(), otherLines, report.getSignature()));
        assertEquals(1, service.getCrashReports().size());
    }

    @Test
    public void newerVersionIsAnnouncedAtStart() {
        startService("1.0.600");
        assertEquals("Unblock It 1.0.600 is available", toastAfterStart());
    }

    @Test
    public void olderVersionIsNotAnnounced() {
        startService("1.0.100");
        assertNull(toastAfterStart());
    }

    /** Starts the stand-in, announcing the given version, and points the endpoints at it. */
    private void startService(String version) {
        try {
            // The build number is the text after the first four characters, e.g. "1.0.600" gives
            // 600; this works only for versions shaped "1.0.NNN".
            service = new GameServiceStub(0, KEY, new UpdateResponse(version, Integer.parseInt(version.substring(4))),
                    new File("stubs/service/bundles"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        service.start();
        url = "http://127.0.0.1:" + service.getPort();
        System.setProperty(MAMMOTH, url);
        // A closed port first: the update check goes on to the next endpoint.
        System.setProperty(UPDATE, updateEndpoints + ";" + url);
    }

    private static void assertSigned(CrashReport report, String version) {
        // Recomputing the signature from the received report with the same key must give the
        // signature the report carries.
        assertEquals(ServiceCrashReportSender.sign(report, KEY), report.getSignature());
        assertEquals("unblock", report.getAppName());
        assertEquals(version, report.getAppVersion());
        assertTrue(report.getLogs().size() > 0);
    }

    /** Launches the app, waits for its update check to finish and returns the toast shown, if any. */
    private String toastAfterStart() {
        Host.launch();
        DefaultThreadPool pool = App.getInstance().getInjector().getInstance(DefaultThreadPool.class);
        // The update check counts as finished once the pool has completed a task; this polls up to
        // 100 × 20 ms, then requires exactly one completed task.
        for (int i = 0; i < 100 && pool.getCompletedTaskCount() == 0; i++) {
            Host.sleep(20);
        }
        assertEquals(1, pool.getCompletedTaskCount());
        // The stand-in answered.
        assertEquals(url, App.getInstance().getInjector().getInstance(ServiceClient.class)
                .getLastSuccessfulServiceEndpoint("UpdateService"));
        // 100 ms of looper time lets any toast queued on the main thread appear before it is read.
        Host.idle(100);
        // With no toast this returns null, which olderVersionIsNotAnnounced expects.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }
}
