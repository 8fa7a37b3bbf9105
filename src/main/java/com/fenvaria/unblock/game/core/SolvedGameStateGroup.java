/*
 * Computes, for every state of a GameStateGroup, the fewest turns to reach a winning state and the
 * neighbour one turn closer, and writes these results to a compact byte form and reads them back.
 * The first constructor runs a shortest-path search outward from all winning states at once and
 * records each state as it leaves the priority queue, so its list is in ascending order of turns.
 * toBytes writes records in that order and names each next state by an earlier record's index,
 * which the byte-array constructor resolves in a single pass.
 */
package com.fenvaria.unblock.game.core;

import com.b12n.common.util.Func;
import com.b12n.common.util.Lists;
import com.b12n.common.util.Maps;
import com.fenvaria.unblock.game.core.SolvedGameStateMetadata.Builder;
import com.fenvaria.unblock.game.core.util.CompactArray;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class SolvedGameStateGroup {
    /**
     * Integer.compare cannot overflow, so builders left at Integer.MAX_VALUE sort after every
     * finite one.
     */
    protected static final Comparator<Builder> GAME_STATE_METADATA_BUILDER_MIN_TURNS_TO_WIN_COMPARATOR =
            new Comparator <Builder>() {
                @Override
                public int compare(Builder o1, Builder o2) {
                    return Integer.compare(o1.getMinTurnsToWin(), o2.getMinTurnsToWin());
                }
            };

    protected static final Comparator<SolvedGameStateMetadata> GAME_STATE_METADATA_MAP_COMPARATOR =
            new Comparator<SolvedGameStateMetadata>() {
                @Override
                public int compare(SolvedGameStateMetadata o1, SolvedGameStateMetadata o2) {
                    byte[] p1 = o1.getGameState().getMap().getBytes();
                    byte[] p2 = o2.getGameState().getMap().getBytes();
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

    /**
     * Freezes a builder into its immutable metadata; used with Lists.map in the all-winning and
     * no-winning cases.
     */
    protected static final Func<Builder, SolvedGameStateMetadata> GAME_STATE_METADATA_BUILDER_TO_METADATA_CONVERTER =
            new Func<Builder, SolvedGameStateMetadata>() {
                @Override
                public SolvedGameStateMetadata call(Builder builder) {
                    return builder.build();
                }
            };

    private final GameStateGroup gameStateGroup;
    private final int blockCount;
    private final int winningStateCount;
    /**
     * 0 when every state wins, -1 when none does, otherwise the last value of the turn-sorted
     * list, which is Integer.MAX_VALUE if any state reaches no winning state.
     */
    private final int maxMinTurnsToWin;
    /**
     * Ascending by minTurnsToWin after a search; in the all-winning and no-winning cases it
     * follows the HashMap's iteration order.
     */
    private final ImmutableList<SolvedGameStateMetadata> sortedGameStateListByMinTurnsToWin;
    private final ImmutableMap<GameState, SolvedGameStateMetadata> gameStateMap;

    public SolvedGameStateGroup(final GameStateGroup gameStateGroup) {
        this.gameStateGroup = gameStateGroup;
        Map<GameState, Builder> metadataMap = new HashMap<GameState, Builder>();

        Game<Command> game = new Game<Command>();
        for (GameState gameState : gameStateGroup.getSortedGameStateListByMap()) {
            game.setGameState(gameState);
            Builder builder = new Builder().setGameState(gameState);
            // Winning states start at 0 turns and all others at Integer.MAX_VALUE, meaning not yet
            // reached.
            builder.setMinTurnsToWin(game.isWinningCondition() ? 0 : Integer.MAX_VALUE)
                    .setNextStateOnShortestPathToWin(null);
            metadataMap.put(gameState, builder);
        }

        int count = 0;
        for (Builder builder : metadataMap.values()) {
            if (builder.getMinTurnsToWin() == 0) {
                ++count;
            }
        }

        int maxMinTurnsToWin;
        ImmutableList<SolvedGameStateMetadata> sortedGameStateListByMinTurnsToWin;
        // With every state at 0, or every state at Integer.MAX_VALUE, no value can be lowered, so
        // the search is skipped.
        if (count == metadataMap.size()) {
            // All states are winning states
            sortedGameStateListByMinTurnsToWin =
                    ImmutableList.copyOf(Lists.map(metadataMap.values(), GAME_STATE_METADATA_BUILDER_TO_METADATA_CONVERTER));
            maxMinTurnsToWin = 0;
        } else if (count == 0) {
            // No winning states at all
            sortedGameStateListByMinTurnsToWin =
                    ImmutableList.copyOf(Lists.map(metadataMap.values(), GAME_STATE_METADATA_BUILDER_TO_METADATA_CONVERTER));
            maxMinTurnsToWin = -1;
        } else {
            // Shortest-path search outward from the winning states, ordered by turns to win
            List<SolvedGameStateMetadata> solvedGameStateList = new ArrayList<SolvedGameStateMetadata>(metadataMap.size());
            PriorityQueue<Builder> shortestDistanceToWinQueue =
                    new PriorityQueue<Builder>(metadataMap.size(), GAME_STATE_METADATA_BUILDER_MIN_TURNS_TO_WIN_COMPARATOR);
            // Unreached builders are queued too, so states that never get a path are still polled
            // at the end and land last in the list.
            for (Builder builder : metadataMap.values()) {
                shortestDistanceToWinQueue.add(builder);
            }

            while (!shortestDistanceToWinQueue.isEmpty()) {
                Builder currentState = shortestDistanceToWinQueue.poll();
                // Turns grow by exactly one per step, so builders leave the queue in nondecreasing
                // order and a polled value never changes again; build() snapshots it here.
                solvedGameStateList.add(currentState.build());

                game.setGameState(currentState.getGameState());
                for (Command command : game.getAvailableMoves()) {
                    // Reloaded before every move because execute leaves the game in the previous
                    // child; the load above serves getAvailableMoves.
                    game.setGameState(currentState.getGameState());
                    game.execute(command);

                    // The child is a key whenever the group came from the breadth-first
                    // constructor, since that collects every reachable state.
                    Builder nextState = metadataMap.get(game.getCurrentState());
                    // Only a strictly shorter path updates a neighbour. A move from state A to B
                    // stands for a one-turn path from B through A, so this relies on moves being
                    // reversible. A state that reaches no winning state has no path to give.
                    if (currentState.getMinTurnsToWin() == Integer.MAX_VALUE
                            || nextState.getMinTurnsToWin() <= currentState.getMinTurnsToWin() + 1) {
                        continue;
                    }
                    // PriorityQueue does not reorder an element whose key changes, so the builder
                    // is taken out before its turns drop and added back after; Builder keeps
                    // identity equality, so remove finds this exact instance. Example: a winning
                    // state at 0 lowers a neighbour from Integer.MAX_VALUE to 1 and becomes that
                    // neighbour's next state.
                    shortestDistanceToWinQueue.remove(nextState);
                    nextState.setNextStateOnShortestPathToWin(currentState.getGameState());
                    nextState.setMinTurnsToWin(currentState.getMinTurnsToWin() + 1);
                    shortestDistanceToWinQueue.add(nextState);
                }
            }
            sortedGameStateListByMinTurnsToWin = ImmutableList.copyOf(solvedGameStateList);
            maxMinTurnsToWin = sortedGameStateListByMinTurnsToWin.get(sortedGameStateListByMinTurnsToWin.size() - 1)
                    .getMinTurnsToWin();
        }

        // Taken from the first state, so an empty group makes get(0) throw.
        this.blockCount = gameStateGroup.getSortedGameStateListByMap().get(0).getBlocks().size();
        this.gameStateMap = ImmutableMap.copyOf(Maps.toMap(sortedGameStateListByMinTurnsToWin,
                new Func<SolvedGameStateMetadata, GameState>() {
                    @Override
                    public GameState call(SolvedGameStateMetadata metadata) {
                        return metadata.getGameState();
                    }
                }));
        this.sortedGameStateListByMinTurnsToWin = sortedGameStateListByMinTurnsToWin;
        this.winningStateCount = count;
        this.maxMinTurnsToWin = maxMinTurnsToWin;
    }

    /**
     * Records must arrive in the order toBytes writes them, since a next-state index may only name
     * a record already read; a later index makes the list lookup throw.
     */
    public SolvedGameStateGroup(final int width, final int height, final byte[] serializedData) {
        // Each record is the packed map followed by a little-endian index of the next state (-1 for winning states,
        // -2 for states that reach no winning state)
        int byteArrayLength = CompactArray.computeByteArrayLength(width * height, GameState.BITS_PER_CELL);
        // Example: with a 6-byte packed map each record is 10 bytes, so 30 bytes decode to 3
        // states and 31 bytes throw.
        if (serializedData.length % (byteArrayLength + 4) != 0) {
            throw new IllegalArgumentException(
                    "Input data length of " + serializedData.length + " is not multiples of " + (byteArrayLength + 4));
        }
        final int stateCount = serializedData.length / (byteArrayLength + 4);

        final List<GameState> sortedGameStateList = new ArrayList<>(stateCount);
        final List<SolvedGameStateMetadata> sortedGameStateListByMinTurnsToWin = new ArrayList<>(stateCount);
        final Map<GameState, SolvedGameStateMetadata> gameStateMap = new HashMap<>(stateCount);
        final Set<Integer> blockCounts = new HashSet<>();

        int winningStateCount = 0;
        for (int i = 0; i < stateCount; i++) {
            byte[] gameStateBytes = Arrays.copyOfRange(serializedData, i * (byteArrayLength + 4), i * (byteArrayLength + 4) + byteArrayLength);
            ByteBuffer buffer = ByteBuffer.wrap(
                    Arrays.copyOfRange(serializedData, i * (byteArrayLength + 4) + byteArrayLength,
                            i * (byteArrayLength + 4) + byteArrayLength + 4));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Read from offset 0 in little-endian order to match toBytes.
            int nextStateIndexOnShortestPath = buffer.getInt(0);

            GameState gameState = new GameState(width, height, gameStateBytes);
            // A record pointing at a state with 3 turns gets 4; -2 gives Integer.MAX_VALUE, and -1
            // or any other negative gives 0.
            SolvedGameStateMetadata nextStateMetadata =
                    nextStateIndexOnShortestPath < 0 ? null : sortedGameStateListByMinTurnsToWin.get(nextStateIndexOnShortestPath);
            SolvedGameStateMetadata metadata = new Builder().setGameState(gameState)
                    .setMinTurnsToWin(nextStateMetadata != null ? nextStateMetadata.getMinTurnsToWin() + 1
                            : nextStateIndexOnShortestPath == -2 ? Integer.MAX_VALUE : 0)
                    .setNextStateOnShortestPathToWin(nextStateMetadata == null ? null : nextStateMetadata.getGameState()).build();

            sortedGameStateList.add(gameState);
            sortedGameStateListByMinTurnsToWin.add(metadata);
            gameStateMap.put(gameState, metadata);

            if (nextStateIndexOnShortestPath == -1) {
                ++winningStateCount;
            }

            blockCounts.add(gameState.getBlocks().size());
        }
        if (blockCounts.size() > 1) {
            throw new IllegalArgumentException("Group contains states with different block counts");
        }
        // Sorted with the breadth-first constructor's comparator, so the rebuilt GameStateGroup
        // keeps the same order.
        Collections.sort(sortedGameStateList, GameStateGroup.GAME_STATE_MAP_COMPARATOR);

        this.sortedGameStateListByMinTurnsToWin = ImmutableList.copyOf(sortedGameStateListByMinTurnsToWin);
        this.gameStateMap = ImmutableMap.copyOf(gameStateMap);
        // An empty input leaves this set empty, and next() throws NoSuchElementException.
        this.blockCount = blockCounts.iterator().next();
        this.winningStateCount = winningStateCount;
        // The last record holds the maximum only because toBytes writes records in ascending turn
        // order.
        this.maxMinTurnsToWin = this.sortedGameStateListByMinTurnsToWin.get(stateCount - 1).getMinTurnsToWin();
        this.gameStateGroup = new GameStateGroup(ImmutableList.copyOf(sortedGameStateList), winningStateCount);
    }

    public byte[] toBytes() {
        // Such a group writes zero records, and passing that empty array to the byte-array
        // constructor throws.
        if (winningStateCount == 0 || winningStateCount == sortedGameStateListByMinTurnsToWin.size()) {
            // Nothing to serialize
            return new byte[0];
        }

        Map<GameState, Integer> sortedGameStateIndexMap = new HashMap<>(sortedGameStateListByMinTurnsToWin.size());
        // The buffer wraps this array, so each putInt rewrites the same 4 bytes before they are
        // written out.
        byte[] next = new byte[4];
        ByteBuffer buffer = ByteBuffer.wrap(next);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            for (int i = 0; i < sortedGameStateListByMinTurnsToWin.size(); i++) {
                SolvedGameStateMetadata metadata = sortedGameStateListByMinTurnsToWin.get(i);
                // Indices are recorded as records are written; a next state has one turn fewer, so
                // it was written earlier and is already here. Example: W (winning), A (1 turn,
                // next W), B (2 turns, next A) write -1, 0, 1.
                sortedGameStateIndexMap.put(metadata.getGameState(), i);
                bos.write(metadata.getGameState().getMap().getBytes());
                // -1 marks a winning state and -2 a state left at Integer.MAX_VALUE, which reaches
                // no winning state.
                buffer.putInt(0, metadata.getMinTurnsToWin() == Integer.MAX_VALUE ? -2
                        : metadata.getNextStateOnShortestPathToWin() == null ? -1
                        : sortedGameStateIndexMap.get(metadata.getNextStateOnShortestPathToWin()));
                bos.write(next);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
