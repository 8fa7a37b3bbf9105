/*
 * Request paths and service names, kept as compile-time constants so annotations such as
 * ServiceLocation can use them as values.
 */
package com.fenvaria.mammoth.model;

public final class MammothServiceLocations {

  private MammothServiceLocations() {}

  public  static final String CRASH_REPORT_PATH = "/crashreport";
  public  static final String UPDATE_PATH       = "/update";

  public  static final String MAMMOTH_SERVICE   = "MammothService";
  public  static final String UPDATE_SERVICE    = "UpdateService";
}
