/*
 * Mutable, chainable holder for one game's raw bytes and board size, turned into a
 * SolvedGameStateGroup by passing the three values straight to its constructor.
 */
package com.fenvaria.unblock.game.repo;

import com.fenvaria.unblock.game.core.SolvedGameStateGroup;

public class GameRawData {

	private byte[] bytes;
	private int width;
	private int height;

	public GameRawData() {}

	public GameRawData setBytes(byte[] bytes) {
		this.bytes = bytes;
		return this;
	}

	public GameRawData setHeight(int height) {
		this.height = height;
		return this;
	}

	public GameRawData setWidth(int width) {
		this.width = width;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public SolvedGameStateGroup toSolvedGameStateGroup() {
		return new SolvedGameStateGroup(width, height, bytes);
	}
}
