/*
 * Reads tab-separated lines into maps keyed by the header row, skipping lines whose fields are all
 * blank. Each field is trimmed, and if it is wrapped in double quotes, the quotes are stripped and
 * doubled quotes inside are reduced to one. The line is split on tabs before any unquoting, so
 * quoted values cannot contain tabs or span lines. The constructor reads the headers and
 * prefetches one record, and next returns that record after reading ahead.
 */
package com.b12n.common.util.tabulardata;

import com.b12n.common.util.ByteOrderMarks;
import com.b12n.common.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads a TSV file.
 *
 * 1. Header and records are separated by line breaks.
 * 2. Values may be quoted with double quotes.
 * 3. Quotes within a quoted value are escaped by another quote
 * 4. Lines whose fields are all empty are filtered out.
 */
public class TSVReader implements TabularDataReader {

	protected static final char QUOTE = '"';
	protected static final String QUOTE_STRING = String.valueOf(QUOTE);
	protected static final String QUOTE_UNESCAPE_SEARCH_STRING = QUOTE_STRING + QUOTE_STRING;
	
	protected BufferedReader reader = null;
	protected String[] headers = null;
	protected Map<String, String> nextRecord = null;
		
	public TSVReader(Reader reader) throws IOException {
		this.reader = reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader);
		// Headers are trimmed and unquoted the same way as values; null on empty input.
		headers = readLine();
		readNext();
	}
	
	public TSVReader(InputStream is, Charset charset) throws IOException {
		this(new InputStreamReader(ByteOrderMarks.skip(is, charset), charset));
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
	
	protected void readNext() throws IOException {
		nextRecord = null;
		String[] line = readLine();
		if (line != null) {
			Map<String, String> record = new HashMap<String, String>();
			for (int i = 0; i < headers.length; i++) {
				// Missing columns become "" and extra fields are ignored.
				record.put(headers[i], i >= line.length ? "" : line[i]);
			}
			nextRecord = record;
		}
	}
	
	protected String[] readLine() throws IOException {
		String line;
		String[] fields;
		boolean allFieldsEmpty;
		do {
			if ((line = reader.readLine()) == null) {
				return null;
			}
		
			// split drops trailing empty strings, so "a\tb\t\t" yields two fields; readNext pads
			// the rest with "".
			fields = line.split("\t");
			allFieldsEmpty = true;
			for (int i = 0; i < fields.length; i++) {
				// Trimming comes before unquoting, so the field ` " a " ` becomes " a ", keeping
				// the spaces inside the quotes.
				String value = unescapeQuotes(Strings.trim(fields[i]));
				if (Strings.isNotBlank(value)) {
					allFieldsEmpty = false;
				}
				fields[i] = value;
			}
		} while (allFieldsEmpty);
		return fields;
	}
	
	protected String unescapeQuotes(String value) {
		int length = value.length();
		// A lone `"` is left as is, since both a leading and a trailing quote are needed; `"a""b"`
		// becomes a"b.
		if (length >= 2 && value.charAt(0) == QUOTE && value.charAt(length - 1) == QUOTE) {
			value = value.substring(1, length - 1).replace(QUOTE_UNESCAPE_SEARCH_STRING, QUOTE_STRING);
		}
		return value;
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
