/*
 * Holds two media-type strings for JSON bodies, one with a gz suffix.
 */
package com.fenvaria.mammoth.model;

public final class MammothMimeTypes {

  private MammothMimeTypes() {}

  public static final String MIME_TYPE_JSON_GZ = "application/v.b12n.json+gz";
  public static final String MIME_TYPE_JSON = "application/v.b12n.json";
}
