/*
 * Converts between set numbers and fixed-width letter names in base 26, where 'A' is digit zero,
 * so getSetNumber reverses getSetName: 27 with charCount 2 becomes "BB" and back.
 */
package com.fenvaria.unblock.game.repo;

public final class GameSetNames {

    private static final char[] SET_NAME_CHAR_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    // Encodes the number in base 26 using letters, left-padded with 'A' up to charCount.
    public static String getSetName(int setNumber, int charCount) {
        final StringBuilder setNameBuilder = new StringBuilder(charCount);
        // Zero or a negative number skips this loop and yields only 'A' padding; a number needing
        // more than charCount letters is not truncated.
        while (setNumber > 0) {
            setNameBuilder.insert(0, SET_NAME_CHAR_SET[setNumber % SET_NAME_CHAR_SET.length]);
            setNumber /= SET_NAME_CHAR_SET.length;
        }
        while (setNameBuilder.length() < charCount) {
            setNameBuilder.insert(0, SET_NAME_CHAR_SET[0]);
        }
        return setNameBuilder.toString();
    }

    /**
     * Each letter is a base-26 digit, most significant first, so leading 'A's add nothing and
     * "AABB" also gives 27.
     */
    public static int getSetNumber(String setName) {
        int result = 0;
        for (char c : setName.toCharArray()) {
            result = result * SET_NAME_CHAR_SET.length + (c - 'A');
        }
        return result;
    }

    private GameSetNames() {
        // empty
    }

}
