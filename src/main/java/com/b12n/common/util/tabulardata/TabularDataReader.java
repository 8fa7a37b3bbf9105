/*
 * Yields rows as column-name-to-text maps and exposes the column names.
 */
package com.b12n.common.util.tabulardata;

import com.b12n.common.util.CloseableIterator;

import java.util.Map;

public interface TabularDataReader
  extends CloseableIterator<Map<String, String>>
{
  String[] getHeaders();
}
