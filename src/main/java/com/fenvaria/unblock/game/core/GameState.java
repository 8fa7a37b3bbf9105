package com.fenvaria.unblock.game.core;

import com.fenvaria.unblock.game.core.util.CompactArray;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * An immutable board. The map holds width*height cells at 3 bits, row by row: 0 empty, 1 the
 * target's first cell, 2/3 the first cell of a horizontal block of length 2/3, 4/5 the same for
 * vertical blocks, 6 any other covered cell. Block 0 is the target (horizontal, length 2); the
 * others are numbered by their first cells in row order.
 */
@Getter
@ToString(exclude = "map")
public class GameState {
    public static final int BITS_PER_CELL = 3;
    static final byte EMPTY = 0;
    static final byte TARGET = 1;
    static final byte COVERED = 6;

    private final int width;
    private final int height;
    private final CompactArray map;
    private final ImmutableList<Block> blocks;
    private final ImmutableList<Position> positions;

    /**
     * Uses the map array as given, without copying.
     */
    public GameState(int width, int height, byte[] map) {
        this.width = width;
        this.height = height;
        this.map = new CompactArray(map, BITS_PER_CELL);
        List<Block> blocks = new ArrayList<>();
        List<Position> positions = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte cell = this.map.getElement(y * width + x);
                if (cell == EMPTY || cell == COVERED) {
                    continue;
                }
                int index = cell == TARGET ? 0 : blocks.size();
                blocks.add(index, cell == TARGET ? new Block(2, Direction.HORIZONTAL)
                        : new Block(cell <= 3 ? cell : cell - 2, cell <= 3 ? Direction.HORIZONTAL : Direction.VERTICAL));
                positions.add(index, Position.getPosition(x, y));
            }
        }
        this.blocks = ImmutableList.copyOf(blocks);
        this.positions = ImmutableList.copyOf(positions);
    }

    public Block getBlock(int index) {
        return blocks.get(index);
    }

    public Position getPosition(int index) {
        return positions.get(index);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GameState)) {
            return false;
        }
        GameState other = (GameState) o;
        return width == other.width && height == other.height
                && Arrays.equals(map.getBytes(), other.map.getBytes());
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + Arrays.hashCode(map.getBytes());
    }
}
