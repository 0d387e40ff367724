/*
 * Loads the tab menu from the bundled JSON string in MenuJsonUtils, makes sure each tab's selected
 * and unselected icons are stored locally, and hands the menu to TabInterface once no icon
 * download is pending. It also asks the server whether a newer build exists and offers it in an
 * update dialog. It then downloads the package behind a progress bar, checks that the package
 * carries this app's package name and signing certificates, and launches the system installer.
 * setmTabInterface must be called before requestMenuMessage, because both the cached path and the
 * download callbacks call the view. mPendingIcons is the count shared between the request loop and
 * those callbacks.
 */
package com.valrozo.hls.mvp.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.obsadex.frame.net.Request;
import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsActivityManager;
import com.obsadex.frame.utils.UtilsSystemAndroid;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.config.MyRequestParams;
import com.valrozo.hls.mvp.model.TabModel;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.MenuJsonUtils;
import com.valrozo.hls.widget.dialog.UpdateDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TabPersenter extends Request {
    //    更新时所需参数----Start
    private ProgressDialog mProgressDialog;
    /**
     * 跳转到apk安装界面
     */
    public static final int INSTALL_ACTION = 1;
    //    更新时所需参数----End
    private TabInterface mTabInterface;
    /**
     * Menu from the last requestMenuMessage call; the finishing download callbacks read this field
     * when they end, so they deliver whatever it holds at that moment.
     */
    private TabModel mTabData;
    /** Icon downloads still running; the bar is redrawn when the last of them ends. */
    private int mPendingIcons;
    public void setmTabInterface(TabInterface tabInterface) {
        mTabInterface = tabInterface;
    }
    /**发送手工报文请求*/
    public void requestMenuMessage() {
        SysoutUtils.out("------------+++++++++++++++++");

        // The menu is parsed from a string bundled with the app, not from a network reply.
        mTabData = new Gson().fromJson(MenuJsonUtils.menuJson, TabModel.class);
        mTabData.generateHash();
        if (mTabData != null && mTabData.getMenus() != null) {
            //自定义手工系统报文
            downloadTabIcon(mTabData.getMenus());
        } else {
            UtilsToast.showToast("服务器返回菜单为空");
        }
    }
    /**下载Tab的图标*/
    private void downloadTabIcon(List<TabModel.MenusBean> menuData) {

        int hitCount = 0;

        // A tab with both icon files already stored under its hash keys starts no download; a tab
        // missing either file downloads both of them again.
        for (int i = 0; i < menuData.size(); i++) {
            hitCount++;
            TabModel.MenusBean menu = menuData.get(i);
            File optFile = new File(DownLoadFileUtils.IMAGE_SDCARD_TAB_ICON + menu.getOptHashKey());
            File unOptFile = new File(DownLoadFileUtils.IMAGE_SDCARD_TAB_ICON + menu.getNotOptHashKey());
            if (optFile.exists() && unOptFile.exists()) {
                continue;
            }
            menu.getId();
            String urlMenuIcon = menu.getNotOptIconAddress();
            String urlSelectMenuIcon = menu.getOptIconAddress();
            // Each call raises mPendingIcons before the request is handed to DownLoadFileUtils, so
            // the count already includes both icons of this tab.
            downLoadFile(menu.getOptHashKey(), urlSelectMenuIcon, -1, -1);
            downLoadFile(menu.getNotOptHashKey(), urlMenuIcon, i, menuData.size());
        }
        // If every tab was cached, no download raised the count and the menu is shown here;
        // otherwise the last onFinished shows it. Example: three tabs, one missing an icon, gives
        // two downloads; the loop ends with the count at 2, and the view is called in the second
        // onFinished. An empty menu list leaves hitCount at 0 and nothing is shown.
        if (hitCount != 0 && mPendingIcons == 0) {
            SysoutUtils.out("文件已经存在，显示就行");
            mTabInterface.requestMenu(mTabData);
        }

    }
    /**下载单个图标*/
    private void downLoadFile(String hashKey, String url, final int index, final int size) {
        mPendingIcons++;
        DownLoadFileUtils.downLoadFile(url, DownLoadFileUtils.IMAGE_SDCARD_TAB_ICON + hashKey, new Callback.ProgressCallback<File>() {

            @Override
            public void onSuccess(File result) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancellation alike, so a failed
                // icon still lowers the count and the menu is still shown, just without that file.
                if (--mPendingIcons == 0) {
                    SysoutUtils.out("文件已全部下载完成，显示就行");
                    mTabInterface.requestMenu(mTabData);
                }
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {

            }
        });

    }

    /***
     * 检查是否有更新
     *
     * @param activity
     */
    public void requestCheckVersion(final Activity activity) {
        // Posts the phone system code and the current app version name; the reply is read field by
        // field with JSONObject rather than through a model.
        RequestParams params = MyRequestParams.getPublicParams("http://api.example/api/distribute/app/compare_version");
        params.addBodyParameter("phoneSystems", "2");
        params.addBodyParameter("versionName", "" + UtilsSystemAndroid.getVersionName(activity));
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                SysoutUtils.out("result-----------------------" + result);
                try {
                    // A missing or null retCode counts as 0, the only code that goes on;
                    // forceUpdate and wantUpdate default to 0 the same way, and content and url to
                    // null. The dialog appears only when wantUpdate is exactly 1. A malformed body
                    // is caught and only printed, and network errors are ignored, so a failed
                    // check shows nothing.
                    int retCode = (new JSONObject(result).isNull("retCode")) ? 0 : new JSONObject(result).getInt("retCode");
                    if (retCode == 0) {
                        int forceUpdate = (new JSONObject(result).isNull("forceUpdate")) ? 0 : new JSONObject(result).getInt("forceUpdate");
                        int wantUpdate = (new JSONObject(result).isNull("wantUpdate")) ? 0 : new JSONObject(result).getInt("wantUpdate");
                        String content = (new JSONObject(result).isNull("content")) ? null : new JSONObject(result).getString("content");
                        String url = (new JSONObject(result).isNull("url")) ? null : new JSONObject(result).getString("url");
                        if (1 == wantUpdate) {
                            showDialog(activity, forceUpdate, content, url);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public boolean onCache(String result) {
                // Returning false declines any cached reply, so the result always comes from the
                // network request.
                return false;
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
        });

    }
    /**手动显示下载更新*/
    UpdateDialog.Builder builder;
    private void showDialog(final Activity activity, final int forceUpdate, String strContent, final String downloadUrl) {
        builder = new UpdateDialog.Builder(activity);
        builder.setTitle("检测到可更新版本");
        builder.setMessage(strContent);
        // A forced update (forceUpdate 1) gets no cancel button, leaving Download or Back as the
        // only ways out of the dialog.
        if (1 != forceUpdate) {
            builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //关闭窗口并关闭进程
                    dialog.dismiss();
                    if (1 == forceUpdate) {
                        activity.finish();
                        UtilsActivityManager.instance().finishActivities();
                        System.exit(0);
                    }
                }
            });
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On a forced update, Back dismisses the dialog, finishes this and every tracked
                // activity, and exits the process, so the old build cannot keep running. Returning
                // false leaves the key event unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    //监听到返回按钮点击事件
                    dialog.dismiss();
                    if (1 == forceUpdate) {
                        activity.finish();
                        UtilsActivityManager.instance().finishActivities();
                        System.exit(0);
                    }
                }
                return false;

            }
        });

        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downLoadFile(activity, downloadUrl);
            }
        });
        builder.show();

    }
    /**下载文件*/
    private void downLoadFile(Activity activity, String downloadUrl) {
        mProgressDialog = new ProgressDialog(activity);    //进度条，在下载的时候实时更新进度，提高用户友好度
        // Progress is set in kilobytes in onLoading, which matches the KB labels in this format.
        mProgressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        mProgressDialog.setTitle("下载");
        mProgressDialog.setMessage("正在下载，请稍后...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog stays until the download's onFinished or an onLoading with
        // isDownloading false dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        downLoadFileAPK(activity, downloadUrl);
    }
    /**下载*/
    private void downLoadFileAPK(final Activity activity, String strUrl) {
        DownLoadFileUtils.downLoadFile(strUrl, DownLoadFileUtils.SDCARD_MADER + "update.apk", new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // The package is installed only when isSignedAsThisApp accepts it; otherwise the
                // file is deleted and the user sees no message.
                if (isSignedAsThisApp(activity, result)) {
                    installApk(activity, result);
                } else {
                    result.delete();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                UtilsToast.showToast("下载失败");
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                mProgressDialog.dismiss();
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                SysoutUtils.out("=\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d\uff1d" + current + "=========" + total + "---" + isDownloading);
                // Byte counts become whole kilobytes: a 5,242,880-byte file gives max 5120, and
                // 1,048,576 bytes received gives progress 1024.
                mProgressDialog.setMax((int) (total / 1024));
                mProgressDialog.setProgress((int) (current / 1024));

                if (!isDownloading) {
                    mProgressDialog.dismiss();
                }
            }
        });

    }
    /**检查安装包与当前应用的包名和签名是否一致*/
    private static boolean isSignedAsThisApp(Activity activity, File file) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive is rejected if it is unreadable, has no signatures, or has another package
        // name than the running app.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so order and repeats don't matter: installed {A, B}
            // matches archive {B, A}, but archive {A} alone does not. A lookup failure for the
            // installed package also counts as a mismatch.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**安装*/
    public void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 由于没有在Activity环境下启动Activity,设置下面的标签

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(activity, "com.valrozo.hls.fileprovider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // The process is killed right after the installer starts, so a caller should expect
        // nothing after installApk to run.
        activity.startActivityForResult(intent, INSTALL_ACTION);
        // 杀死该应用进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Receives the menu once its icons are stored locally or their downloads have ended.
     */
    public interface TabInterface {
        void requestMenu(TabModel data);
    }
}
