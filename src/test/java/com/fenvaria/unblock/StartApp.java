/*
 * Launches the app's launcher activity once under Robolectric with native graphics, against a
 * local game service, to see what it shows after startup. The service starts first, and its port
 * is written into both endpoint system properties before the activity is built, so the app's first
 * requests go to it. The run then alternates real sleeps with looper time so background work and
 * main-thread callbacks both progress. Afterwards the decor view is drawn to a PNG and every
 * visible text, plus the latest toast if any, is printed.
 */
package com.fenvaria.unblock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvaria.mammoth.model.UpdateResponse;
import com.fenvaria.unblock.stub.GameServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, doing the host's part only: starts the game service
 * stand-in, points the endpoint settings at it, gives the MediaPlayer the tick's media info,
 * launches the manifest's launcher activity, lets it load, saves target/screen.png and prints the
 * texts shown. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The crash-report key is taken from a system property, so the run picks up whatever the
        // command line sets.
        GameServiceStub service = new GameServiceStub(0, System.getProperty("unblock.crashReportHmacKey"),
                new UpdateResponse("1.0.514", 514), new File("stubs/service/bundles"));
        service.start();
        System.setProperty("unblock.mammothServiceEndpoints", "http://127.0.0.1:" + service.getPort());
        System.setProperty("unblock.updateServiceEndpoints", "http://127.0.0.1:" + service.getPort());
        // Answers every data source with the same media info, 100 ms long with no preparation
        // delay, so the app's players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));

        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest by class name, so this test never names
        // it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Fifty rounds of 100 ms real sleep plus 500 ms of looper time give about 5 s for other
        // threads and 25 s of main-thread time.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the view must already have a
        // non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        printTexts(root);
        // Only the most recent toast is reported, not every one shown during startup.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        service.stop();
    }

    /**
     * Walks the tree depth first and skips any subtree that is not VISIBLE. It prints each
     * non-empty TextView, which includes buttons, since they extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Shown: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
