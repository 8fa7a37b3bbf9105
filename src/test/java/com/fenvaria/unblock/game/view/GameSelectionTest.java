/*
 * Opens the game selection overlay from the game-id button of a freshly launched MainActivity and
 * reads its state through views alone. It checks the set name label, the padding that marks the
 * current game's button, and which of the check, hint and number views are visible. Tabs and
 * arrows switch the shown set page, a button loads its game, and long press and volume keys toggle
 * completion in the save data. Back closes the overlay. Helpers idle the main looper after every
 * action so animations and loads settle before anything is checked.
 */
package com.fenvaria.unblock.game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvaria.unblock.Host;
import com.fenvaria.unblock.MainActivity;
import com.fenvaria.unblock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The selection opened from the game-id button, its tabs, arrows, buttons, marks,
 * marking by long press and volume keys, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSelectionTest {
    @Test
    public void tapOnAButtonOpensThatGame() {
        MainActivity activity = Host.launch().get();
        TextView gameIdButton = activity.findViewById(R.id.game_selection_button);
        assertEquals("A-1", gameIdButton.getText().toString());
        GameSelectionView selection = open(activity);
        assertEquals("Set A", setName(selection));
        // The launch opened A-1, so only button 1 of set A shows as current.
        assertTrue(isCurrent(button(selection, 1)));
        assertFalse(isCurrent(button(selection, 2)));

        // The difficulty tabs switch pages: hard shows set C, normal set B and easy set A.
        tap(selection.findViewById(R.id.difficulty_hard_button));
        assertEquals("Set C", setName(selection));
        // The current game is A-1, so button 1 of set C is not current.
        assertFalse(isCurrent(button(selection, 1)));
        tap(selection.findViewById(R.id.difficulty_normal_button));
        assertEquals("Set B", setName(selection));
        tap(selection.findViewById(R.id.difficulty_easy_button));
        assertEquals("Set A", setName(selection));
        // The arrows move between neighbouring sets, so next from A shows D and previous returns
        // to A.
        tap(selection.getCurrentGameSetView().findViewById(R.id.next_set_button));
        assertEquals("Set D", setName(selection));
        tap(selection.getCurrentGameSetView().findViewById(R.id.prev_set_button));
        assertEquals("Set A", setName(selection));

        // Tapping a game button loads that game, renames the game-id button and closes the
        // overlay.
        button(selection, 5).performClick();
        Host.waitForLoad(activity);
        assertEquals("A-5", gameIdButton.getText().toString());
        assertEquals("A-5", Host.gameView(activity).getGameInfo().getId());
        assertEquals(0, activity.getOverlayStack().getChildCount());
        selection = open(activity);
        assertTrue(isCurrent(button(selection, 5)));
        assertFalse(isCurrent(button(selection, 1)));
    }

    @Test
    public void buttonsShowSolvedAndHintedGamesAndBackCloses() {
        MainActivity activity = Host.launch().get();
        // A-2 is recorded as completed without a hint and A-3 with one, so their buttons should
        // differ only by the hint mark.
        activity.getSaveDataManager().onGameCompleted(activity.getPlayerInfo(), "A-2", 7, false);
        activity.getSaveDataManager().onGameCompleted(activity.getPlayerInfo(), "A-3", 9, true);
        GameSelectionView selection = open(activity);
        assertEquals("1", shown(button(selection, 1)));
        assertEquals("check", shown(button(selection, 2)));
        assertEquals("check+hint", shown(button(selection, 3)));
        assertEquals("4", shown(button(selection, 4)));

        // Back closes the overlay without changing the open game.
        activity.onBackPressed();
        Host.idle(500);
        assertEquals(0, activity.getOverlayStack().getChildCount());
        assertEquals("A-1", ((TextView) activity.findViewById(R.id.game_selection_button)).getText().toString());
    }

    @Test
    public void longPressAndVolumeKeysMarkGames() {
        MainActivity activity = Host.launch().get();
        GameSelectionView selection = open(activity);
        // A long press on an unmarked button is handled and marks it completed with the hint mark;
        // a second long press clears both.
        assertTrue(button(selection, 4).performLongClick());
        assertEquals("check+hint", shown(button(selection, 4)));
        assertTrue(completed(activity, "A-4"));
        button(selection, 4).performLongClick();
        assertEquals("4", shown(button(selection, 4)));
        assertFalse(completed(activity, "A-4"));

        tap(selection.findViewById(R.id.difficulty_hard_button));
        // Volume up on the set C page marks all 16 of its games, and set A stays untouched; volume
        // down clears them again.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        for (int n = 1; n <= 16; n++) {
            assertEquals("check+hint", shown(button(selection, n)));
            assertTrue(completed(activity, "C-" + n));
        }
        assertFalse(completed(activity, "A-1"));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        for (int n = 1; n <= 16; n++) {
            assertEquals(Integer.toString(n), shown(button(selection, n)));
            assertFalse(completed(activity, "C-" + n));
        }
    }

    private static GameSelectionView open(MainActivity activity) {
        tap(activity.findViewById(R.id.game_selection_button));
        // The top overlay must be the selection, or the cast fails.
        return (GameSelectionView) activity.getOverlayStack().getCurrentOverlay();
    }

    private static void tap(View view) {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here.
        assertTrue(view.performClick());
        Host.idle(500);
    }

    private static void press(MainActivity activity, int keyCode) {
        // Sends a full key press, down then up, before letting the looper settle.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Host.idle(100);
    }

    private static String setName(GameSelectionView selection) {
        return ((TextView) selection.getCurrentGameSetView().findViewById(R.id.set_name_label)).getText().toString();
    }

    private static GameSelectionButton button(GameSelectionView selection, int n) {
        View page = selection.getCurrentGameSetView();
        // Button ids are resolved by name at run time, so n picks game_selection_button_n on the
        // page currently shown.
        return page.findViewById(page.getResources().getIdentifier("game_selection_button_" + n, "id", page.getContext().getPackageName()));
    }

    /** The current game's button sits pressed down: its shadow space moves from the bottom to the top. */
    private static boolean isCurrent(GameSelectionButton button) {
        return button.getPaddingTop() > button.getPaddingBottom();
    }

    private static String shown(GameSelectionButton button) {
        boolean check = button.findViewById(R.id.check_image).getVisibility() == View.VISIBLE;
        boolean hint = button.findViewById(R.id.hint_image).getVisibility() == View.VISIBLE;
        TextView number = button.findViewById(R.id.game_number_label);
        // A visible check wins over the number, the number's text is used only when it is visible,
        // and "+hint" is appended when the hint mark shows; so check and hint give "check+hint"
        // and a plain unsolved fourth button gives "4".
        return (check ? "check" : number.getVisibility() == View.VISIBLE ? number.getText().toString() : "") + (hint ? "+hint" : "");
    }

    private static boolean completed(MainActivity activity, String gameId) {
        // Completion is read from the save data manager, not from the buttons, so the view and the
        // save data are checked separately.
        return activity.getSaveDataManager().isGameCompleted(activity.getPlayerInfo(), gameId);
    }
}
