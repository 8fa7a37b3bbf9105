package com.fenvaria.unblock.game.core;

public final class Constants {
    /**
     * Boards are at most 8 (1 << 3) cells on a side.
     */
    public static final int MAX_DIMENSION_BIT_SHIFT = 3;

    private Constants() {
    }
}
