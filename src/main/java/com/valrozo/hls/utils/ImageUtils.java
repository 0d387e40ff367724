/*
 * Shrinks bitmaps in dimensions and quality, writes bitmaps to JPEG files, and checks storage
 * state. compress re-encodes the image as JPEG, falling back to quality 50 when full quality
 * exceeds 1 MB. It then reads only the bounds to choose a sample factor against a 480x800 box,
 * decodes at that factor, and passes the result to compressImage. compressImage lowers JPEG
 * quality in steps of 10 until the data is at most 200 KB.
 */
package com.valrozo.hls.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 图片工具类
 */
public class ImageUtils {

    /**
     * 质量压缩方法
     *
     * @param image
     * @return
     */
    public static Bitmap compress(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);    //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

        // Size is counted in whole KB, so only data of at least 1025 KB (1,049,600 bytes) is
        // re-encoded at quality 50.
        if (baos.toByteArray().length / 1024 > 1024) {    //判断如果压缩后图片是否大于1024kb,大于则以50压缩一次

            baos.reset(); //重置baos即清空baos

            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);//这里压缩50%，把压缩后的数据存放到baos中

        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray()); //把压缩后的数据baos存放到ByteArrayInputStream中

        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了

        BitmapFactory.Options newOpts = new BitmapFactory.Options();

        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the
        // returned bitmap is null and is replaced below.
        newOpts.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

        newOpts.inJustDecodeBounds = false;

        int w = newOpts.outWidth;

        int h = newOpts.outHeight;

        float hh = 800f; //这里设置高度为800f

        float ww = 480f; //这里设置宽度为480f

        //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可

        int be = 1; //be=1表示不缩放

        // For example, 1920x1080 gives be = (int)(1920/480) = 4. A square image is never scaled,
        // because neither branch matches.
        if (w > h && w > ww) { //如果宽度大的话根据宽度固定大小缩放

            be = (int) (newOpts.outWidth / ww);

        } else if (w < h && h > hh) { //如果高度高的话根据高度固定大小缩放

            be = (int) (newOpts.outHeight / hh);

        }

        if (be <= 0) be = 1;

        // BitmapFactory rounds inSampleSize down to a power of two, so be = 3 decodes at half
        // size.
        newOpts.inSampleSize = be; //设置缩放比例

        //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了

        isBm = new ByteArrayInputStream(baos.toByteArray());

        // A fresh stream is needed because the bounds decode already consumed the previous one.
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

        bitmap = compressImage(bitmap);             //压缩好比例大小后再进行质量压缩

        return bitmap;

    }


    /**
     * 质量压缩方法
     *
     * @param image
     * @return
     */
    private static Bitmap compressImage(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，把压缩后的数据存放到baos中 （100表示不压缩）

        // The first loop pass re-encodes at quality 100 before stepping down through 90, 80 and so
        // on. The loop stops once the data is at most 200 KB, or after the pass at quality 0.
        while (baos.toByteArray().length / 1024 > 200 && options >= 0) {//循环判断如果压缩后图片是否大于200kb,大于继续压缩（最低到质量0）

            baos.reset(); //重置baos即清空baos

            image.compress(Bitmap.CompressFormat.JPEG, options, baos);

            options -= 10;//每次都减少10

        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中

        // Decoding the JPEG bytes yields a new bitmap that carries the quality loss.
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片

    }


    private static String generateFileName() {
        return UUID.randomUUID().toString();
    }

    /**
     * 保存bitmap到本地
     *
     * @param bitmap
     * @return
     */
    public static String saveBitmap(Activity activity, Bitmap bitmap) {
        File file = null;
        try {
            // Writes to a secooKudian folder directly under external storage, not under
            // SDCARD_MADER; the millisecond prefix keeps the names distinct.
            String dirName = Environment.getExternalStorageDirectory() + "/secooKudian/";
            file = new File(dirName + System.currentTimeMillis() + "temp.jpg");
            if (!file.exists()) {
                File tempf = file.getParentFile();
                tempf.mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null on failure; on success the caller gets the absolute path.
            return null;
        }
        return file.getAbsolutePath();
    }


    /**
     * 检查外部存储是否可用于保存图片到手机相册
     *
     * @param path
     */
    public  boolean saveImgToGallery(String path) {
        // Reports only whether external storage is mounted.
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return true;
    }

    private String getRealPathFromURI(Uri contentUri, Context context) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // Returns an empty string when the resolver gives no cursor; otherwise reads the data
        // column of the first row.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return "";
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String realPath = cursor.getString(column_index);
        cursor.close();
        return realPath;
    }

    private static final String IN_PATH = "/dskqxt/pic/";
    private static final String SD_PATH = "/sdcard/dskqxt/pic/";
}
