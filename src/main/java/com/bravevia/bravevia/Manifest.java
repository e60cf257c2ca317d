/*
 * Exposes the app's custom messaging permission name as a constant.
 */
package com.bravevia.bravevia;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "com.bravevia.bravevia.permission.C2D_MESSAGE";
  }
}
