/*
 * Closeable sink for rows given as name-to-value maps, with settable column headers and a value
 * stringifier.
 */
package com.b12n.common.util.tabulardata;

import com.b12n.common.util.Stringifier;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface TabularDataWriter
  extends Closeable
{
  void setHeaders(String[] headers);
  void setStringifier(Stringifier stringifier);
  void write(Map<String, ?> values) throws IOException;
}
