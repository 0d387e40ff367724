/*
 * Lists the five share platforms used as PlatformConfig map keys.
 */
package com.obsadex.frame.socailsdk.config;

public enum PlatformIssue {

    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE,
    SINA_WB

}
