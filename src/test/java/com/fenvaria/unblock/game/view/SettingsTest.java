/*
 * Robolectric tests that drive the settings sheet of MainActivity and check what each switch
 * changes. Each test launches the activity through Host, opens the sheet with openSettings, taps
 * one switch with tap, and then reads the result: the theme resource, the window's FLAG_FULLSCREEN
 * bit, or the state of the tick sound player. The sound test also uses movableBlock and move to
 * play real turns on the GameView, so that it can see whether a move starts the tick player.
 */
package com.fenvaria.unblock.game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvaria.unblock.Host;
import com.fenvaria.unblock.MainActivity;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.UnblockTheme;
import com.fenvaria.unblock.game.core.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings sheet from the settings button; theme, full screen and sound switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void themeSwitchRestylesTheApp() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity light = controller.get();
        // Checking the light theme first shows that the later dark-theme check comes from the
        // switch and not from the start state.
        assertEquals(R.style.LightTheme, (int) shadowOf(light).callGetThemeResId());
        tap(openSettings(light), R.id.theme_switch);
        // After the tap, controller.get() returns a different instance, which shows the theme
        // switch recreated the activity; the new one must finish loading before its settings and
        // views are read.
        MainActivity dark = controller.get();
        assertNotSame(light, dark);
        Host.waitForLoad(dark);
        assertEquals(UnblockTheme.DARK, dark.getAppSettings().getTheme());
        assertEquals(R.style.DarkTheme, (int) shadowOf(dark).callGetThemeResId());
        assertEquals("A-1", ((TextView) dark.findViewById(R.id.game_selection_button)).getText().toString());
    }

    @Test
    public void anOpenSheetClosesWhenTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = Host.launch();
        openSettings(controller.get());
        // recreate() destroys and rebuilds the activity; the empty fragment list afterwards shows
        // the open sheet was not restored with it.
        controller.recreate();
        Host.waitForLoad(controller.get());
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
        assertEquals("A-1", ((TextView) controller.get().findViewById(R.id.game_selection_button)).getText().toString());
    }

    @Test
    public void fullScreenAppliesAndIsStored() {
        MainActivity activity = Host.launch().get();
        // Masking with FLAG_FULLSCREEN keeps just that bit, so 0 means the window starts without
        // full screen.
        assertEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        tap(openSettings(activity), R.id.fullscreen_switch);
        assertTrue(activity.getAppSettings().isFullScreen());
        assertNotEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A new start reads it back.
        assertNotEquals(0, flags(Host.launch().get()) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A second tap goes to the first activity, not the one launched just above, and turns full
        // screen off there again.
        tap(openSettings(activity), R.id.fullscreen_switch);
        assertEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void soundOffSilencesTheTick() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of every MediaPlayer made after this point, and the last
        // one made during launch is taken as the tick player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = Host.launch().get();
        ShadowMediaPlayer tick = players.get(players.size() - 1);
        GameView gameView = Host.gameView(activity);

        tap(openSettings(activity), R.id.sound_switch);
        GameBlockView block = movableBlock(gameView);
        Command command = block.getGameBlockViewData().getAvailableCommands().get(0);
        // Moving by the command's distance and then by its negative brings the block back, so both
        // drags are legal; turns going to 1 and then 2 shows each drag counted.
        move(gameView, block, command.distance);
        assertEquals(1, gameView.getGameInfo().getTurns());
        assertEquals(ShadowMediaPlayer.State.PREPARED, tick.getState());

        tap(openSettings(activity), R.id.sound_switch);
        move(gameView, block, -command.distance);
        assertEquals(2, gameView.getGameInfo().getTurns());
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, tick.getState());
    }

    /**
     * Only a SettingsView fragment that already has its view counts; if none appears after the
     * idle, the test fails with an AssertionError.
     */
    private static SettingsView openSettings(MainActivity activity) {
        activity.findViewById(R.id.settings_button).performClick();
        Host.idle(500);
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsView && ((SettingsView) fragment).getView() != null) {
                return (SettingsView) fragment;
            }
        }
        throw new AssertionError("No settings sheet");
    }

    private static void tap(SettingsView sheet, int id) {
        sheet.getView().findViewById(id).performClick();
        Host.idle(500);
    }

    private static int flags(MainActivity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    private static GameBlockView movableBlock(GameView gameView) {
        for (int i = 0; i < gameView.getChildCount(); i++) {
            View child = gameView.getChildAt(i);
            if (child instanceof GameBlockView && !((GameBlockView) child).getGameBlockViewData().getAvailableCommands().isEmpty()) {
                return (GameBlockView) child;
            }
        }
        throw new AssertionError("No block can move");
    }

    /** Drags a block slowly by whole cells along its own axis. */
    private static void move(GameView gameView, GameBlockView block, int cells) {
        // One cell is the gap between the centres of cells 0 and 1; for example, centres at 40 and
        // 120 give a cell of 80.
        float cell = Host.cellCentre(gameView, 1) - Host.cellCentre(gameView, 0);
        // Starting half a cell in from the block's top-left corner grabs the block inside its
        // first cell.
        float x = block.getLeft() + cell / 2;
        float y = block.getTop() + cell / 2;
        // A block wider than it is tall is dragged along x; for example, a 160x80 block with a
        // cell of 80 and cells = -1 is dragged 80 to the left.
        boolean horizontal = block.getWidth() > block.getHeight();
        Host.drag(gameView, x, y, x + (horizontal ? cells * cell : 0), y + (horizontal ? 0 : cells * cell), 1500);
    }
}
