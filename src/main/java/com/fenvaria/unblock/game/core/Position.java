/*
 * Interns grid coordinates as shared Position objects in a 64-entry table, so a lookup returns the
 * same instance for the same cell, and steps from a cell along one axis. A table index is y
 * shifted left by Constants.MAX_DIMENSION_BIT_SHIFT, plus x.
 */
package com.fenvaria.unblock.game.core;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Position {
    private static final Position[] POSITIONS;
    static {
        POSITIONS = new Position[64];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                POSITIONS[(i << Constants.MAX_DIMENSION_BIT_SHIFT) + j] = new Position(new int[]{j, i});
            }
        }
    }
    private final int[] coordinate;
    private static ThreadLocal<int[]> THREAD_LOCAL_TEMP_COORDINATE = new ThreadLocal<>();

    private Position(final int[] coordinate) {
        this.coordinate = coordinate;
    }

    public static Position getPosition(int x, int y) {
        // Negative coordinates, such as stepping left from x = 0, give null instead of a table
        // entry.
        if (x < 0 || y < 0) {
            return null;
        }
        return POSITIONS[(y << Constants.MAX_DIMENSION_BIT_SHIFT) + x];
    }

    public int getX() {
        return coordinate[0];
    }

    public int getY() {
        return coordinate[1];
    }

    public Position next(final Direction direction) {
        return next(direction, 1);
    }

    public Position next(final Direction direction, int distance) {
        // A per-thread scratch array holds the moved coordinate, so a call allocates no new array
        // and threads never write into each other's copy.
        int[] temp = THREAD_LOCAL_TEMP_COORDINATE.get();
        if (temp == null) {
            temp = Arrays.copyOf(this.coordinate, 2);
            THREAD_LOCAL_TEMP_COORDINATE.set(temp);
        } else {
            temp[0] = this.coordinate[0];
            temp[1] = this.coordinate[1];
        }
        // The direction's value is the axis index, 0 for x and 1 for y, as getX and getY read
        // them; distance 2 from (1, 3) along x gives (3, 3).
        temp[direction.getValue()] += distance;
        return Position.getPosition(temp[0], temp[1]);
    }
}
