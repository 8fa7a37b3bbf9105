/*
 * Ties each app theme to the Android style resource that getResid returns.
 */
package com.fenvaria.unblock;

public enum UnblockTheme {
  LIGHT(R.style.LightTheme),
  DARK(R.style.DarkTheme),
  /**
   * The lone semicolon ends the constant list so fields can follow; new themes go above it.
   */
  ;

  //-- Fields -------------------------------------------------------------------------------------------------------------------------------------------------------

  private final int resid;

  //-- Properties ---------------------------------------------------------------------------------------------------------------------------------------------------

  public int getResid() {
    return resid;
  }

  //-- Constructors -------------------------------------------------------------------------------------------------------------------------------------------------

  private UnblockTheme(final int resid) {
    this.resid = resid;
  }

}
