/*
 * Crash report carrying an app's name, version, log lines and a signature, tagged with the
 * crash-report path and service name; Lombok supplies its constructors, accessors and builder.
 */
package com.fenvaria.mammoth.model;

import com.fenvaria.mammoth.annotation.ServiceLocation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ServiceLocation(path = MammothServiceLocations.CRASH_REPORT_PATH,
                 serviceName = MammothServiceLocations.MAMMOTH_SERVICE)
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class CrashReport {
  private String appName;
  private String appVersion;
  private List<String> logs;
  private String signature;
}
