/*
 * Lets a response object report the HTTP status code that fits it.
 */
package com.fenvaria.mammoth.model;

public interface CanInferHttpCode {
  int inferHttpCode();
}
