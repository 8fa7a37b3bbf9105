/*
 * Reads the bundled game_sets.csv from its source path with CSVReader and checks the header row
 * and the four sets in the order listed.
 */
package com.b12n.common.util.tabulardata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GameSetsCsvTest {

	/** The set list as GameRepository reads it: US-ASCII, header row, one record a set in play order. */
	@Test
	public void readsTheGameSetList() throws Exception {
		List<String> rows = new ArrayList<>();
		try (InputStream in = new FileInputStream("src/main/res/raw/game_sets.csv");
				CSVReader reader = new CSVReader(in, StandardCharsets.US_ASCII)) {
			assertArrayEquals(new String[] { "set_name", "difficulty", "bundle" }, reader.getHeaders());
			while (reader.hasNext()) {
				Map<String, String> row = reader.next();
				assertEquals(3, row.size());
				// Joining the three fields with commas gives one comparable string per row, e.g.
				// "A,EASY,BUILT_IN".
				rows.add(row.get("set_name") + "," + row.get("difficulty") + "," + row.get("bundle"));
			}
			assertFalse(reader.hasNext());
		}
		assertEquals(List.of("A,EASY,BUILT_IN", "B,NORMAL,BUILT_IN", "C,HARD,BUILT_IN", "D,EASY,EASY_EXPANSION_1"), rows);
	}
}
