/*
 * Splits character input on a single separator through its own fixed-size buffer, with readRecord
 * returning the text between separators. peekNextChar refills the buffer only once it is used up,
 * marks eof when the wrapped reader returns -1 and closes that reader at that point. read hands
 * out buffered characters first and then reads straight from the wrapped reader, so both styles of
 * access can be mixed without losing data.
 */
package com.b12n.common.util.tabulardata;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader that reads a file and splits it by a separator (by default LF).
 */
public class RecordReader extends Reader {
	
	private static int defaultCharBufferSize = 8 * 2048;
	private static int defaultStringBufferSize = 500;
	
	protected final Reader in;
	protected final char separator;
	protected final char[] buffer;
	protected int bufferSize;
	protected int currentPosition;
	protected boolean eof;
	
	public RecordReader(Reader in) {
		this(in, '\n');
	}
	
	public RecordReader(Reader in, char separator) {
		this(in, separator, defaultCharBufferSize);
	}
	
	public RecordReader(Reader in, char separator, int bufferSize) {
		super(in);
		
		if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize <= 0");
        }
		
		this.in = in;
		this.separator = separator;
		
		buffer = new char[bufferSize];
		this.bufferSize = bufferSize;
		
		// Setting the position to the size marks the buffer as empty, so the first peek triggers a
		// fill.
		currentPosition = this.bufferSize;
		eof = false;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Example: size 10, position 7, len 5 copies 3 buffered chars, then reads the remaining 2
		// from the wrapped reader.
		int numRead, numCopied = this.bufferSize - this.currentPosition;
		if (numCopied > len) {
			numCopied = len;
		}
		System.arraycopy(this.buffer, this.currentPosition, cbuf, off, numCopied);
		this.currentPosition += numCopied;
		numRead = numCopied;
		while (!eof && numRead < len) {
			numCopied = in.read(cbuf, off + numRead, len - numRead);
			if (numCopied == -1) {
				eof = true;
				in.close();
			}
			else {
				numRead += numCopied;
			}
		}
		// -1 is returned only when nothing was read and characters were requested.
		return numRead == 0 && len > 0 ? -1 : numRead;
	}
	
	protected int peekNextChar() throws IOException {
		if (currentPosition >= bufferSize && !eof) {
			int numCopied;
			int numRead = 0;
			while (numRead < bufferSize) {
				numCopied = in.read(buffer, numRead, bufferSize - numRead);
				if (numCopied == -1) {
					// At end of input the logical size shrinks to the characters actually read, so
					// positions past it count as empty.
					bufferSize = numRead;
					eof = true;
					in.close();
					break;
				}
				numRead += numCopied;
			}
			currentPosition = 0;
		}
		return currentPosition < bufferSize ? buffer[currentPosition] : -1; 
	}
	
	protected int getNextChar() throws IOException {
		int nextChar = peekNextChar();
		if (nextChar != -1) {
			currentPosition++;
		}
		return nextChar;
	}
	
	public Boolean hasMore() throws IOException {
		return peekNextChar() != -1;
	}
	
	public String readRecord() throws IOException {
		// The separator is consumed but not included; "a\0\0b" with NUL yields "a", "", "b", and a
		// trailing separator yields no extra empty record.
		if (peekNextChar() == -1) {
			return null;
		}
		
		StringBuilder buffer = new StringBuilder(defaultStringBufferSize);
		while (true) {
			int c = getNextChar();
			if (c == -1 || c == separator) {
				break;
			}
			buffer.append((char)c);
		}
		return buffer.toString();
	}
	
	@Override
    public void close() throws IOException {
        // The eof flag makes repeated or post-eof closes skip closing the wrapped reader again.
        if (!eof) {
            eof = true;
            in.close();
        }
    }

	@Override
	public boolean markSupported() {
		return false;
	}

}
