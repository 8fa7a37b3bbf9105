package com.fenvaria.unblock.game.repo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The index is the difficulty's tab position in the selection, 0 to 2.
 */
@Getter
@AllArgsConstructor
public enum Difficulty {
	EASY(0),
	NORMAL(1),
	HARD(2);

	private final int index;
}
