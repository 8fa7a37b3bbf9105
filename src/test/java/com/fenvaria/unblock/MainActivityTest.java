/*
 * Drives MainActivity under Robolectric the way a player would, then checks the game view's
 * GameInfo, the views shown and the JSON files the app writes. Each test launches a fresh activity
 * through Host. The repository's A-1 group answers every question about the puzzle: its sorted
 * list gives the start state, and its state map gives the next state on a shortest path. Moves are
 * chosen on a separate Game built from the current state. They are then performed as real touches
 * converted from cells to pixels, so the view itself must snap, stop at blocks and count turns.
 */
package com.fenvaria.unblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import com.fenvaria.unblock.game.core.Command;
import com.fenvaria.unblock.game.core.Direction;
import com.fenvaria.unblock.game.core.Game;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.game.core.GameState;
import com.fenvaria.unblock.game.core.Position;
import com.fenvaria.unblock.game.core.SolvedGameStateGroup;
import com.fenvaria.unblock.game.core.SolvedGameStateMetadata;
import com.fenvaria.unblock.game.view.GameBlockView;
import com.fenvaria.unblock.game.view.GameFinishedView;
import com.fenvaria.unblock.game.view.GameSelectionView;
import com.fenvaria.unblock.game.view.GameView;
import com.fenvaria.unblock.save.SaveData;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Start, move, resume, solve, hint, reset and back, through MainActivity as the
 * host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that the restart test can pause, stop and destroy the first activity before
     * launching a second one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameView gameView;
    /**
     * Solved group used by start() and by the solving and hint tests; the flick test replaces it
     * with C-1.
     */
    private SolvedGameStateGroup group;

    @Before
    public void launch() {
        controller = Host.launch();
        activity = controller.get();
        gameView = Host.gameView(activity);
        // Fetched after launch because the repository is reached through the activity.
        group = activity.getGameRepository().getGameById("A-1");
    }

    @Test
    public void firstStartShowsA1WithItsBlocksAndExit() {
        assertEquals("A-1", ((Button) activity.findViewById(R.id.game_selection_button)).getText().toString());
        assertEquals(start(), state());
        int blockViews = 0;
        // Counts only the GameBlockView children, so other children of the game view are left out
        // of the block total.
        for (int i = 0; i < gameView.getChildCount(); i++) {
            blockViews += gameView.getChildAt(i) instanceof GameBlockView ? 1 : 0;
        }
        assertEquals(start().getBlocks().size(), blockViews);
        // Besides one view per block, the game view must hold exactly one more child.
        assertEquals(blockViews + 1, gameView.getChildCount());
    }

    @Test
    public void dragSnapsToACellCountsTheTurnAndSavesIt() throws Exception {
        Command command = move(1, false);
        // Moving 0.6 of a cell in the move's sign passes the halfway mark, so on release the block
        // must snap to a whole one-cell move; for a move of distance -1 the drag is -0.6 cells.
        drag(command.blockIndex, Math.signum(command.distance) * 0.6);
        assertEquals(after(start(), command), state());
        assertEquals(1, gameView.getGameInfo().getTurns());
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(gameView).lastHapticFeedbackPerformed());
        // Reads current_game.json back; its stored map bytes must rebuild the very state the view
        // shows.
        GameInfo saved = read("current_game.json", GameInfo.class);
        assertEquals(1, saved.getTurns());
        assertEquals(state(), new GameState(6, 6, saved.getCurrentState()));
    }

    @Test
    public void dragIntoAnotherBlockStopsAtIt() {
        Command command = move(1, true);
        // move(1, true) returns the longest move of its block and direction, so a five-cell drag
        // overshoots and the block must stop where that move ends.
        drag(command.blockIndex, Math.signum(command.distance) * 5);
        assertEquals(after(start(), command), state());
    }

    @Test
    public void flickSlidesToTheEndOfTheRange() {
        // Opens a saved, unsolved state of C-1 where some block can slide two cells.
        group = activity.getGameRepository().getGameById("C-1");
        // The list runs from fewest to most turns to win, so the first state that is not already
        // won and has a move of two or more cells is opened.
        for (SolvedGameStateMetadata metadata : group.getSortedGameStateListByMinTurnsToWin()) {
            if (metadata.getMinTurnsToWin() > 0 && hasMove(metadata.getGameState(), 2)) {
                // Only the id and the raw map bytes are set, so the turn count starts from the
                // GameInfo's default.
                activity.setGameInfo(new GameInfo().setId("C-1").setCurrentState(metadata.getGameState().getMap().getBytes()));
                break;
            }
        }
        // state() reads the view's GameInfo, so loading must finish before the move is chosen.
        Host.waitForLoad(activity);
        Command command = move(2, true);
        GameState before = state();
        // A 0.8-cell gesture in 40 ms must carry the block across the whole farthest move, not
        // just snap one cell.
        flick(command.blockIndex, Math.signum(command.distance) * 0.8);
        assertEquals(after(before, command), state());
        assertEquals(1, gameView.getGameInfo().getTurns());
    }

    @Test
    public void restartRestoresTheBoardAndTurns() {
        Command command = move(1, false);
        // A full one-cell drag, so the move counts without relying on snapping.
        drag(command.blockIndex, Math.signum(command.distance));
        GameState moved = state();
        // The whole lifecycle is torn down, so the next launch can only get the moved board and
        // turn count from what was saved.
        controller.pause().stop().destroy();

        activity = Host.launch().get();
        gameView = Host.gameView(activity);
        assertEquals(moved, state());
        assertEquals(1, gameView.getGameInfo().getTurns());
    }

    @Test
    public void hintMakesOneMoveAlongAShortestSolution() {
        activity.findViewById(R.id.hint_button).performClick();
        // Two seconds of looper time let the hint's move finish before the board is read.
        Host.idle(2000);
        // The hint must land on exactly the state the group records as the next step from the
        // start.
        assertEquals(group.getGameStateMap().get(start()).getNextStateOnShortestPathToWin(), state());
        assertEquals(1, gameView.getGameInfo().getTurns());
        assertTrue(gameView.getGameInfo().isHintUsed());
    }

    @Test
    public void resetRestartsThePuzzle() {
        Command command = move(1, false);
        drag(command.blockIndex, Math.signum(command.distance));
        activity.findViewById(R.id.reset_button).performClick();
        Host.idle(1000);
        assertEquals(start(), state());
        assertEquals(0, gameView.getGameInfo().getTurns());
    }

    @Test
    public void solvingA1RecordsItAndNextOpensA2() throws Exception {
        // Each move of a shortest solution is dragged by hand, then the target is dragged out.
        while (group.getGameStateMap().get(state()).getMinTurnsToWin() > 0) {
            GameState next = group.getGameStateMap().get(state()).getNextStateOnShortestPathToWin();
            Command command = null;
            // Tries every available move on a separate Game and keeps the last one whose result
            // equals the recorded next state.
            for (Command candidate : game(state()).getAvailableMoves()) {
                command = after(state(), candidate).equals(next) ? candidate : command;
            }
            // Drags the full distance in cells, so each step lands without needing to snap.
            drag(command.blockIndex, command.distance);
        }
        // Block 0 is the target; a six-cell drag along its axis carries it past the board's edge
        // to finish the puzzle.
        drag(0, 6);

        // The finished view is expected as the newest child, added after the block views.
        View finished = gameView.getChildAt(gameView.getChildCount() - 1);
        assertTrue(finished instanceof GameFinishedView);
        SaveData saveData = read("save.json", SaveData.class);
        // Every move followed a shortest path from the start, so the recorded turns must equal the
        // group's largest turns-to-win, and no hint was used.
        assertEquals(group.getMaxMinTurnsToWin(),
                saveData.getPlayers().get("local").getCompletedGames().get("A-1").getTurns());
        assertFalse(saveData.getPlayers().get("local").getCompletedGames().get("A-1").isHintUsed());

        finished.findViewById(R.id.next_button).performClick();
        Host.waitForLoad(activity);
        assertEquals("A-2", gameView.getGameInfo().getId());
        assertEquals("A-2", ((Button) activity.findViewById(R.id.game_selection_button)).getText().toString());
    }

    @Test
    public void backClosesTheTopOverlayThenLeaves() {
        // The game-id button opens the selection as the top overlay.
        activity.findViewById(R.id.game_selection_button).performClick();
        Host.idle(1000);
        assertTrue(activity.getOverlayStack().getCurrentOverlay() instanceof GameSelectionView);
        // The first back only pops the overlay and must not finish the activity; the second back,
        // with the stack empty, finishes it.
        activity.onBackPressed();
        Host.idle(1000);
        assertEquals(0, activity.getOverlayStack().getChildCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The list is ordered by turns to win, so its last entry is the state farthest from a win,
     * which is where the puzzle opens.
     */
    private GameState start() {
        return group.getSortedGameStateListByMinTurnsToWin().get(group.getSortedGameStateListByMinTurnsToWin().size() - 1)
                .getGameState();
    }

    private GameState state() {
        // Rebuilds a 6x6 state from the view's current map bytes, so checks rely on GameState
        // equality rather than on view positions.
        return new GameState(6, 6, gameView.getGameInfo().getCurrentState());
    }

    private static Game<Command> game(GameState state) {
        Game<Command> game = new Game<>();
        game.setGameState(state);
        return game;
    }

    /**
     * Runs the command on a separate Game, leaving the view untouched; the result is what the view
     * should show after the same move.
     */
    private static GameState after(GameState state, Command command) {
        Game<Command> game = game(state);
        game.execute(command);
        return game.getCurrentState();
    }

    /**
     * A move of the current state of the given length or, when farthest is set, the longest move of
     * the first block and direction that reach that length.
     */
    private Command move(int length, boolean farthest) {
        Command found = null;
        for (Command command : game(state()).getAvailableMoves()) {
            // Until a move is found, this takes one of exactly length cells, or with farthest set
            // any longer one. After that, with farthest set, it takes only a longer move of the
            // same block in the same sign. For example, with length 1 and farthest set, moves
            // (2,-1), (2,-2), (2,-3) end on (2,-3).
            if (found == null ? Math.abs(command.distance) == length || farthest && Math.abs(command.distance) > length
                    : farthest && command.blockIndex == found.blockIndex
                    && command.distance * found.distance > 0 && Math.abs(command.distance) > Math.abs(found.distance)) {
                found = command;
            }
        }
        // Fails the test with the requested length when the current board offers no such move.
        assertNotNull("no move of length " + length, found);
        return found;
    }

    private static boolean hasMove(GameState state, int length) {
        // True as soon as any available move covers at least length cells, whatever its block or
        // sign.
        for (Command command : game(state).getAvailableMoves()) {
            if (Math.abs(command.distance) >= length) {
                return true;
            }
        }
        return false;
    }

    /** Drags a block slowly by the given number of cells along its axis, from its first cell. */
    private void drag(int blockIndex, double cells) {
        // Uses the same path as flick() but over 2000 ms, slow enough that the release snaps to a
        // cell instead of sliding on.
        touch(blockIndex, cells, 2000);
    }

    private void flick(int blockIndex, double cells) {
        // 40 ms for the same path makes the gesture fast enough to slide to the end of the block's
        // range.
        touch(blockIndex, cells, 40);
    }

    private void touch(int blockIndex, double cells, long millis) {
        // The gesture starts at the centre of the block's first cell, so it lands on that block.
        Position position = state().getPosition(blockIndex);
        float x = Host.cellCentre(gameView, position.getX());
        float y = Host.cellCentre(gameView, position.getY());
        // One cell's pitch is the gap between two adjacent cell centres; for example, 0.6 cells at
        // a 100 px pitch is a 60 px drag.
        float distance = (float) (cells * (Host.cellCentre(gameView, 1) - Host.cellCentre(gameView, 0)));
        boolean horizontal = state().getBlock(blockIndex).direction == Direction.HORIZONTAL;
        // The drag moves along only the block's own axis, leaving the other coordinate fixed.
        Host.drag(gameView, x, y, horizontal ? x + distance : x, horizontal ? y : y + distance, millis);
    }

    private <T> T read(String file, Class<T> type) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(activity.getFileStreamPath(file)), StandardCharsets.UTF_8)) {
            // Parses the file with the Gson instance the app's injector supplies.
            return App.getInstance().getInjector().getInstance(Gson.class).fromJson(reader, type);
        }
    }
}
