package com.fenvaria.unblock.game.core;

import com.fenvaria.unblock.game.core.util.CompactArray;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Plays moves on one state at a time; every move replaces the current state with a new one. The
 * move lists are Command arrays so that they keep their element type on a raw Game.
 *
 * @param <C> the command type that execute accepts
 */
public class Game<C extends Command> {
    @Getter
    private GameState currentState;

    public void setGameState(GameState gameState) {
        this.currentState = gameState;
    }

    /**
     * Every legal non-zero slide of every block, block by block.
     */
    public Command[] getAvailableMoves() {
        List<Command> moves = new ArrayList<>();
        for (int i = 0; i < currentState.getBlocks().size(); i++) {
            addAvailableMoves(i, moves);
        }
        return moves.toArray(new Command[0]);
    }

    /**
     * Every legal non-zero slide of one block: toward the origin first, then away from it, each
     * nearest first. A block stops at another block or the board edge.
     */
    public Command[] getAvailableMoves(int blockIndex) {
        List<Command> moves = new ArrayList<>();
        addAvailableMoves(blockIndex, moves);
        return moves.toArray(new Command[0]);
    }

    private void addAvailableMoves(int blockIndex, List<Command> moves) {
        Block block = currentState.getBlock(blockIndex);
        Position position = currentState.getPosition(blockIndex);
        for (int d = -1; isEmpty(position, block.direction, d); d--) {
            moves.add(new Command(blockIndex, d));
        }
        for (int d = 1; isEmpty(position, block.direction, d + block.size - 1); d++) {
            moves.add(new Command(blockIndex, d));
        }
    }

    /**
     * Whether the cell offset cells from position along direction is on the board and empty.
     */
    private boolean isEmpty(Position position, Direction direction, int offset) {
        int x = position.getX() + (direction == Direction.HORIZONTAL ? offset : 0);
        int y = position.getY() + (direction == Direction.VERTICAL ? offset : 0);
        return x >= 0 && y >= 0 && x < currentState.getWidth() && y < currentState.getHeight()
                && currentState.getMap().getElement(y * currentState.getWidth() + x) == GameState.EMPTY;
    }

    /**
     * Slides the command's block without checking that the move is legal. Blocks may be
     * renumbered in the new state.
     */
    public void execute(C command) {
        int width = currentState.getWidth();
        CompactArray map = new CompactArray(width * currentState.getHeight(), GameState.BITS_PER_CELL);
        for (int i = 0; i < currentState.getBlocks().size(); i++) {
            Block block = currentState.getBlock(i);
            Position position = currentState.getPosition(i);
            if (i == command.blockIndex) {
                position = position.next(block.direction, command.distance);
            }
            for (int j = 0; j < block.size; j++) {
                Position cell = position.next(block.direction, j);
                byte value = j > 0 ? GameState.COVERED : i == 0 ? GameState.TARGET
                        : (byte) (block.size + (block.direction == Direction.HORIZONTAL ? 0 : 2));
                map.setElement(cell.getY() * width + cell.getX(), value);
            }
        }
        currentState = new GameState(width, currentState.getHeight(), map.getBytes());
    }

    /**
     * The target's row is empty from its right end to the right edge.
     */
    public boolean isWinningCondition() {
        Position position = currentState.getPosition(0);
        for (int x = position.getX() + currentState.getBlock(0).size; x < currentState.getWidth(); x++) {
            if (currentState.getMap().getElement(position.getY() * currentState.getWidth() + x) != GameState.EMPTY) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 when no block covers the position.
     */
    public int getBlockIndexAtPosition(Position position) {
        for (int i = 0; i < currentState.getBlocks().size(); i++) {
            Block block = currentState.getBlock(i);
            Position start = currentState.getPosition(i);
            int along = block.direction == Direction.HORIZONTAL
                    ? (position.getY() == start.getY() ? position.getX() - start.getX() : -1)
                    : (position.getX() == start.getX() ? position.getY() - start.getY() : -1);
            if (along >= 0 && along < block.size) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One line per row, each cell its block index in base 36 or '.' when empty.
     */
    public String getMapAsString() {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < currentState.getHeight(); y++) {
            for (int x = 0; x < currentState.getWidth(); x++) {
                int index = getBlockIndexAtPosition(Position.getPosition(x, y));
                sb.append(index == -1 ? '.' : Character.forDigit(index, 36));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
