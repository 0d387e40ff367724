/*
 * Builds the app's storage paths and starts file downloads through xUtils. The static folder
 * constants all come from getPhoneRootPath, which runs once when the class loads, so the
 * application object must already exist at that point. Both downLoadFile overloads set up a
 * resumable GET that saves to the given file path and hand the callback to x.http().
 */
package com.valrozo.hls.utils;

import android.os.Environment;

import com.valrozo.hls.SellerApplication;

import java.io.File;
import java.text.SimpleDateFormat;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Description: 下载文件类工具
 */

public class DownLoadFileUtils {
    //SD卡目录(最高目录）
    public static final String SDCARD_MADER = getPhoneRootPath() + "/secooKudian/";
    //SD卡Weex离线包目录
    public static final String WEEXFILE_SDCARD_MADER = SDCARD_MADER + "secoo_cacheFiles/";
    //SD卡底部图片缓存目录
    public static final String IMAGE_SDCARD_TAB_ICON = SDCARD_MADER + "secoo_tabIcon/";

    /**
     * 保存图片
     * 应用外可见：公共文件下/secoo_images
     */
    public String savaSDcardSecooImage() {
        // Returns the secoo_images folder at the external storage root, creating it if missing,
        // with a trailing slash so a file name can be appended.
        File sdCardFile = Environment.getExternalStorageDirectory();
        File myFile = new File(sdCardFile, "secoo_images");
        if (!myFile.exists()) {
            myFile.mkdir();//不存在文件创建该目录
        }
        return myFile.getAbsolutePath() + "/";
    }


    /**
     * Prefers the app's external cache folder when external storage is mounted or built in, and
     * falls back to the internal cache folder if that folder is null or storage is unavailable.
     */
    private static String getPhoneRootPath() {
        // 判断外存是否可用
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            return SellerApplication.getApp().getExternalCacheDir() != null ? SellerApplication.getApp()
                    .getExternalCacheDir().getPath() : SellerApplication.getApp().getCacheDir().getPath();
        }
        return SellerApplication.getApp().getCacheDir().getPath();
    }


    /**
     * Does nothing on every event; subclasses override only the events they need.
     */
    public  static class MyCallBack<ResultType> implements Callback.CommonCallback<ResultType> {

        @Override
        public void onSuccess(ResultType result) {

        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {

        }

        @Override
        public void onFinished() {

        }

    }
    public static   <T>  Callback.Cancelable downLoadFile(String Url, String savePath, Callback.CommonCallback<T> callback) {
        RequestParams params = new RequestParams(Url);
        // Auto-resume lets xUtils continue a partial download of the same file instead of starting
        // over.
        params.setAutoResume(true);
        params.setSaveFilePath(savePath);
        return x.http().get(params, callback);
    }

    /**
     * 这里的savePath文件路径指的是文件存放的全路径，包括文件名。
     */
    public static   <T>  Callback.Cancelable downLoadFile(String Url, String savePath, Callback.ProgressCallback<File> callback) {
        RequestParams params = new RequestParams(Url);
        params.setAutoResume(true);
        params.setSaveFilePath(savePath);
        // Values are in milliseconds: the request fails after 5 s without a connection or 10 s
        // without data.
        params.setConnectTimeout(5000);
        params.setReadTimeout(10000);
        return x.http().get(params, callback);
    }


    /**
     * 获取文件名
     */
    public static String geFileName(){
        long timestamp = System.currentTimeMillis()  ;
        // Second-precision local time, so two calls within the same second return the same name.
        return  new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp);
    }

    /**
     * 获取文件名(含后缀)
     * @param url
     * @return
     */
    public static String geFileName(String url){
        // Returns the text after the last slash, or the whole url when there is no slash, since
        // lastIndexOf then returns -1.
        return  url.substring(url.lastIndexOf("/")+1);
    }
}
