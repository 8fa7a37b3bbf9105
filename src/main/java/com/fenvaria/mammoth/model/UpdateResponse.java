/*
 * Update answer holding a version name and code; Lombok generates its boilerplate, and it always
 * infers HTTP status 200.
 */
package com.fenvaria.mammoth.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class UpdateResponse
  implements CanInferHttpCode
{
  private String versionName;
  private int versionCode;

  @Override
  public int inferHttpCode() {
    return 200;
  }
}
