package com.obsadex.frame.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串工具
 */
public class UtilsString {

    /**
     * 生成hash key（MD5，32位小写十六进制），可用作文件名
     * The same text always gives the same key; null is hashed as "".
     */
    public static String keyToHashKey(String key) {
        String text = key == null ? "" : key;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return String.valueOf(text.hashCode());
    }

    /**
     * 对象转字符串，null为""
     * Gson parses every JSON number as Double, so a whole number such as 3.0 comes back as "3".
     */
    public static String getStringFromObject(Object obj) {
        if (obj == null) {
            return "";
        }
        if (obj instanceof Double) {
            double value = (Double) obj;
            if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < Long.MAX_VALUE) {
                return String.valueOf((long) value);
            }
        }
        return obj.toString();
    }
}
