package com.fenvaria.unblock.game.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The axis a block slides along; the value indexes a coordinate, 0 for x and 1 for y.
 */
@Getter
@AllArgsConstructor
public enum Direction {
    HORIZONTAL(0),
    VERTICAL(1);

    private final int value;
}
