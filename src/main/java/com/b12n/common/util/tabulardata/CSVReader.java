/*
 * Parses delimited text into maps keyed by the header row. The constructor reads the first
 * non-blank logical line as headers and prefetches one record, so hasNext only checks that record
 * and next returns it after reading one ahead. Lines are pulled through LineProvider, which lets
 * the static readLine keep reading while a quoted value spans several physical lines. Rows whose
 * fields are all blank are skipped.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * 
 *	 Reads a CSV file.
 */
public class CSVReader implements TabularDataReader {
	
	protected final LineProvider lineProvider;
		
	protected final BufferedReader reader;
	protected final char fieldDelimiter;
	
	protected final String[] headers;
	protected Map<String, String> nextRecord = null;
	
	protected static final char COMMA = ',';
	
	public CSVReader(Reader reader, char fieldDelimiter) throws IOException {
		this.reader = reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader);
		// Adapter over the buffered reader that the static parser calls for each further physical
		// line.
		this.lineProvider = new LineProvider() {
			
			@Override
			public String readLine() throws IOException {
				return CSVReader.this.reader.readLine();
			}
			
		};
		this.fieldDelimiter = fieldDelimiter;
		// On empty input this is null, and the readNext that follows finds no line either, so
		// hasNext is false from the start.
		this.headers = readLine(this.lineProvider, this.fieldDelimiter);
		readNext();
	}
	
	public CSVReader(InputStream is, Charset charset) throws IOException {
		this(is, charset, COMMA);
	}
	
	public CSVReader(InputStream is, Charset charset, char fieldDelimiter) throws IOException {
		this(new InputStreamReader(ByteOrderMarks.skip(is, charset), charset), fieldDelimiter);
	}
	
	public CSVReader(Reader reader) throws IOException {
		this(reader, COMMA);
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
			// Iterator.next cannot throw checked exceptions, so read failures surface unchecked.
			throw new RuntimeException(ex);
		}
		return result;
	}
	
	protected void readNext() throws IOException {
		nextRecord = null;
		String[] line = readLine(this.lineProvider, this.fieldDelimiter);
		if (line != null) {
			Map<String, String> record = new HashMap<String, String>();
			for (int i = 0; i < headers.length; i++) {
				// Short rows get "" for missing columns and fields beyond the header count are
				// dropped; with duplicate header names, the later column wins.
				record.put(headers[i], i >= line.length ? "" : line[i]);
			}
			nextRecord = record;
		}
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	public static interface LineProvider {
		public String readLine() throws IOException;
	}
	
	public static String[] readLine(LineProvider p) throws IOException {
		return readLine(p, COMMA);
	}
	
	/**
	 * Example with ',': the line `  "a,""b""" x,c` gives the fields `a,"b"` and `c`, because
	 * leading blanks are skipped, "" becomes one quote, and text between the closing quote and the
	 * delimiter is ignored.
	 */
	public static String[] readLine(LineProvider p, char fieldDelimiter) throws IOException {
		List<String> fields;
		boolean allFieldsEmpty;
		// Repeats until a line has at least one non-blank field, so empty lines and lines such as
		// ",," are skipped; null means end of input.
		do {
			String line = p.readLine();
			if (line == null) {
				return null;
			}
			
			fields = new ArrayList<String>();
		
			StringBuilder sb = new StringBuilder();
			boolean trimLeft = true;
			boolean quoted = false;
			boolean prevEscaped = false;
			
			allFieldsEmpty = true;
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					if (c == '"') {
						int idx = i + 1;
						if (idx < line.length() && line.charAt(idx) == '"') {
							// unescape quote
							sb.append('"');
							i = idx;
						}
						else {
							// unquoted
							quoted = false;
							// After a closing quote, everything up to the next delimiter is
							// discarded.
							prevEscaped = true;
						}
					}
					else {
						sb.append(c);
					}
				}
				else {
					if (c == fieldDelimiter) {
						String value = Strings.trim(sb.toString());
						if (Strings.isNotBlank(value)) {
							allFieldsEmpty = false;
						}
						fields.add(value);
						sb.delete(0, sb.length());
						trimLeft = true;
						quoted = false;
						prevEscaped = false;
					}
					else if (!prevEscaped) {
						if (c == '"') {
							// A quote opens quoting only at the start of a field, after any
							// leading spaces or tabs; anywhere else it is kept as a literal
							// character.
							if (trimLeft) {
								quoted = true;
								trimLeft = false;
							}
							else {
								sb.append(c);
							}
						}
						else if (!trimLeft || (c != ' ' && c != '\t')) {
							sb.append(c);
							trimLeft = false;
						}
					}
				}
				
				// a quoted value continues on the next line, blank lines included
				while (i + 1 >= line.length() && quoted) {
					line = p.readLine();
					if (line == null) {
						// Input ends inside an open quote: the loop stops, and the field keeps what
						// was read so far.
						line = "";
						break;
					}
					else {
						// The provider returns lines without their terminators, so the break
						// inside the quoted value is put back as a single '\n'.
						sb.append('\n');
					}
					// -1 makes the for loop's i++ resume at index 0 of the new line; an empty line
					// keeps the while condition true, so another '\n' is appended and the next
					// line is read.
					i = -1;
				}
			}
			
			// Adds the field after the last delimiter, so "a," yields two fields, the second one
			// "".
			String value = Strings.trim(sb.toString());
			if (Strings.isNotBlank(value)) {
				allFieldsEmpty = false;
			}
			fields.add(value);
		} while (allFieldsEmpty);
		
		return fields.toArray(new String[fields.size()]);
	}
	
}
