/*
 * Holds data-binding field ids; _all, value 0, stands for every bindable property.
 */
package com.valrozo.hls;

public class BR {
  public static final int _all = 0;
}
