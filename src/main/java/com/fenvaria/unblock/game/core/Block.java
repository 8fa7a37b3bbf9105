package com.fenvaria.unblock.game.core;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A block's length in cells and the axis it slides along.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class Block {
    public final int size;
    public final Direction direction;
}
