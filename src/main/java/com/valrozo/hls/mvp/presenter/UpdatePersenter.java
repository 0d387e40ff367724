/*
 * Fetches the launch advertisement and keeps a set of downloaded weex files current, reporting
 * each outcome through UpdateIview. requestUpdate sends the weex version held by UpdateModel and
 * caches the version the server returns. It then downloads either every listed file, when the
 * local weex folder is absent, or only the flagged ones. Downloads run strictly one after another:
 * each file's onFinished reports progress and starts the next, and the last one reports
 * onSaveSuccess. All callbacks use mIView, so the presenter must be built with a view before any
 * request.
 */
package com.valrozo.hls.mvp.presenter;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obsadex.frame.net.Request;
import com.obsadex.frame.net.RequestCallback;
import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsToast;
import com.obsadex.frame.view.widget.SceenMannage;
import com.valrozo.hls.config.MyRequestParams;
import com.valrozo.hls.mvp.model.StartAdvertisementModel;
import com.valrozo.hls.mvp.model.UpdateModel;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 更新
 */

public class UpdatePersenter extends Request {
    private UpdateIview mIView;

    public UpdatePersenter() {
    }

    public UpdatePersenter(UpdateIview iView) {
        mIView = iView;
    }


    /**
     * 检查广告
     *
     * @param activity
     */
    public void requestAD(final Activity activity) {

        RequestParams params = MyRequestParams.getPublicParams("http://api.example/api/distribute/app/startMap");
        // The screen density is sent as imageSize. A body Gson cannot parse is reported as
        // onAdReqFailure, just like a network error.
        params.addBodyParameter("imageSize", "" + SceenMannage.getDefaultScreenDensity(activity));
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    StartAdvertisementModel mode = new Gson().fromJson(result, StartAdvertisementModel.class);
                    mIView.onAdvertisementresult(mode);
                } catch (JsonSyntaxException e) {
                    mIView.onAdReqFailure();
                }


            }

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                UtilsToast.showToast("接口异常，请联系开发人员");
                mIView.onAdReqFailure();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }


        });


    }

    /**
     * 检查更新
     *
     * @param activity
     */
    public void requestUpdate(final Activity activity) {

        // Without SD card permission the check stops here and the view is told nothing.
        if (!PermissionUtils.isSDcardPermission(activity)) {
            return;
        }
        HashMap<String, String> mHashMap = new HashMap<>();
        mHashMap.put("phoneSystems", "2");
        // The server compares against the cached weex version from UpdateModel, not the app's
        // version name.
        mHashMap.put("versionName", "" + UpdateModel.getInstance().getCacheVer());
        setUserParams(mHashMap);
        get(new RequestCallback() {
            @Override
            public void onRequestSuccess(Object result) {
                UpdateModel mModel = (UpdateModel) result;
                if (mModel != null && mModel.getList() != null) {
                    // The server's version is cached before any file is downloaded; it is passed
                    // on again to onSaveSuccess once all files are saved.
                    UtilsCache.getInstance().putString("versionName", mModel.getVer());
                    downloadWeexFile(mModel.getList(), mModel.getVer());
                } else {
                    mIView.onWeexUpdateReqFailure();
                }
            }

            @Override
            public void onRequestFailure(Object result) {
                UpdateModel mModel = (UpdateModel) result;
                // The failure result is also read as an UpdateModel, for the message shown in the
                // toast.
                UtilsToast.showToast(mModel.getmMessage());
                mIView.onWeexUpdateReqFailure();
            }


        });


    }

    /**
     * 下载文件
     *
     * @param lsFile weex文件的list集合
     */
    private void downloadWeexFile(List<UpdateModel.FileData> lsFile, String version) {
        // If the weex folder is missing, every listed file is fetched; otherwise only files whose
        // isUpload equals 1. Example: five files, two flagged, folder present, gives two
        // downloads. With nothing to fetch, the view gets onSaveSuccess at once.
        boolean noDir = !new File(DownLoadFileUtils.WEEXFILE_SDCARD_MADER).exists();
        List<UpdateModel.FileData> toLoad = new ArrayList<>();
        for (UpdateModel.FileData mModel : lsFile) {
            if (noDir || 1 == mModel.getIsUpload()) {
                toLoad.add(mModel);
            }
        }
        //if表示都不需要下载
        if (toLoad.isEmpty()) {
            mIView.onSaveSuccess(version);
        } else {
            downLoadFile(toLoad, 0, version);
        }


    }

    /**
     * 下载文件；one after another (xUtils refuses a download whose lock name hashes like a running
     * one, "download exists"), the next starting when the previous finishes.
     *
     * @param files 要下载的文件
     * @param index 文件的位置
     */
    private void downLoadFile(final List<UpdateModel.FileData> files, final int index, final String version) {
        // Callers pass a non-empty list and an index below its size. Each call starts one download
        // and its onFinished starts the next, so only one runs at a time.
        final int size = files.size();
        UpdateModel.FileData file = files.get(index);
        DownLoadFileUtils.downLoadFile(file.getUrl(), DownLoadFileUtils.WEEXFILE_SDCARD_MADER + file.getName(), new Callback.ProgressCallback<File>() {
            /** A file that failed ends the update as a failure: no later file, no success. */
            private boolean failed;

            @Override
            public void onSuccess(File result) {
                String file_path = result.getAbsolutePath();
                SysoutUtils.out("file_path-----" + file_path);


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                SysoutUtils.out("onError---" + ex.getMessage());
                // failed belongs to this file's callback instance, so each file starts unmarked. A
                // cancellation does not set it, and the chain goes on.
                failed = true;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                SysoutUtils.out("onCancelled---" + cex.getMessage());
            }

            @Override
            public void onFinished() {
                // A failure ends the chain with onWeexUpdateReqFailure: later files are not
                // fetched and onSaveSuccess is not sent.
                if (failed) {
                    mIView.onWeexUpdateReqFailure();
                    return;
                }
                // onSaveFile gets the number of files done so far, counted from 1. With three
                // files it receives (3,1), (3,2), (3,3), and onSaveSuccess follows the third.
                mIView.onSaveFile(size, index + 1);
                if (index + 1 == size) {

                    SysoutUtils.out("所有文件都存储成功");
                    mIView.onSaveSuccess(version);
                } else {
                    downLoadFile(files, index + 1, version);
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



    /**
     * 功  能:接口回调
     */
    public interface UpdateIview {
        void onAdvertisementresult(StartAdvertisementModel data);

        void onAdReqFailure();


        void onWeexUpdateReqFailure();


        void onSaveFile(int size, int index);

        void onSaveSuccess(String version);
    }


}
