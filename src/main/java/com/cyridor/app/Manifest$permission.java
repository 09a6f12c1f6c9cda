/*
 * Holds a single permission name as a string constant for reference.
 */
package com.cyridor.app;

public final class Manifest$permission {
  public static final String C2D_MESSAGE = "com.cyridor.unicab.app.payment.gcm.permission.C2D_MESSAGE";
}
