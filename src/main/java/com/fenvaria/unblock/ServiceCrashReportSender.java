package com.fenvaria.unblock;

import android.content.pm.PackageManager;

import com.b12n.android.AppLog;
import com.b12n.android.AppLogSender;
import com.b12n.android.B12nApp;
import com.b12n.android.CrashReportSender;
import com.fenvaria.mammoth.annotation.CrashReportHmacKey;
import com.fenvaria.mammoth.model.CrashReport;
import com.google.common.hash.Hashing;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends the recent log lines, and on a crash its stack trace, to the game service as a signed
 * CrashReport.
 */
@Singleton
public class ServiceCrashReportSender implements CrashReportSender, AppLogSender {
    private final ServiceClient serviceClient;
    private final String key;

    @Inject
    public ServiceCrashReportSender(ServiceClient serviceClient, @CrashReportHmacKey String key) {
        this.serviceClient = serviceClient;
        this.key = key;
    }

    /**
     * The one signing rule, shared with the service: HMAC-SHA256 keyed by key over the app name,
     * the app version and the log lines, joined by newlines, as lower-case hex.
     */
    public static String sign(CrashReport report, String key) {
        String text = report.getAppName() + "\n" + report.getAppVersion() + "\n" + String.join("\n", report.getLogs());
        return Hashing.hmacSha256(key.getBytes(StandardCharsets.UTF_8)).hashString(text, StandardCharsets.UTF_8).toString();
    }

    @Override
    public void sendCrashReport(Thread thread, Throwable ex) {
        // Logged first, so the stack trace is the last of the recent lines sent.
        AppLog.e("Uncaught exception in thread " + thread.getName(), ex);
        final List<String> logs = AppLog.getRecentMessages();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(logs);
                } catch (Exception e) {
                    AppLog.e("Failed sending crash report", e);
                }
            }
        }).start();
    }

    /**
     * Throws on failure; AppLog.send, which calls this on a background thread, logs it.
     */
    @Override
    public void send(List<String> logs) {
        B12nApp app = B12nApp.getInstance();
        CrashReport report;
        try {
            String appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            report = CrashReport.builder().appName("unblock").appVersion(appVersion).logs(logs).build();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        report.setSignature(sign(report, key));
        serviceClient.sendCrashReport(report);
    }
}
