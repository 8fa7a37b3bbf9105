package com.fenvaria.unblock.game.core;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Slides one block by distance cells along its axis, negative toward the origin.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class Command {
    public final int blockIndex;
    public final int distance;
}
