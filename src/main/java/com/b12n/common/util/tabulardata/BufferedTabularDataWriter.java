/*
 * Keeps every record passed to write in an in-memory list instead of serializing it, so callers
 * can read back exactly the maps they wrote; headers, stringifier and close have no effect.
 */
package com.b12n.common.util.tabulardata;

import com.b12n.common.util.Stringifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BufferedTabularDataWriter implements TabularDataWriter {

	private List<Map<String, ?>> buffer = null;

	public BufferedTabularDataWriter() {
		this.buffer = new ArrayList<Map<String, ?>>();
	}

	@Override
	public void write(Map<String, ?> record) throws IOException {
		buffer.add(record);
	}

	@Override
	public void close() throws IOException {
		// ignored
	}

	@Override
	public void setHeaders(String[] headers) {
		// ignored
	}

	@Override
	public void setStringifier(Stringifier stringifier) {
		// ignored
	}
	
	/**
	 * Returns the live list rather than a copy, so later writes show up in it and clearBuffer
	 * empties what the caller already holds.
	 */
	public List<Map<String, ?>> getBuffer() {
		return buffer;
	}
	
	/**
	 * Clears the buffer
	 */
	public void clearBuffer() {
		buffer.clear();
	}

}
