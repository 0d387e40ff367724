/*
 * Saves a bitmap, or a snapshot of a layout's drawing cache, as a JPEG under the public
 * secoo_images folder. It then asks the media scanner to index the file so galleries can see it.
 * takePhotoSaved rebuilds the view's cache before handing it to saveImageToGallery, which returns
 * the file path or null.
 */
package com.valrozo.hls.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存图片到相册
 */

public class SavePictureUtils {


    public String takePhotoSaved(Context context, RelativeLayout shareView){
        // Drops any stale cache so the snapshot reflects the view's current content.
        shareView.destroyDrawingCache();
        shareView.setDrawingCacheEnabled(true);
        shareView.buildDrawingCache();
        return saveNewPhoto(context,shareView);
    }

    /**
     * 保存View的绘制缓存到相册
     */
    private String saveNewPhoto(Context context,RelativeLayout shareView) {
        return saveImageToGallery(context,shareView.getDrawingCache());
    }

    /**
     * 保存图片到本地，并通知系统扫描该文件
     *
     * @param bmp
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        if (bmp!=null){
            // The name is a millisecond timestamp, so two saves in the same millisecond write to
            // the same file.
            String sharephotoName = System.currentTimeMillis() + ".jpg";

            File storageDir =
                    new File(new DownLoadFileUtils().savaSDcardSecooImage(),sharephotoName);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(storageDir);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Rebuilds the same path as storageDir, both to return it as a string and to scan it.
            String  path = new DownLoadFileUtils().savaSDcardSecooImage() +sharephotoName;
            File file = new File(path);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file)));
            return path;
        }else {
            return null;
        }
    }

}
