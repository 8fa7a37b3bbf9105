/*
 * Writes records with this package's TSV and DSV writers and reads them back with the matching
 * readers, plus CSVReader and RecordReader on inline text. The tests check header handling and how
 * nulls, quotes, newlines and extra keys become text. They also check the end of data and
 * byte-offset seeking in SeekableDSVReader. Readers return maps keyed by header with String
 * values, so a number written comes back as its digits.
 */
package com.b12n.common.util.tabulardata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TabularDataRoundTripTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds an insertion-ordered map from alternating keys and values, e.g. record("a", 1, "b",
	 * 2) gives {a=1, b=2}; with no arguments it is empty.
	 */
	private static Map<String, Object> record(Object... keysAndValues) {
		Map<String, Object> record = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			record.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return record;
	}

	/** UTF-16LE with a BOM; quotes escaped, control characters blanked, empty lines skipped, missing fields "". */
	@Test
	public void tsvWrittenIsReadBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (TSVWriter writer = new TSVWriter(out)) {
			writer.setHeaders(new String[] { "name", "note", "count" });
			writer.write(record("name", "A-1", "note", "say \"hi\"", "count", 3));
			writer.write(record("name", "two\nlines", "note", null));
			writer.write(record());
			writer.write(record("name", "last", "count", 7));
		}
		byte[] bytes = out.toByteArray();
		assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xFE }, new byte[] { bytes[0], bytes[1] });

		try (TSVReader reader = new TSVReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_16LE)) {
			assertArrayEquals(new String[] { "name", "note", "count" }, reader.getHeaders());
			assertEquals(record("name", "A-1", "note", "say \"hi\"", "count", "3"), reader.next());
			// Record two had a null note and no count key; both read as "", so a reader cannot
			// tell null from missing.
			assertEquals(record("name", "two lines", "note", "", "count", ""), reader.next());
			assertEquals(record("name", "last", "note", "", "count", "7"), reader.next());
			assertFalse(reader.hasNext());
		}
	}

	/** Headers from the first record's keys; DSVReader and SeekableDSVReader read the same records; seek jumps to one. */
	@Test
	public void dsvWrittenIsReadBackAndSought() throws Exception {
		File file = folder.newFile("data.dsv");
		try (DSVWriter writer = new DSVWriter(file)) {
			writer.write(record("id", "A-1", "state", "grün", "turns", 0));
			writer.write(record("id", "A-2", "state", "", "turns", null));
			// "extra" is not among the headers taken from the first record, so the read record has
			// only the three header fields.
			writer.write(record("id", "B-1", "state", "abc", "turns", 5, "extra", "dropped"));
		}
		Map<String, Object> first = record("id", "A-1", "state", "grün", "turns", "0");
		Map<String, Object> second = record("id", "A-2", "state", "", "turns", "");
		Map<String, Object> third = record("id", "B-1", "state", "abc", "turns", "5");

		try (DSVReader reader = new DSVReader(new FileInputStream(file))) {
			assertArrayEquals(new String[] { "id", "state", "turns" }, reader.getHeaders());
			assertEquals(first, reader.next());
			assertEquals(second, reader.next());
			assertEquals(third, reader.next());
			assertFalse(reader.hasNext());
		}

		// Byte offsets of the records after the header: one past each record separator.
		byte[] bytes = Files.readAllBytes(file.toPath());
		// starts[0] opens the first record after the header, starts[1] the second and starts[2]
		// the third.
		long[] starts = new long[4];
		for (int i = 0, n = 0; i < bytes.length; i++) {
			if (bytes[i] == DSVReader.DEFAULT_RECORD_SEPARATOR) {
				starts[n++] = i + 1;
			}
		}
		try (SeekableDSVReader reader = new SeekableDSVReader(file)) {
			assertArrayEquals(new String[] { "id", "state", "turns" }, reader.getHeaders());
			assertEquals(first, reader.next());
			reader.seek(starts[2]);
			assertEquals(third, reader.next());
			// The third record was the last, so next throws; the seek back then reads the second,
			// so seeking also moves backwards.
			assertThrows(NoSuchElementException.class, reader::next);
			reader.seek(starts[1]);
			assertEquals(second, reader.next());
		}
	}

	/** 8-byte records split at a plain '|': seek goes to the byte asked for, hasNext holds while records remain, the last one has no separator, and the end stays the end. */
	@Test
	public void seekableDsvReaderReadsFromTheSoughtByteToTheEndOnce() throws Exception {
		// "key|val" is 7 bytes and each later record "\nNNN|NNN" is 8, so record i's separator
		// sits at 7 + 8i.
		StringBuilder text = new StringBuilder("key|val");
		for (int i = 0; i < 200; i++) {
			text.append(String.format("\n%03d|%03d", i, i));
		}
		File file = folder.newFile("records.dsv");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

		try (SeekableDSVReader reader = new SeekableDSVReader(file, '\n', '|')) {
			assertArrayEquals(new String[] { "key", "val" }, reader.getHeaders());
			// Record 127's separator is at 7 + 8 × 127 = 1023, so byte 1024 is the first character
			// of "127|127".
			reader.seek(1024);
			assertEquals(record("key", "127", "val", "127"), reader.next());
			int count = 0;
			Map<String, String> last = null;
			while (reader.hasNext()) {
				last = reader.next();
				count++;
			}
			// Records 128 to 199 remain after 127, which is 72.
			assertEquals(72, count);
			assertEquals(record("key", "199", "val", "199"), last);
			assertThrows(NoSuchElementException.class, reader::next);
			assertThrows(NoSuchElementException.class, reader::next);
		}
	}

	/** The field separator is a plain char, not a regex. */
	@Test
	public void dsvReaderSplitsAtAPipe() throws Exception {
		// ';' separates records and '|' fields; as a regex "|" would match the empty string
		// between characters, yet "name|age" gives exactly two headers.
		try (DSVReader reader = new DSVReader(new ByteArrayInputStream("name|age;ann|7;".getBytes(StandardCharsets.UTF_8)), ';', '|')) {
			assertArrayEquals(new String[] { "name", "age" }, reader.getHeaders());
			assertEquals(record("name", "ann", "age", "7"), reader.next());
			assertFalse(reader.hasNext());
		}
	}

	@Test
	public void recordReaderGivesMinusOneAtTheEnd() throws Exception {
		// Behaves like a java.io.Reader: the first read takes both characters, then both the array
		// read and the single read return -1.
		try (RecordReader reader = new RecordReader(new StringReader("ab"))) {
			char[] buffer = new char[4];
			assertEquals(2, reader.read(buffer));
			assertEquals(-1, reader.read(buffer));
			assertEquals(-1, reader.read());
		}
	}

	@Test
	public void csvReaderKeepsABlankLineInsideAQuotedField() throws Exception {
		// The blank line is inside quotes, so it stays in the note field instead of ending the
		// record.
		try (CSVReader reader = new CSVReader(new StringReader("note,n\n\"para one\n\npara two\",2\n"))) {
			assertEquals(record("note", "para one\n\npara two", "n", "2"), reader.next());
			assertFalse(reader.hasNext());
		}
	}
}
