package com.fenvaria.unblock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenvaria.unblock.game.view.GameView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The host's part for tests: starts MainActivity as Robolectric starts it from the manifest, waits
 * for the puzzle to load, and moves a finger over the board.
 */
public final class Host {
    private Host() {
    }

    public static ActivityController<MainActivity> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoad(controller.get());
        return controller;
    }

    /** Runs the main looper until the overlays are gone and the board holds its blocks. */
    public static void waitForLoad(MainActivity activity) {
        for (int i = 0; i < 200; i++) {
            idle(100);
            if (activity.getOverlayStack().getChildCount() == 0 && gameView(activity).getChildCount() > 0) {
                idle(1000);
                return;
            }
            sleep(20);
        }
        throw new AssertionError("The puzzle did not load");
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static GameView gameView(MainActivity activity) {
        return activity.findViewById(R.id.game_view);
    }

    /** The centre of a board cell in the game view's own coordinates. */
    public static float cellCentre(GameView gameView, int cell) {
        int gap = gameView.getResources().getDimensionPixelSize(R.dimen.gameBlockGap);
        double cellSize = (gameView.getHeight() - gap) / 6.0;
        return (float) (gap + cellSize * (cell + 0.5));
    }

    /** Drags from one point to another in steps over the given time, then lifts the finger. */
    public static void drag(GameView gameView, float fromX, float fromY, float toX, float toY, long millis) {
        long down = SystemClock.uptimeMillis();
        touch(gameView, down, down, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int step = 1; step <= 10; step++) {
            touch(gameView, down, down + millis * step / 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10);
        }
        touch(gameView, down, down + millis, MotionEvent.ACTION_UP, toX, toY);
        idle(2000);
    }

    private static void touch(GameView gameView, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        gameView.dispatchTouchEvent(event);
        event.recycle();
    }
}
