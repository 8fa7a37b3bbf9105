package com.fenvaria.unblock;

import com.b12n.android.AppLogBufferSize;
import com.b12n.android.AppLogSender;
import com.b12n.android.CrashReportSender;
import com.fenvaria.mammoth.annotation.CrashReportHmacKey;
import com.google.inject.AbstractModule;

/**
 * Binds what the b12n code asks the injector for. The crash report key comes from the
 * unblock.crashReportHmacKey setting, so no secret lives in the code.
 */
public class AppModule extends AbstractModule {
    private static final int APP_LOG_BUFFER_SIZE = 200;

    @Override
    protected void configure() {
        bind(Integer.class).annotatedWith(AppLogBufferSize.class).toInstance(APP_LOG_BUFFER_SIZE);
        bind(String.class).annotatedWith(CrashReportHmacKey.class)
                .toInstance(System.getProperty("unblock.crashReportHmacKey", ""));
        bind(CrashReportSender.class).to(ServiceCrashReportSender.class);
        bind(AppLogSender.class).to(ServiceCrashReportSender.class);
    }
}
