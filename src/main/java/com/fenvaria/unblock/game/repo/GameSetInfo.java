/*
 * Immutable catalog entry for one game set: its name, its difficulty and the bundle that holds its
 * games, built from one CSV row by GameRepository; toString lists all three.
 */
package com.fenvaria.unblock.game.repo;

public class GameSetInfo {

	private final String name;
	private final Difficulty difficulty;
	private final GameBundle bundle;

	public GameSetInfo(String name, Difficulty difficulty, GameBundle bundle) {
		this.name = name;
		this.difficulty = difficulty;
		this.bundle = bundle;
	}

	@Override
	public String toString() {
		return "GameSetInfo(name=" + this.getName() + ", difficulty=" + this.getDifficulty() + ", bundle=" + this.getBundle() + ")";
	}

	public String getName() {
		return name;
	}

	public Difficulty getDifficulty() {
		return difficulty;
	}

	public GameBundle getBundle() {
		return bundle;
	}
}
