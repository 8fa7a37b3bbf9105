package com.fenvaria.mammoth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path and service name of a service, available at runtime
 */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface ServiceLocation {
  /**
   * Both read at runtime, so the values must be compile-time constants.
   */
  String path();
  String serviceName();
}
