/*
 * Update request naming the app, tagged with the update path and update service name; Lombok
 * generates its constructors, accessors and builder.
 */
package com.fenvaria.mammoth.model;

import com.fenvaria.mammoth.annotation.ServiceLocation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@ServiceLocation(path = MammothServiceLocations.UPDATE_PATH, serviceName = MammothServiceLocations.UPDATE_SERVICE)
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class UpdateRequest {
  private String appName;
}
