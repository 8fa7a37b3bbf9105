/*
 * Pairs a game state with its fewest turns to a winning state and the neighbour one turn closer,
 * null for winning or unreachable states. The mutable Builder, with chained setters and identity
 * equality, is updated during the search and frozen by build().
 */
package com.fenvaria.unblock.game.core;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class SolvedGameStateMetadata {
    private final GameState gameState;
    private final int minTurnsToWin;
    private final GameState nextStateOnShortestPathToWin;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Builder {
        private GameState gameState;
        private int minTurnsToWin;
        private GameState nextStateOnShortestPathToWin;

        public SolvedGameStateMetadata build() {
            return new SolvedGameStateMetadata(gameState, minTurnsToWin, nextStateOnShortestPathToWin);
        }
    }
}
