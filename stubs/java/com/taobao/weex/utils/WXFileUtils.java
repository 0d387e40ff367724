/*
 * Stand-in for the Weex SDK's com.taobao.weex.utils.WXFileUtils: reads a page bundle from a file
 * or, failing that, from the app's assets.
 */
package com.taobao.weex.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class WXFileUtils {

    /**
     * The contents of path if it is a readable file, else of the asset at path, else "".
     */
    public static String loadFileOrAsset(String path, Context context) {
        if (path == null || path.isEmpty()) return "";
        File file = new File(path);
        if (file.isFile() && file.canRead()) {
            try (InputStream in = new FileInputStream(file)) {
                return readAll(in);
            } catch (IOException e) {
                return "";
            }
        }
        if (context == null) return "";
        try (InputStream in = context.getAssets().open(path)) {
            return readAll(in);
        } catch (IOException e) {
            return "";
        }
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
