/*
 * Mutable holder that Gson fills from a bundle's JSON: one board width and height used for every
 * game, and a map from game ID to that game's Base64 text; setters return this for chaining.
 */
package com.fenvaria.unblock.game.repo;

import java.util.Map;

public class GameBundleData {

	private int width;
	private int height;
	private Map<String, String> games;

	public GameBundleData() {}

	public GameBundleData setGames(Map<String, String> games) {
		this.games = games;
		return this;
	}

	public GameBundleData setHeight(int height) {
		this.height = height;
		return this;
	}

	public GameBundleData setWidth(int width) {
		this.width = width;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Map<String, String> getGames() {
		return games;
	}
}
