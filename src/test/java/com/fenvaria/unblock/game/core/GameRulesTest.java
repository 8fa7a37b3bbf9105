/*
 * Checks the puzzle core on hand-built 6x6 boards. The tests cover which moves exist, when the
 * target wins, how maps decode into blocks and positions and re-encode after moves, how a packed
 * cell is written, and how a solved group survives its byte form, including states that can never
 * win. Boards are written as rows of cell codes and packed by board(), and play() wraps one in a
 * Game so moves can be listed and executed. Because block indices follow the map and can shift
 * after a move, tests look blocks up by position before moving them again.
 */
package com.fenvaria.unblock.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvaria.unblock.game.core.util.CompactArray;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GameRulesTest {
    /**
     * Rows of cell codes as the map stores them: '.' empty, 1 target, 2/3 horizontal block of
     * length 2/3, 4/5 vertical block of length 2/3 (first cells), 6 other covered cells.
     */
    private static GameState board(String... rows) {
        // 36 cells of BITS_PER_CELL bits each, stored row-major so that cell (x, y) is element y *
        // 6 + x.
        CompactArray map = new CompactArray(36, GameState.BITS_PER_CELL);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                char c = rows[y].charAt(x);
                // '.' becomes 0 and a digit becomes its value, so '5' stores 5.
                map.setElement(y * 6 + x, (byte) (c == '.' ? 0 : c - '0'));
            }
        }
        return new GameState(6, 6, map.getBytes());
    }

    // Block 0 target at (1,2); 1 vertical 3 at (4,0); 2 vertical 2 at (3,4); 3 horizontal 3 at (0,5), boxed in.
    private static final GameState START = board(
            "....5.",
            "....6.",
            ".16.6.",
            "......",
            "...4..",
            "3666..");

    private static Game<Command> play(GameState state) {
        Game<Command> game = new Game<>();
        game.setGameState(state);
        return game;
    }

    /**
     * Builds one Command per distance in the given order; moves(0, -1, 1) gives (0,-1) then (0,1),
     * and the array comparisons check that order too.
     */
    private static Command[] moves(int block, int... distances) {
        return Arrays.stream(distances).mapToObj(d -> new Command(block, d)).toArray(Command[]::new);
    }

    @Test
    public void blocksSlideOnTheirAxisUntilABlockOrTheEdge() {
        Game<Command> game = play(START);
        // The target covers (1,2)-(2,2): it can go left one cell to the edge and right one cell,
        // to column 3, before block 1 at column 4.
        assertArrayEquals(moves(0, -1, 1), game.getAvailableMoves(0));
        // Block 1 covers rows 0-2 of column 4 and sits at the top edge, so it can only move down,
        // by 1 to 3 cells into the empty rows 3-5.
        assertArrayEquals(moves(1, 1, 2, 3), game.getAvailableMoves(1));
        // Block 2 covers rows 4-5 of column 3, and column 3 is empty above it up to the top, so it
        // can move up by 1 to 4 cells.
        assertArrayEquals(moves(2, -1, -2, -3, -4), game.getAvailableMoves(2));
        // Block 3 touches the left edge and has block 2 right beside it, so it has no moves.
        assertArrayEquals(new Command[0], game.getAvailableMoves(3));
        // The full list joins every block's moves: 2 + 3 + 0 + 4.
        assertEquals(2 + 3 + 4, game.getAvailableMoves().length);
        for (Command command : game.getAvailableMoves()) {
            assertNotEquals(0, command.distance);
        }

        game.execute(new Command(1, 3));
        // The vertical block now sits at (4,3)-(4,5) and is block 1; the target runs to the edge.
        assertArrayEquals(moves(0, -1, 1, 2, 3), game.getAvailableMoves(0));
        assertArrayEquals(moves(1, -1, -2, -3), game.getAvailableMoves(1));
    }

    @Test
    public void theTargetWinsOnlyWithItsPathClearToTheRightEdge() {
        Game<Command> game = play(START);
        assertFalse(game.isWinningCondition());
        // Block 1 moved down one cell covers rows 1-3 and still blocks row 2.
        game.execute(new Command(1, 1));
        assertFalse(game.isWinningCondition());
        // Indices can change after a move, so the block is found by a cell it covers; two more
        // cells put it in rows 3-5 and clear the target's row.
        game.execute(new Command(game.getBlockIndexAtPosition(Position.getPosition(4, 1)), 2));
        assertTrue(game.isWinningCondition());

        // A horizontal block at columns 3-4 of the target's row blocks the way to the edge.
        assertFalse(play(board("......", "......", ".16.26", "......", "......", "......")).isWinningCondition());
        // A target already at columns 4-5 touches the right edge and wins.
        assertTrue(play(board("......", "......", "....16", "......", "......", "......")).isWinningCondition());
        // The vertical block stays in rows 0-1 of column 4, above the target's row, so the path is
        // clear.
        assertTrue(play(board("....4.", "....6.", "16....", "......", "......", "......")).isWinningCondition());
    }

    @Test
    public void mapsDecodeAndMovesEncodeConsistently() {
        // Blocks are decoded from their first cells in map order, with the target first as block
        // 0.
        assertEquals(List.of(new Block(2, Direction.HORIZONTAL), new Block(3, Direction.VERTICAL),
                new Block(2, Direction.VERTICAL), new Block(3, Direction.HORIZONTAL)), START.getBlocks());
        assertEquals(List.of(Position.getPosition(1, 2), Position.getPosition(4, 0), Position.getPosition(3, 4),
                Position.getPosition(0, 5)), START.getPositions());
        // The clones keep each compared array apart from any array a GameState holds.
        byte[] bytes = START.getMap().getBytes().clone();
        assertArrayEquals(bytes, new GameState(6, 6, bytes.clone()).getMap().getBytes());
        assertEquals(START, new GameState(6, 6, bytes));

        Game<Command> game = new Game<>();
        // Each legal move is applied to START and the result is rebuilt from its bytes. Every
        // block must then appear at its expected position with the same shape, and the target must
        // still be block 0. Reversing the move must give back START.
        for (Command move : play(START).getAvailableMoves()) {
            game.setGameState(START);
            game.execute(move);
            GameState moved = new GameState(6, 6, game.getCurrentState().getMap().getBytes().clone());
            assertEquals(START.getBlocks().size(), moved.getBlocks().size());
            int movedIndex = -1;
            for (int i = 0; i < START.getBlocks().size(); i++) {
                Block block = START.getBlock(i);
                Position position = START.getPosition(i);
                if (i == move.blockIndex) {
                    // Only the moved block changes position, shifted along its axis by the move's
                    // distance.
                    position = position.next(block.direction, move.distance);
                }
                int j = moved.getPositions().indexOf(position);
                assertTrue(move + " lost block " + i, j >= 0);
                assertEquals(block, moved.getBlock(j));
                // The target keeps index 0 and no other block takes it.
                assertEquals(i == 0, j == 0);
                if (i == move.blockIndex) {
                    movedIndex = j;
                }
            }
            // The undo uses the moved block's new index, since indices can shift when the map is
            // re-read.
            game.execute(new Command(movedIndex, -move.distance));
            assertEquals(move.toString(), START, game.getCurrentState());
        }
    }

    @Test
    public void aMapCellTakesANewValueAndLeavesItsNeighbours() {
        // The middle cell is written twice between two neighbours holding 7. If a write did not
        // clear the old bits, 5 (101) and then 2 (010) would read back as 7 (111).
        CompactArray map = new CompactArray(3, GameState.BITS_PER_CELL);
        map.setElement(0, (byte) 7);
        map.setElement(2, (byte) 7);
        map.setElement(1, (byte) 5);
        map.setElement(1, (byte) 2);
        assertEquals(2, map.getElement(1));
        assertEquals(7, map.getElement(0));
        assertEquals(7, map.getElement(2));
    }

    @Test
    public void aSolvedGroupSurvivesItsByteForm() {
        // START wins in one move, block 1 down three cells, while other states reachable from it
        // need more.
        SolvedGameStateGroup solved = new SolvedGameStateGroup(new GameStateGroup(START));
        assertEquals(1, solved.getGameStateMap().get(START).getMinTurnsToWin());
        assertTrue(solved.getMaxMinTurnsToWin() > 1);

        byte[] bytes = solved.toBytes();
        SolvedGameStateGroup restored = new SolvedGameStateGroup(6, 6, bytes);
        assertEquals(solved, restored);
        assertArrayEquals(bytes, restored.toBytes());
        // A byte form one byte short must be rejected rather than decoded.
        assertThrows(IllegalArgumentException.class,
                () -> new SolvedGameStateGroup(6, 6, Arrays.copyOf(bytes, bytes.length - 1)));
    }

    @Test
    public void statesThatCannotWinStayUnsolvedThroughTheByteForm() {
        // A block in the target's row keeps this board from ever winning.
        GameState locked = board(
                "4.....",
                "6.....",
                "16.26.",
                "......",
                "......",
                "3666..");
        // Merges the states of both groups; the winning count comes from START's group alone
        // because the locked board can never win.
        List<GameState> states = new ArrayList<>(new GameStateGroup(START).getSortedGameStateListByMap());
        int winning = new GameStateGroup(START).getWinningStateCount();
        states.addAll(new GameStateGroup(locked).getSortedGameStateListByMap());
        // Re-sorted with the group's own map comparator, so the merged list follows the same order
        // as each group's own list.
        states.sort(GameStateGroup.GAME_STATE_MAP_COMPARATOR);
        SolvedGameStateGroup solved = new SolvedGameStateGroup(new GameStateGroup(ImmutableList.copyOf(states), winning));
        assertEquals(states.size(), solved.getSortedGameStateListByMinTurnsToWin().size());
        // A state that can never win keeps Integer.MAX_VALUE as its turns to win.
        assertEquals(Integer.MAX_VALUE, solved.getGameStateMap().get(locked).getMinTurnsToWin());
        assertEquals(1, solved.getGameStateMap().get(START).getMinTurnsToWin());

        // Both the winning count and the MAX_VALUE entries must survive the round trip through
        // bytes.
        SolvedGameStateGroup restored = new SolvedGameStateGroup(6, 6, solved.toBytes());
        assertEquals(winning, restored.getWinningStateCount());
        assertEquals(Integer.MAX_VALUE, restored.getGameStateMap().get(locked).getMinTurnsToWin());
        assertEquals(solved, restored);
    }
}
