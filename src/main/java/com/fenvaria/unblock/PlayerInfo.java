package com.fenvaria.unblock;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The player whose completion stats are read and written.
 */
@Getter
@AllArgsConstructor
public class PlayerInfo {
    private final String playerId;
}
