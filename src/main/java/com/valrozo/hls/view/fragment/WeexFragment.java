/*
 * Renders a Weex page inside the fragment's container. The page name from the arguments picks a
 * bundle file under the download directory; when that file is absent, the same name is fetched
 * from a remote weex URL instead. setInterfaceView registers the "event" module, creates the SDK
 * instance and starts rendering. The rendered root view arrives in onViewCreated and is added to
 * the layout. Resume, pause, stop, destroy and activity results are forwarded to the instance once
 * it exists.
 */
package com.valrozo.hls.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.GoodsShareModel;
import com.valrozo.hls.mvp.model.ImageDownLoadModel;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.PermissionUtils;
import com.valrozo.hls.weex.module.WeexModule;
import com.valrozo.hls.widget.share.SharePeoplewindowManager;
import com.valrozo.hls.widget.share.SharePopuwindowManager;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class WeexFragment extends BaseFragment implements IWXRenderListener, OnDataChangeObserver {
    public static final String PAGE_URL = "page_url";
    @ViewInject(R.id.ll_container)
    public LinearLayout mLinearLayout;

    /**
     * Static, so one callback is shared by every instance of this fragment.
     */
    public static JSCallback function;
    /**
     * Created anew on each setInterfaceView run and null before the first, which is why every
     * lifecycle forward checks it.
     */
    public WXSDKInstance mWxsdkInstance;
    private String weexTitle;
    private String weexFilePath;

    public static WeexFragment newInstance(String weexTitle) {
        WeexFragment mFragment = new WeexFragment();

        Bundle args = new Bundle();
        args.putString(PAGE_URL, weexTitle);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       Bundle args = getArguments();
         // The same name is used both as the local file name and as the remote URL suffix.
         weexTitle  = args.getString(PAGE_URL);
        // Plain concatenation, e.g. a directory "/dir/" and name "list.js" give "/dir/list.js".
        weexFilePath = DownLoadFileUtils.WEEXFILE_SDCARD_MADER + weexTitle;
    }

    @Override
    public int setLayout() {
        return R.layout.weex_public_fragment_layout;
    }

    @Override
    public void onBaseCreateView(View view, Bundle bundle) {

    }

    @Override
    public void setGenericNodataOrNonetwork() {

    }

    @Override
    public void setInterfaceView() {
        try {
            // Registration failure is only logged; rendering still goes ahead.
            WXSDKEngine.registerModule("event", WeexModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
        mWxsdkInstance = new WXSDKInstance(activity);
        mWxsdkInstance.registerRenderListener(this);
        // Without storage permission the method returns after the instance is created, so nothing
        // renders but lifecycle forwarding still reaches the instance.
        if (!PermissionUtils.isSDcardPermission(activity)) return;


        // A downloaded bundle is preferred; otherwise the page is requested from the remote weex
        // path. Both use the same page name and async append rendering.
        File file = new File(weexFilePath);
        if (file.exists()){//判断文件是否存在
            //打开本地文件
            mWxsdkInstance.render(
                    "WeexListApp",
                    WXFileUtils.loadFileOrAsset(weexFilePath, activity),
                    null,
                    null,
                    WXRenderStrategy.APPEND_ASYNC
            );
        }else{
            //打开网络请求
            mWxsdkInstance.renderByUrl(
                    "WeexListApp",
                    "https://distribute.weex.example/weex/"+weexTitle,
                    null,
                    null,
                    WXRenderStrategy.APPEND_ASYNC
            );
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Each root view the instance creates is appended to the container.
        mLinearLayout.addView(view);
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume only after setInterfaceView has created the instance; pause, stop and
        // destroy below follow the same rule.
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityDestroy();
        }
    }

    @Override
    public void onDataChanged(IssueKey issueKey, Object value) {
    }
    private void openWechatPopuwindow(String data) {
        // Without storage permission nothing is shown. A missing or JSON-null "content" becomes an
        // empty string, while a missing "imgs" array throws and is logged.
        if (!PermissionUtils.isSDcardPermission(activity)) return;
        try {
            JSONObject jsonObject = new JSONObject(data);

            JSONArray urls = jsonObject.getJSONArray("imgs");
            ImageDownLoadModel imageDownLoadModel = new ImageDownLoadModel();
            if (jsonObject.isNull("content")) {
                imageDownLoadModel.setContent("");
            } else {
                imageDownLoadModel.setContent(jsonObject.getString("content"));
            }
            SharePeoplewindowManager sharePeoplewindowManager = new SharePeoplewindowManager(activity);
            sharePeoplewindowManager.showSharePopUp(getView(),imageDownLoadModel.getContent(),urls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void goodsSharePopuwindow(String data) {
        // Gson maps the whole JSON payload onto GoodsShareModel, and the goods share popup is
        // anchored on this fragment's root view.
        Gson gson = new Gson();
        GoodsShareModel goodsShareModel = gson.fromJson(data, GoodsShareModel.class);
        SharePopuwindowManager popuwindowManager=new SharePopuwindowManager(activity);
        popuwindowManager.showSharePopUp(getView(),goodsShareModel);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results reach the Weex instance only once it exists.
        if(mWxsdkInstance!=null){
            mWxsdkInstance.onActivityResult(requestCode, resultCode, data);
        }
    }
}
