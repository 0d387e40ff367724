/*
 * Renders a Weex page in the fragment's container, following the same flow as WeexFragment but
 * without registering the "event" module or forwarding resume, pause and stop. The page name from
 * the arguments picks a downloaded bundle file, or else the remote weex URL with that name. The
 * rendered view arrives in onViewCreated and is added to the layout. Destroy and activity results
 * are forwarded to the instance once it has been created.
 */
package com.valrozo.hls.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valrozo.hls.R;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.PermissionUtils;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;

import java.io.File;

import org.xutils.view.annotation.ViewInject;

public class WeexFragment1 extends BaseFragment implements IWXRenderListener {
    public static final String PAGE_URL = "page_url";
    /**
     * Null until setInterfaceView runs; onDestroy and onActivityResult check it before forwarding.
     */
    private WXSDKInstance mWxsdkInstance;
    @ViewInject(R.id.ll_container)
    LinearLayout mLinearLayout;
    private String weexTitle;
    private String weexFilePath;

    public static WeexFragment1 newInstance(String weexTitle) {
        WeexFragment1 mFragment = new WeexFragment1();

        Bundle args = new Bundle();
        args.putString(PAGE_URL, weexTitle);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        weexTitle  = args.getString(PAGE_URL);
        // Plain concatenation of the download directory and page name, also used as the remote URL
        // suffix.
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


        mWxsdkInstance = new WXSDKInstance(activity);
        mWxsdkInstance.registerRenderListener(this);

        // Returns before rendering when storage permission is missing, leaving a created but empty
        // instance.
        if (!PermissionUtils.isSDcardPermission(activity)) return;


        File file = new File(weexFilePath);
        // A local file takes priority over the network; both paths render asynchronously under the
        // same page name.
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

        // Appends the instance's root view to the container.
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
    public void onDestroy() {
        super.onDestroy();
        // Skipped when setInterfaceView never created an instance.
        if (mWxsdkInstance != null) {
            mWxsdkInstance.onActivityDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mWxsdkInstance!=null){
            mWxsdkInstance.onActivityResult(requestCode, resultCode, data);
        }
    }
}
