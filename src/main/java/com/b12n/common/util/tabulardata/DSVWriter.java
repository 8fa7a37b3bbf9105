/*
 * Writes maps as rows whose values are joined by the field separator and end with the record
 * separator, with no quoting or escaping. Headers come from setHeaders or, failing that, from the
 * first record's key set, and are written once, just before the first record or at close if no
 * record was written. Each value is turned into text by the Stringifier, and all output goes
 * through a buffered writer.
 */
package com.b12n.common.util.tabulardata;

import com.b12n.common.util.Stringifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a DSV (*D*elimiter-*S*eparated *V*alues) file.
 * By default, field separator is ASCII 01 (SOH) and record separator is ASCII 00 (NUL).
 * 
 *
 */
public class DSVWriter implements TabularDataWriter {
	
	protected final OutputStream outputStream;
	protected final Writer writer;
	
	protected char recordSeparator;
	protected char fieldSeparator;
	
	protected String[] headers = null;
	/**
	 * Ensures the header row is emitted only once.
	 */
	protected boolean headersPrinted = false;
	
	protected Stringifier stringifier = null;

	public DSVWriter(OutputStream outputStream, Charset charset, char recordSeparator, char fieldSeparator) throws IOException {
		this.outputStream = outputStream;
		// Overridable hook; the writer is buffered, so output may not reach the stream until
		// close.
		this.writer = createWriter(outputStream, charset);
		this.recordSeparator = recordSeparator;
		this.fieldSeparator = fieldSeparator;
		stringifier = new Stringifier.DefaultStringifier();
	}
	
	public DSVWriter(String file) throws IOException {
		this(new File(file));
	}
	
	public DSVWriter(File file) throws IOException {
		this(new FileOutputStream(file));
	}
	
	public DSVWriter(OutputStream outputStream) throws IOException {
		this(outputStream, StandardCharsets.UTF_8);
	}
	
	public DSVWriter(OutputStream outputStream, Charset charset) throws IOException {
		this(outputStream, charset, DSVReader.DEFAULT_RECORD_SEPARATOR, DSVReader.DEFAULT_FIELD_SEPARATOR);
	}
	
	public DSVWriter(OutputStream outputStream, char recordSeparator, char fieldSeparator) throws IOException {
		this(outputStream, StandardCharsets.UTF_8, recordSeparator, fieldSeparator);
	}
	
	@Override
	public void setHeaders(String[] headers) {
		// Headers can be set only once, and write fills them from the first record when they are
		// unset, so calling setHeaders after a write throws.
		if (this.headers != null) {
			throw new RuntimeException("setHeaders() cannot be called twice");
		}
		this.headers = headers;
	}
	
	@Override
	public void setStringifier(Stringifier stringifier) {
		this.stringifier = stringifier;
	}

	@Override
	public void write(Map<String, ?> record) throws IOException {
		if (record == null) {
			return;
		}
		
		if (headers == null) {
			// Column order follows the key set's iteration order; keys of later records that are
			// not headers are dropped, and absent headers are stringified from null.
			Set<String> keys = record.keySet();
			headers = keys.toArray(new String[keys.size()]);
		}
		ensureHeadersArePrinted();
		
		List<String> values = new ArrayList<String>(headers.length);
		for (String key : headers) {
			Object value = record.get(key);
			values.add(stringifier.stringify(value));
		}
		write(values);
	}
	
	protected void writeHeaders() throws IOException {
		write(Arrays.asList(headers));
	}
	
	protected void write(List<String> values) throws IOException {
		// Example with ',' and '\n': ["x","y","z"] is written as "x,y,z\n", and an empty list
		// writes only the record separator.
		if (values.size() > 0) {
			writer.write(values.get(0));
		}
		for (int i = 1; i < values.size(); i++) {
			writer.write(fieldSeparator);
			writer.write(values.get(i));
		}
		writer.write(recordSeparator);
	}
	
	protected void ensureHeadersArePrinted() throws IOException {
		// If headers are still null (no setHeaders and no record), close writes nothing.
		if (!headersPrinted && headers != null) {
			write(Arrays.asList(headers));
			headersPrinted = true;
		}
	}
	
	protected Writer createWriter(OutputStream outputStream, Charset charset) {
		return new BufferedWriter(new OutputStreamWriter(outputStream, charset));
	}

	@Override
	public void close() throws IOException {
		// The finally block closes the writer, and with it the stream, even when writing the
		// header row fails.
		try {
			ensureHeadersArePrinted();
		}
		finally {
			writer.close();
		}
	}

}
