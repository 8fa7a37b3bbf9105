package com.fenvaria.unblock.game.core;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The game being played, saved as current_game.json. A null currentState means the puzzle's start.
 */
@Data
@Accessors(chain = true)
public class GameInfo {
    private String id;
    private byte[] currentState;
    private int turns;
    private boolean hintUsed;
}
