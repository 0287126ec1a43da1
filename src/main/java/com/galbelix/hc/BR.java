/*
 * Holds data binding field ids; only _all, valued zero, is declared.
 */
package com.galbelix.hc;

public class BR {
  public static final int _all = 0;
}
