/*
 * Reads records split on a single separator character, with no quoting or trimming, through
 * RecordReader. The first record becomes the headers and one data record is always prefetched, so
 * hasNext only checks it and next returns it after reading ahead. By default NUL ends records and
 * SOH separates fields.
 */
package com.b12n.common.util.tabulardata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Reads a DSV file.
 */
public class DSVReader implements TabularDataReader {
	
	/**
	 * DSVWriter uses these same defaults, so output it writes with them can be read back here
	 * without passing separators.
	 */
	public static final char DEFAULT_RECORD_SEPARATOR = 0x00;
	public static final char DEFAULT_FIELD_SEPARATOR = 0x01;
	
	protected char recordSeparator;
	protected String fieldSeparator;

	protected RecordReader reader = null;
	protected String[] headers = null;
	protected Map<String, String> nextRecord = null;
	
	public DSVReader(InputStream is, Charset charset) throws IOException {
		this(is, charset, DEFAULT_RECORD_SEPARATOR, DEFAULT_FIELD_SEPARATOR);
	}
	
	public DSVReader(InputStream is, char recordSeparator, char fieldSeparator) throws IOException {
		this(is, StandardCharsets.UTF_8, recordSeparator, fieldSeparator);
	}
		
	public DSVReader(InputStream is, Charset charset, char recordSeparator, char fieldSeparator) throws IOException {
		this.recordSeparator = recordSeparator;
		// Kept as a String because readRecord quotes it as a regex for split.
		this.fieldSeparator = Character.toString(fieldSeparator);
		reader = new RecordReader(new InputStreamReader(is, charset), recordSeparator);
		// Null on empty input; readNext then also finds no record, so hasNext is false.
		headers = readRecord();
		readNext();
	}
	
	public DSVReader(InputStream is) throws IOException {
		this(is, StandardCharsets.UTF_8);
	}
	
	@Override
	public String[] getHeaders() {
		return headers;
	}

	@Override
	public boolean hasNext() {
		return nextRecord != null;
	}

	@Override
	public Map<String, String> next() {
		Map<String, String> result = nextRecord;
		if (result == null) {
			throw new NoSuchElementException();
		}
		try {
			readNext();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return result;
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	protected void readNext() throws IOException {
		nextRecord = null;
		String[] record = readRecord();
		if (record != null) {
			Map<String, String> recordMap = new HashMap<String, String>();
			for (int i = 0; i < headers.length; i++) {
				// Missing trailing fields become "" and fields beyond the header count are
				// ignored.
				recordMap.put(headers[i], i >= record.length ? "" : record[i]);
			}
			nextRecord = recordMap;
		}
	}
		
	protected String[] readRecord() throws IOException {
		String record = reader.readRecord();
		// String.split treats the separator as a regex, so it is quoted, and trailing empty fields
		// are dropped; missing ones are filled with "" in readNext().
		return record != null ? record.split(Pattern.quote(fieldSeparator)) : null;
	}

}
