/*
 * Turns maps into lines of tab-separated text, encoded in the given charset (UTF-16LE by default)
 * after a byte-order mark when the charset has one. Column order comes from setHeaders or, failing
 * that, from the key order of the first record. The header row is printed once, before the first
 * data row, or at close if no row was written. Each value passes through the stringifier and then
 * escapeValue, so neither cells nor headers can carry tabs or line breaks.
 */
package com.b12n.common.util.tabulardata;

import com.b12n.common.util.ByteOrderMark;
import com.b12n.common.util.ByteOrderMarks;
import com.b12n.common.util.Stringifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Writes tab-separated rows. Control characters in values are replaced with spaces,
// and values containing quotation marks are quoted with the marks doubled.
public class TSVWriter
  implements TabularDataWriter
{
  private static final String EMPTY_STRING = "";
  private static final char QUOTE = '"';
  private static final String QUOTE_STRING = String.valueOf(QUOTE);
  private static final String QUOTE_ESCAPE_STRING = QUOTE_STRING + QUOTE_STRING;

  /**
   * Fixed once, by setHeaders or by the first record; it also decides whether a header row is
   * printed.
   */
  protected String[] headers = null;
  protected boolean headersPrinted = false;
  protected Stringifier stringifier = null;
  protected final OutputStream outputStream;
  protected final BufferedWriter writer;

  public TSVWriter(String file) throws IOException {
    this(new File(file));
  }

  public TSVWriter(File file) throws IOException {
    this(new FileOutputStream(file));
  }

  public TSVWriter(OutputStream out) throws IOException {
    this(out, StandardCharsets.UTF_16LE);
  }

  /**
   * The BOM bytes go straight to the raw stream before the writer wraps it, so they come first and
   * are not re-encoded.
   */
  public TSVWriter(OutputStream out, Charset charset) throws IOException {
    // Write a Byte-Order-Mark (BOM) in front of the output when the charset has one
    ByteOrderMark bom = ByteOrderMarks.get(charset);
    if (bom != null) {
      byte[] bytes = bom.getBytes();
      for (int i = 0; i < bytes.length; i++) {
        out.write(bytes[i]);
      }
    }

    this.outputStream = out;
    writer = new BufferedWriter(new OutputStreamWriter(out, charset));
    stringifier = new Stringifier.DefaultStringifier();
  }

  @Override
  public void setHeaders(String[] headers) {
    // This also throws after the first write, since write fills in headers when none were set.
    if( this.headers != null )
      throw new RuntimeException("setHeaders() cannot be called twice");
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
      Set<String> keys = record.keySet();
      // Later records are read by these keys only: extra keys are dropped and missing keys look up
      // null.
      headers = keys.toArray(new String[keys.size()]);
    }

    ensureHeadersArePrinted();

    List<String> strings = new ArrayList<String>(headers.length);
    for (String key : headers) {
      Object o = record.get(key);
      strings.add(stringifier.stringify(o));
    }

    write(strings);
  }

  /**
   * Writes one line of escaped values joined by tabs and ending in a newline; an empty list gives
   * a bare newline.
   */
  protected void write(List<String> objects) throws IOException {
    if (objects.size() > 0) {
      writer.write(escapeValue(objects.get(0)));
    }

    for (int i = 1; i < objects.size(); i++) {
      writer.write('\t');
      writer.write(escapeValue(objects.get(i)));
    }

    writer.write('\n');
  }

  protected void ensureHeadersArePrinted() throws IOException {
    if (!headersPrinted && headers != null) {
      write(Arrays.asList(headers));
      headersPrinted = true;
    }
  }

  protected String escapeValue(String value) {
    if (value == null) {
      return EMPTY_STRING;
    }

    final int limit = value.length();
    if (limit > 0) {
      char[] copy = new char[limit];
      for (int i = 0; i < limit; i++) {
        char c = value.charAt(i);
        // Replace control characters with simple spaces
        if( c < ' ' )
          c = ' ';
        copy[i] = c;
      }
      value = new String(copy);

      // For example, a"b becomes "a""b", while a value without quotes is left unquoted.
      if (value.contains(QUOTE_STRING)) {
        value = QUOTE_STRING + value.replace(QUOTE_STRING, QUOTE_ESCAPE_STRING) + QUOTE_STRING;
      }
    }

    return value;
  }

  @Override
  public void close() throws IOException {
    // The finally block closes the writer, flushing buffered rows, even if printing the header row
    // fails.
    try {
      ensureHeadersArePrinted();
    } finally {
      writer.close();
    }
  }
}
