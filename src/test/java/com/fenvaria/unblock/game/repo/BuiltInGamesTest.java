/*
 * Replays the stored hint path of every built-in puzzle in sets A, B and C, taken from the app's
 * injected GameRepository, starting from each puzzle's start state. At each step the next state
 * comes from the group's map and must be reachable by one available move. The walk must end in a
 * win after exactly the group's largest turns-to-win count, which must be positive.
 */
package com.fenvaria.unblock.game.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b12n.common.util.Lists;
import com.fenvaria.unblock.App;
import com.fenvaria.unblock.game.core.Command;
import com.fenvaria.unblock.game.core.Game;
import com.fenvaria.unblock.game.core.GameState;
import com.fenvaria.unblock.game.core.SolvedGameStateGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuiltInGamesTest {

    /** Every built-in puzzle decodes and its hint path leads from the start to a win in its stated number of moves. */
    @Test
    public void everyBuiltInGameIsSolvedByItsShortestPath() {
        GameRepository repository = App.getInstance().getInjector().getInstance(GameRepository.class);
        for (String set : new String[] {"A", "B", "C"}) {
            for (int position = 1; position <= GameRepository.GAMES_PER_SET; position++) {
                String id = set + "-" + position;
                SolvedGameStateGroup group = repository.getGameById(id);
                Game<Command> game = new Game<>();
                // The last entry of the list sorted by turns to win is the state farthest from a
                // win, which is the puzzle's start.
                game.setGameState(Lists.getLast(group.getSortedGameStateListByMinTurnsToWin()).getGameState());
                int moves = 0;
                while (!game.isWinningCondition()) {
                    GameState current = game.getCurrentState();
                    // A missing next state before a win means the hint path breaks off early.
                    GameState next = group.getGameStateMap().get(current).getNextStateOnShortestPathToWin();
                    assertNotNull(id + " has no next state after " + moves + " moves", next);
                    boolean found = false;
                    for (Command command : game.getAvailableMoves()) {
                        // Each candidate is tried from the current state because execute changes
                        // the game; on a match the loop breaks and the game stays on the next
                        // state.
                        game.setGameState(current);
                        game.execute(command);
                        if (game.getCurrentState().equals(next)) {
                            found = true;
                            break;
                        }
                    }
                    assertTrue(id + ": no move reaches the next state after " + moves + " moves", found);
                    moves++;
                    // Stops a path that loops or runs long before the outer loop can spin without
                    // end.
                    assertFalse(id + " takes too long", moves > group.getMaxMinTurnsToWin());
                }
                assertTrue(id, group.getMaxMinTurnsToWin() > 0);
                // For example, a puzzle whose largest turns-to-win is 7 must be won after exactly
                // 7 hint moves.
                assertEquals(id, group.getMaxMinTurnsToWin(), moves);
            }
        }
    }
}
