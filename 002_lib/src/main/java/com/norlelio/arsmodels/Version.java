/*
 * Exposes a fixed library version string through a static getter.
 */
package com.norlelio.arsmodels;

public class Version {
  private static final String version = "2.0.5_SNAPSHOT";
  
  public static String getVersion() {
    return version;
  }
}
