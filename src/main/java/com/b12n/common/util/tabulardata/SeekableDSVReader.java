package com.b12n.common.util.tabulardata;

import com.b12n.common.util.Closeables;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * A variant of the DSVReader that keeps the file handle and can seek in the file.
 */
public class SeekableDSVReader implements TabularDataReader {

	private static final int BUFFER_SIZE = 1024;
	
	protected final RandomAccessFile file;
	protected final SeekableByteChannel channel;
	protected final ByteBuffer buffer;
	protected final byte recordSeparator;
	protected final String fieldSeparator;
	private String[] headers = null;
	
	public SeekableDSVReader(File file) throws IOException {
		this(file, DSVReader.DEFAULT_RECORD_SEPARATOR, DSVReader.DEFAULT_FIELD_SEPARATOR);
	}
	
	public SeekableDSVReader(File file, char recordSeparator, char fieldSeparator) throws IOException {
		try {
			this.file = new RandomAccessFile(file, "r");
			channel = this.file.getChannel();
			
			buffer = ByteBuffer.allocate(BUFFER_SIZE);
			((Buffer)buffer).flip(); // because no data is ready to be read at the beginning
			
			// The separator is compared as one byte, so only a single-byte char works; records are
			// decoded as UTF-8.
			this.recordSeparator = (byte)recordSeparator;
			this.fieldSeparator = Character.toString(fieldSeparator);
		}
		catch (Throwable t) {
			// Releases whatever was opened before the failure; errors from closing are dropped so
			// the original one propagates.
			try {
				close();
			} catch (Throwable ee) {}
			Throwables.throwIfUnchecked(t);
			throw new RuntimeException(t);
		}
	}

	@Override
	public String[] getHeaders() {
		// Headers are read lazily from the current position, so a seek before the first
		// getHeaders() or next() changes which record is taken as header.
		if (headers == null) {
			String headersRow = readRecord();
			if (headersRow != null) {
				headers = headersRow.split(Pattern.quote(fieldSeparator));
			}
			else {
				headers = new String[0];
			}
		}
		return headers;
	}

	@Override
	public boolean hasNext() {
		try {
			// The channel position is ahead of what was consumed from the buffer, so buffered bytes
			// count too.
			return buffer.hasRemaining() || channel.position() < channel.size();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Map<String, String> next() {
		String[] headers = getHeaders();
		String data = readRecord();
		if (data != null) {
			// split takes a regex, so the separator is quoted; it drops trailing empty fields, and
			// missing values become "".
			String[] values = data.split(Pattern.quote(fieldSeparator));
			Map<String,String> map = new HashMap<String,String>();
			for (int i = 0; i < headers.length; i++) {
				map.put(headers[i], i < values.length ? values[i] : "");
			}
			return map;
		}
		throw new NoSuchElementException();
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	protected String readRecord() {
		try (ByteArrayOutputStream buffer = new ByteArrayOutputStream(BUFFER_SIZE)) {
			while (true) {
				// An empty buffer is refilled; a read of zero or -1 ends the record and leaves the
				// buffer empty.
				if (!this.buffer.hasRemaining()) {
					((Buffer)this.buffer).clear();
					int read = channel.read(this.buffer);
					((Buffer)this.buffer).flip();
					if (read <= 0) {
						break;
					}
				}
				
				byte b = this.buffer.get();
				if (b == recordSeparator) {
					return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
				}
				
				buffer.write(b);
			}
			// At end of input, bytes after the last separator are the last record; with none, null
			// is returned.
			return buffer.size() > 0 ? new String(buffer.toByteArray(), StandardCharsets.UTF_8) : null;
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public void seek(long pos)
	{
		try {
			// Reset leaves the buffer empty so the next read starts at the new position.
			channel.position(pos);
			((Buffer)buffer).clear();
			((Buffer)buffer).flip();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public void close() throws IOException {
		Closeables.closeAll(channel, file);
	}

}
