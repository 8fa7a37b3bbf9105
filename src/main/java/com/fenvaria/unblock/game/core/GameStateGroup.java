/*
 * Enumerates every game state reachable from a starting state by breadth-first search, counts
 * those that meet the winning condition, and keeps them sorted by their packed map bytes. One Game
 * instance is reused throughout: each step loads a parent state, executes one move and reads back
 * the child, so the visited set depends on GameState equality. The all-args constructor takes a
 * ready sorted list and count instead, which is how a deserialized group is rebuilt.
 */
package com.fenvaria.unblock.game.core;

import com.b12n.common.util.Pair;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class GameStateGroup {
    /**
     * Compares map bytes one by one as signed Java bytes, and the first difference decides. Maps
     * of different byte lengths throw IllegalArgumentException, so only states of one board size
     * can be sorted together.
     */
    public static final Comparator<GameState> GAME_STATE_MAP_COMPARATOR = new Comparator<GameState>() {
        @Override
        public int compare(GameState o1, GameState o2) {
            byte[] p1 = o1.getMap().getBytes();
            byte[] p2 = o2.getMap().getBytes();
            if (p1.length != p2.length) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < p1.length; i++) {
                if (p1[i] < p2[i]) {
                    return -1;
                }
                if (p1[i] > p2[i]) {
                    return 1;
                }
            }
            return 0;
        }
    };

    private final ImmutableList<GameState> sortedGameStateListByMap;
    private final int winningStateCount;

    public GameStateGroup(GameState originState) {
        Set<GameState> visitedStates = new HashSet<GameState>();
        Game<Command> game = new Game<Command>();

        visitedStates.add(originState);
        game.setGameState(originState);
        // The origin is counted here because the loop below only counts children it newly visits.
        int count = game.isWinningCondition() ? 1 : 0;

        // Breadth-first search over every state reachable from the origin
        LinkedList<Pair<GameState, Command>> processQueue =
                new LinkedList<Pair<GameState, Command>>();
        for (Command command : game.getAvailableMoves()) {
            processQueue.add(new Pair<GameState, Command>().setA(originState).setB(command));
        }

        // Entries are parent/move pairs and the child is produced only when dequeued, so the same
        // child can be queued many times; the visited check drops the repeats.
        while (!processQueue.isEmpty()) {
            Pair<GameState, Command> pair = processQueue.removeFirst();
            // Reloading the parent is needed because the previous execute left the game in some
            // other state.
            game.setGameState(pair.getA());
            game.execute(pair.getB());

            GameState child = game.getCurrentState();
            if (visitedStates.contains(child)) {
                continue;
            }
            visitedStates.add(child);

            if (game.isWinningCondition()) {
                ++count;
            }

            for (Command command : game.getAvailableMoves()) {
                processQueue.add(new Pair<GameState, Command>().setA(child).setB(command));
            }
        }

        ArrayList<GameState> sortedList = new ArrayList<GameState>(visitedStates);
        Collections.sort(sortedList, GAME_STATE_MAP_COMPARATOR);

        this.sortedGameStateListByMap = ImmutableList.copyOf(sortedList);
        this.winningStateCount = count;
    }
}
