/*
 * Declares an empty public class with no fields or methods.
 */
package com.valrozo.hls;

public class DataBindingInfo {
}
