/*
 * Stand-in for the Weex SDK's com.taobao.weex.dom.WXImageQuality: the quality a page asks for
 * when an image adapter loads an image.
 */
package com.taobao.weex.dom;

public enum WXImageQuality {
    LOW,
    NORMAL,
    HIGH,
    ORIGINAL,
    AUTO
}
