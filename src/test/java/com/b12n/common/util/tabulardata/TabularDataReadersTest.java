package com.b12n.common.util.tabulardata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TabularDataReadersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Map<String, String> record(String... keysAndValues) {
		Map<String, String> record = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			record.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return record;
	}

	/** 8-byte records split at a plain '|': seek goes to the byte asked for, hasNext holds while records remain, the last one has no separator, and the end stays the end. */
	@Test
	public void seekableDsvReaderReadsFromTheSoughtByteToTheEndOnce() throws Exception {
		StringBuilder text = new StringBuilder("key|val");
		for (int i = 0; i < 200; i++) {
			text.append(String.format("\n%03d|%03d", i, i));
		}
		File file = folder.newFile("records.dsv");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));

		try (SeekableDSVReader reader = new SeekableDSVReader(file, '\n', '|')) {
			assertArrayEquals(new String[] { "key", "val" }, reader.getHeaders());
			reader.seek(1024);
			assertEquals(record("key", "127", "val", "127"), reader.next());
			int count = 0;
			Map<String, String> last = null;
			while (reader.hasNext()) {
				last = reader.next();
				count++;
			}
			assertEquals(72, count);
			assertEquals(record("key", "199", "val", "199"), last);
			assertThrows(NoSuchElementException.class, reader::next);
			assertThrows(NoSuchElementException.class, reader::next);
		}
	}

	/** The field separator is a plain char, not a regex. */
	@Test
	public void dsvReaderSplitsAtAPipe() throws Exception {
		try (DSVReader reader = new DSVReader(new ByteArrayInputStream("name|age;ann|7;".getBytes(StandardCharsets.UTF_8)), ';', '|')) {
			assertArrayEquals(new String[] { "name", "age" }, reader.getHeaders());
			assertEquals(record("name", "ann", "age", "7"), reader.next());
			assertFalse(reader.hasNext());
		}
	}

	@Test
	public void recordReaderGivesMinusOneAtTheEnd() throws Exception {
		try (RecordReader reader = new RecordReader(new StringReader("ab"))) {
			char[] buffer = new char[4];
			assertEquals(2, reader.read(buffer));
			assertEquals(-1, reader.read(buffer));
			assertEquals(-1, reader.read());
		}
	}

	@Test
	public void csvReaderKeepsABlankLineInsideAQuotedField() throws Exception {
		try (CSVReader reader = new CSVReader(new StringReader("note,n\n\"para one\n\npara two\",2\n"))) {
			assertEquals(record("note", "para one\n\npara two", "n", "2"), reader.next());
			assertFalse(reader.hasNext());
		}
	}
}
