/*
 * Builds the intent that opens the system image-crop screen for a square 500 by 500 crop of the
 * given image. The result comes back in one of two ways, chosen by API level, and the caller must
 * read it the same way.
 */
package com.valrozo.hls.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 系统裁剪
 * From API 24 the crop screen writes its result to the file at getPath(); below 24 it returns
 * the cropped Bitmap as the "data" extra.
 */
public class CropUtils {
    /**
     * 裁剪输出的宽高
     */
    private static final int OUTPUT_SIZE = 500;

    /**
     * 裁剪结果文件
     */
    public static String getPath() {
        // One fixed file under the external storage root, so each crop overwrites the last; the
        // caller reads the API 24+ result from here.
        return Environment.getExternalStorageDirectory() + "/secooKudian/crop_image.jpg";
    }

    /**
     * 调用系统裁剪（1:1）
     */
    public static Intent invokeSystemCrop(Uri uri) {
        // An implicit action, so it resolves only if some installed app handles it; the caller
        // should be ready for no activity to be found.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Lets the crop app read the source uri, which may be a content uri this app owns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // aspectX and aspectY of 1 and 1 lock the selection to a square, and outputX and outputY
        // scale it to OUTPUT_SIZE on each side.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", OUTPUT_SIZE);
        intent.putExtra("outputY", OUTPUT_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //裁剪结果写入文件，先删除上一次的结果
            File file = new File(getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            // Needed for the crop app to write into the output uri handed to it below.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("return-data", false);
        } else {
            // Below API 24 no output file is set, so the caller must take the Bitmap from the
            // "data" extra of the result intent.
            intent.putExtra("return-data", true);
        }
        return intent;
    }
}
