/*
 * Holds the single data binding id constant, _all, whose value is 0.
 */
package com.obsadex.frame;

public class BR {
    public static final int _all = 0;
}
