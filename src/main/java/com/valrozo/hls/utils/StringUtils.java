/*
 * Checks whether a string is an 11-digit mainland mobile number; null gives false.
 */
package com.valrozo.hls.utils;

import java.util.regex.Pattern;

/**
 * 字符串校验
 */
public class StringUtils {
    /**
     * 大陆手机号：11位，1开头，第二位3-9
     */
    private static final Pattern STANDARD_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Example: "13812345678" matches, but "12812345678" fails because its second digit is 2.
     */
    public static boolean isStandardPhone(String phone) {
        return phone != null && STANDARD_PHONE.matcher(phone).matches();
    }
}
