/*
 * Identifies a game by text made of a set name, a hyphen and a position, and keeps the parsed
 * parts; equality and hashing use only that text.
 */
package com.fenvaria.unblock.game.repo;

public class GameId {

	private final String id;
	private final String setName;
	private final int positionInSet;

	public String getId() {
		return this.id;
	}

	public String getSetName() {
		return this.setName;
	}

	public int getPositionInSet() {
		return this.positionInSet;
	}

	public GameId(String id) {
		this.id = id;

		int idx1 = id.indexOf('-');
		int idx2 = id.lastIndexOf('-');

		// Exactly one hyphen is required, so set names containing hyphens are rejected, and a
		// non-numeric position makes parseInt throw NumberFormatException.
		if (idx1 == -1 || idx1 != idx2) {
			throw new IllegalArgumentException("Invalid game ID \"" + id + "\"");
		}

		this.setName = id.substring(0, idx1);
		this.positionInSet = Integer.parseInt(id.substring(idx1 + 1));
	}

	public GameId(String setName, int positionInSet) {
		this.setName = setName;
		this.positionInSet = positionInSet;
		// The text is built without padding, so this equals a parsed ID only when that text had no
		// leading zeros, e.g. a-1 but not a-01.
		this.id = setName + "-" + positionInSet;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null || getClass() != obj.getClass())
			return false;

		GameId other = (GameId)obj;
		return id.equals(other.id);
	}

	@Override
	public String toString() {
		return id;
	}
}
