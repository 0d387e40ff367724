package com.obsadex.frame.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * JSON工具
 */
public class UtilsJSON {

    /**
     * 判断JSON格式是否有误
     * Returns true when the text is NOT a JSON object (empty, malformed, or an array or a plain
     * value), and false for a well-formed object.
     */
    public static boolean isValidate(String json) {
        if (TextUtils.isEmpty(json)) {
            return true;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return !element.isJsonObject();
        } catch (JsonParseException e) {
            return true;
        }
    }

    /**
     * JSON转JavaBean（Gson）
     */
    public static <T> T getJavaBean(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
