/*
 * Copies bundled assets onto device storage and saves an asset image as a PNG. copyAssets walks an
 * asset folder recursively: names containing a dot are streamed out as files, and other names are
 * descended into as subfolders. getFileFromAsset decodes one asset into a Bitmap and passes it to
 * saveInSdCard, which writes it under DownLoadFileUtils.SDCARD_MADER.
 */
package com.valrozo.hls.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Description: 复制资源到SD等方法
 */

public class CopyAssetsForSDcardUtils {
    /**
     * 将assets里面的文件复制到手机存储空间  sd卡
     *
     * @param context
     * @param oldPath
     * @param newPath
     */
    public static void copyAssets(Context context, String oldPath, String newPath) {
        // Only the last path segment is created here, and the result is ignored; the mkdirs call
        // below creates any missing parents.
        isFoldersExist(newPath);
        String[] fileNames;
        try {
            // An empty oldPath lists the asset root. If listing fails, nothing is copied and the
            // method returns without reporting it.
            fileNames = context.getResources().getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
        } catch (IOException e) {
            return;
        }
        File file = new File(newPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        for (int i = 0; i < fileNames.length; i++) {
            try {
                String path = fileNames[i];
                // Any name containing a dot is copied as a file, and every other name is recursed
                // into as a folder; for example, "img/logo.png" is copied while "img/icons" is
                // descended into.
                boolean isPicture = path.contains(".");
                if (isPicture) {
                    File targetFile = new File(file, path);
                    // Existing targets are deleted first, so each run overwrites earlier copies.
                    if (targetFile.exists()) targetFile.delete();
                    InputStream is;
                    // An empty oldPath means the asset root, where names are opened without a
                    // folder prefix.
                    if (oldPath.length() != 0) {
                        is = context.getAssets().open(oldPath + "/" + fileNames[i]);
                    } else {
                        is = context.getAssets().open(fileNames[i]);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // Copies in 1 KB chunks until read reports the end of the stream.
                    while ((byteCount = is.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, byteCount);
                    }
                    is.close();
                    fileOutputStream.close();
                } else {//如果是子文件夹
                    if (oldPath.length() == 0) {
                        // newPath must end with a slash because the child name is appended
                        // directly; for example, "/x/" plus "img" gives "/x/img/".
                        copyAssets(context, path, newPath + path + "/");
                    } else {
                        copyAssets(context, oldPath + "/" + path, newPath + path + "/");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }





    /**
     * Returns true only when the folder was missing and mkdir created it; an existing folder gives
     * false.
     */
    private static boolean isFoldersExist(String folder) {
        File file = new File(folder);
        if (!file.exists()) {
            return file.mkdir();
        }
        return false;
    }

    /**
     * 得到Assets文件夹下的文件
     * @param context
     * @param fileName
     */
    public static void getFileFromAsset(Context context, String fileName){
        try (InputStream is = context.getResources().getAssets().open(fileName)) {
            Bitmap mBitmap = BitmapFactory.decodeStream(is);
            saveInSdCard(context,fileName, mBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存到sd卡上
     * @param context
     * @param filename
     * @param bitmap
     * @throws IOException
     */
    private static void saveInSdCard(Context context,String filename, Bitmap bitmap) throws IOException {
        // Without mounted external storage, shows a toast and writes nothing.
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, "请插入sd卡", Toast.LENGTH_LONG).show();
            return;
        }
        String path = DownLoadFileUtils.SDCARD_MADER;
        File filePic;
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdir();//不存在文件创建该目录
        }
        filePic = new File(path, filename);
        try {
            FileOutputStream out = new FileOutputStream(filePic);
            // PNG is lossless, so the quality value 70 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
