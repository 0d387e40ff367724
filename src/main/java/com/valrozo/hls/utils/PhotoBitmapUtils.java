/*
 * Turns gallery or camera picks into readable file paths and writes derived images, all inside one
 * per-app photo folder. A picked uri is resolved to a file path, copied when it has no usable
 * path, then turned upright by EXIF orientation through a re-encoded JPEG copy. Files are named by
 * the current time in milliseconds, and deleteAllFile empties the folder.
 */
package com.valrozo.hls.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 头像/上传图片处理
 * Every file this class writes goes into the photo folder, getPhotoFileName(context): the app's
 * external Pictures folder (files/Pictures inside the app when there is no external storage).
 */
public class PhotoBitmapUtils {

    /**
     * 图片保存目录
     */
    public static String getPhotoFileName(Context context) {
        // Returns null when external storage is not available, which triggers the internal
        // fallback.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // The folder is not created here; each writer calls mkdirs before writing.
        return dir.getAbsolutePath();
    }

    /**
     * 获取图片真实路径
     * file:// gives its path; content:// gives the MediaStore DATA path when there is one, and
     * otherwise a copy of the content saved in the photo folder. Returns "" when nothing can be
     * read.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        // A uri with no scheme is treated like a file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Asks only for the DATA column; a provider that lacks it or throws falls through to
            // copying.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The reported path is used only if the file really exists on disk, since DATA can be
        // empty or point at an unreachable file.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return path;
        }
        return copyToPhotoFolder(context, uri);
    }

    /**
     * Copies the uri's bytes unchanged into pick_<millis>.jpg; the .jpg name is kept whatever the
     * real format is. Returns "" when the stream cannot be opened or an IOException occurs.
     */
    private static String copyToPhotoFolder(Context context, Uri uri) {
        File dir = new File(getPhotoFileName(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, "pick_" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return "";
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Both streams are closed on every exit, including the early return for a null stream.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * 按EXIF方向旋转图片
     * Returns path itself when the photo needs no rotation (or cannot be read), otherwise the path
     * of the rotated copy saved in the photo folder.
     */
    public static String amendRotatePhoto(String path, Context context) {
        // A photo tagged ORIENTATION_ROTATE_90 gives 90, so the decoded bitmap is turned 90
        // degrees clockwise and saved as a new file.
        int degree = readPictureDegree(path);
        if (degree == 0) {
            return path;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering is turned on so the pixels are smoothed rather than sampled to the nearest
        // point when the bitmap is rotated.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        String newPath = savePhotoToSD(rotated, context);
        // createBitmap can return the source itself, and recycling it then would also destroy the
        // result.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        // If saving fails, the caller still gets the unrotated original path rather than null.
        return TextUtils.isEmpty(newPath) ? path : newPath;
    }

    /**
     * 读取图片的旋转角度
     */
    private static int readPictureDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Flip and transpose orientations fall to default and count as 0, so such photos are
            // left untouched.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 保存图片到图片目录（JPEG），返回文件路径；失败时为null
     */
    public static String savePhotoToSD(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(getPhotoFileName(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90; the boolean result of compress is not checked, so a failed
            // encode can still return a path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 删除图片目录下的所有文件
     */
    public static void deleteAllFile(Context context) {
        File dir = new File(getPhotoFileName(context));
        // listFiles gives null when the folder does not exist, so the loop is skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only plain files directly in the folder are deleted; subfolders and their contents
            // stay.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Logs a failing close instead of throwing, so cleanup in a finally block cannot hide the
     * method's own result.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
