/*
 * Opens the set selection on the EASY tab, pages to set D and clicks its download button, then
 * checks the download and progress panels. In the first test, a GameServiceStub on a local port
 * serves bundles from stubs/service/bundles; the app then opens D-1 and records one move. The
 * second test keeps the endpoint properties as set for the test run, and the download panel comes
 * back after the attempt. @After stops any stub and restores both endpoint system properties.
 */
package com.fenvaria.unblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.fenvaria.mammoth.model.UpdateResponse;
import com.fenvaria.unblock.game.core.Command;
import com.fenvaria.unblock.game.view.GameBlockView;
import com.fenvaria.unblock.game.view.GameSetView;
import com.fenvaria.unblock.game.view.GameView;
import com.fenvaria.unblock.stub.GameServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A player downloads set D from the selection and plays it; a failed download brings the
 * download panel back.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String MAMMOTH = "unblock.mammothServiceEndpoints";
    private static final String UPDATE = "unblock.updateServiceEndpoints";
    /**
     * Read when the test instance is created, before a test changes them, so stopService can
     * restore them.
     */
    private final String mammothEndpoints = System.getProperty(MAMMOTH);
    private final String updateEndpoints = System.getProperty(UPDATE);
    private GameServiceStub service;

    @After
    public void stopService() {
        // Only the first test starts a stub; in the other, the field stays null.
        if (service != null) {
            service.stop();
        }
        System.setProperty(MAMMOTH, mammothEndpoints);
        System.setProperty(UPDATE, updateEndpoints);
    }

    @Test
    public void downloadedSetOpensAndPlays() throws Exception {
        // The stub is created with port 0, and its actual port comes from getPort for the URLs
        // below.
        service = new GameServiceStub(0, System.getProperty("unblock.crashReportHmacKey"),
                new UpdateResponse("1.0.514", 514), new File("stubs/service/bundles"));
        service.start();
        // The tests' closed endpoint comes first: the download moves on to the stand-in.
        System.setProperty(MAMMOTH, mammothEndpoints + ";http://127.0.0.1:" + service.getPort());
        System.setProperty(UPDATE, "http://127.0.0.1:" + service.getPort());
        MainActivity activity = Host.launch().get();
        GameSetView page = openSetD(activity);
        View panel = page.findViewById(R.id.download_panel);
        View progress = page.findViewById(R.id.download_progress_panel);

        // The progress panel may already be gone again when a fast download has finished.
        page.findViewById(R.id.download_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        await(progress, View.GONE);
        assertEquals(View.GONE, panel.getVisibility());

        page.findViewById(R.id.game_selection_button_1).performClick();
        Host.waitForLoad(activity);
        GameView gameView = Host.gameView(activity);
        // Button 1 opens the first puzzle of the set, D-1.
        assertEquals("D-1", gameView.getGameInfo().getId());
        moveABlock(gameView);
        assertEquals(1, gameView.getGameInfo().getTurns());
    }

    @Test
    public void failedDownloadBringsThePanelBack() {
        MainActivity activity = Host.launch().get();
        GameSetView page = openSetD(activity);
        View panel = page.findViewById(R.id.download_panel);
        View progress = page.findViewById(R.id.download_progress_panel);

        page.findViewById(R.id.download_button).performClick();
        await(panel, View.VISIBLE);
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** Opens the selection with the game-id button, the EASY tab, and pages with the arrow to D. */
    private static GameSetView openSetD(MainActivity activity) {
        activity.findViewById(R.id.game_selection_button).performClick();
        Host.idle(1000);
        // The selection is the topmost overlay, the last child of the overlay stack.
        View selection = activity.getOverlayStack().getChildAt(activity.getOverlayStack().getChildCount() - 1);
        selection.findViewById(R.id.difficulty_easy_button).performClick();
        Host.idle(1000);
        page(selection, "A").findViewById(R.id.next_set_button).performClick();
        Host.idle(1000);
        // The EASY sets are A and D, so D is the second page.
        assertEquals(1, views(selection, ViewPager.class).get(0).getCurrentItem());
        GameSetView page = page(selection, "D");
        assertEquals(View.VISIBLE, page.findViewById(R.id.download_panel).getVisibility());
        return page;
    }

    /**
     * The pager may hold several pages at once, so a page is found by its set name rather than by
     * position.
     */
    private static GameSetView page(View selection, String setName) {
        for (GameSetView page : views(selection, GameSetView.class)) {
            if (page.getGameSetInfo().getName().equals(setName)) {
                return page;
            }
        }
        throw new AssertionError("No page for set " + setName);
    }

    /**
     * Depth-first, pre-order walk that collects root and every descendant of the type; the first
     * ViewPager found is the selection's pager.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Runs the looper while the download thread works, until the view has the visibility. */
    private static void await(View view, int visibility) {
        // Up to 100 rounds; the real 20 ms sleep gives the download thread time, and the 100 ms of
        // looper time delivers what it posts to the main thread.
        for (int i = 0; i < 100 && view.getVisibility() != visibility; i++) {
            Host.idle(100);
            Host.sleep(20);
        }
        assertEquals(visibility, view.getVisibility());
    }

    /** Drags the first block, other than the target, that can move one cell along its axis. */
    private static void moveABlock(GameView gameView) {
        // One cell's size in pixels: the distance between the centres of cells 0 and 1.
        double cell = Host.cellCentre(gameView, 1) - Host.cellCentre(gameView, 0);
        for (GameBlockView block : views(gameView, GameBlockView.class)) {
            List<Command> commands = block.getGameBlockViewData().getAvailableCommands();
            // Index 0 is left alone as the target; the sign of the first command's distance times
            // one cell gives the drag, e.g. a distance of -2 drags one cell toward smaller
            // coordinates.
            if (block.getGameBlockViewData().getBlockIndex() != 0 && !commands.isEmpty()) {
                float x = block.getLeft() + block.getWidth() / 2f;
                float y = block.getTop() + block.getHeight() / 2f;
                float d = (float) (Math.signum(commands.get(0).distance) * cell);
                // A block wider than it is tall lies horizontally and is dragged along x,
                // otherwise along y.
                boolean horizontal = block.getWidth() > block.getHeight();
                Host.drag(gameView, x, y, horizontal ? x + d : x, horizontal ? y : y + d, 600);
                return;
            }
        }
        fail("No block can move");
    }
}
