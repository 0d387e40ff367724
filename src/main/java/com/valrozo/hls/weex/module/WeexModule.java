/*
 * Exposes native Android features to Weex pages. Script code calls the JSMethod entry points to
 * open native, web or Weex screens, to share to WeChat, to pick a location, contact or photo, and
 * to read cached page parameters or login data. Some flows cannot answer at once, so they store
 * the page's JSCallback in a static field, start an activity for a result, and answer from
 * onActivityResult. Because those fields are static, every module instance shares them, and the
 * latest caller of a flow gets the answer. The photo upload runs through uploadImage, openPickPic,
 * the PIC_SELECT result, cropPic, the PHOTO_REQUEST_CUT result and then uploadIconPhoto. Most
 * methods cast the instance context to Activity, TabActivity or WeexActivity, so they expect the
 * page to live in one of those hosts.
 */
package com.valrozo.hls.weex.module;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsLocation;
import com.obsadex.frame.utils.UtilsNet;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.SellerApplication;
import com.valrozo.hls.config.MyRequestParams;
import com.valrozo.hls.contact.ContactsActivity;
import com.valrozo.hls.location.views.MainActivity;
import com.valrozo.hls.mvp.model.GoodsShareModel;
import com.valrozo.hls.mvp.model.ImageDownLoadModel;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.utils.CropUtils;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.LogUtils;
import com.valrozo.hls.utils.PermissionUtils;
import com.valrozo.hls.utils.PermissionsUtil;
import com.valrozo.hls.utils.PhotoBitmapUtils;
import com.valrozo.hls.view.activity.ImageScaleActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.UserCenterSettingActivity;
import com.valrozo.hls.view.activity.WeChatCaptureActivity;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.widget.dialog.AdImageDialog;
import com.valrozo.hls.widget.dialog.ChangePriceDialog;
import com.valrozo.hls.widget.dialog.loadingdialog.LoadingDialogUtils;
import com.valrozo.hls.widget.share.InviPeoplePopuwindowManager;
import com.valrozo.hls.widget.share.InvipeoplePopupicturewindowManager;
import com.valrozo.hls.widget.share.SharePeopleWindow;
import com.valrozo.hls.widget.share.SharePeoplewindowManager;
import com.valrozo.hls.widget.share.SharePopupicturewindowManager;
import com.valrozo.hls.widget.share.SharePopuwindowManager;
import com.valrozo.hls.widget.share.WeiXinDataManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WeexModule extends WXModule {
    /**
     * Set by refresh and invoked by closePage with an empty map when isRefresh is 1. It uses
     * invokeAndKeepAlive, so the same page can be refreshed again after later closes.
     */
    public static JSCallback function;
    /**
     * Only wechatAuth assigns this field. No method in this class invokes it; the methods with a
     * parameter called callback use that parameter, not this field.
     */
    public static JSCallback callback;//这个为方法对外提供的回调，做为方法参数传入会用到
    /**
     * Only network() assigns this field, and no method in this class invokes it.
     */
    public static JSCallback netCallback;//网络状态监测的回调
    /**
     * Assigned by requestPayment before the payment starts; this class never invokes it.
     */
    public static JSCallback payCallback;//支付的回调
    /**
     * Answered in onActivityResult under request code 10000, the code openMap and
     * onRequestPermissionsResult use to start the location picker.
     */
    public static JSCallback locationCallback;//选取地址的回调
    /**
     * Answered in onActivityResult under request code 10001, the code used to start the contact
     * picker.
     */
    public static JSCallback contactCallback;//联系人信息的回调
    /**
     * Invoked from both the success and the error handler of uploadIconPhoto, so the page gets
     * exactly one map per finished upload request.
     */
    public static JSCallback uploadImageCallBack;//上传图片的回调
    /**
     * Request code for the gallery picker. It must stay different from 10000, 10001 and
     * PHOTO_REQUEST_CUT, because onActivityResult tells the flows apart only by this code.
     */
    private final static int PIC_SELECT = 3;    //从相册中选取图片
    /**
     * Request code that cropPic passes to the system crop screen; onActivityResult handles it as
     * the last step before upload.
     */
    private final static int PHOTO_REQUEST_CUT = 4;    //裁剪
    /**
     * Written in the PIC_SELECT branch after the rotation fix. cropPic then reads it, so it must
     * be set before a crop starts.
     */
    private File picFile;   //选中的图片文件
    private File tempFile;  //剪裁过的图片文件

    //weex方法的源数据还是需要传入的
    @JSMethod
    public void getPageParams(JSCallback callback) {
        // Every top-level key of the cached JSON is copied as it stands, so nested objects and
        // arrays reach the page as JSONObject or JSONArray values.
        Map<String, Object> map = new HashMap<>();
        JSONObject jsonObject = null;
        try {
            // Reads the text that the last setPageParams call stored. If that text is not
            // parseable JSON, the constructor throws, the catch below swallows the error, and the
            // page still gets an empty map.
            jsonObject = new JSONObject(UtilsCache.getInstance().getString("pageParams"));
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                map.put(key, jsonObject.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.invoke(map);


    }

    @JSMethod(uiThread = true)
    public void setPageParams(String params) {
        // The text is cached without checks and overwrites the previous value. The cache is a
        // shared singleton, so the next getPageParams call from any page reads it; this is how one
        // page passes data to the page it opens.
        UtilsCache.getInstance().putString("pageParams", params);
    }

    @JSMethod(uiThread = true)
    public void openPage(String params) {
        JSONObject jsonObject = null;
        // Missing fields fall back to pageType 0, a native page, and an empty path, which opens
        // nothing.
        int pageType = 0;
        String path = "";
        try {
            jsonObject = new JSONObject(params);
            pageType = jsonObject.isNull("pageType") ? 0 : jsonObject.getInt("pageType");
            path = jsonObject.isNull("path") ? "" : jsonObject.getString("path");
            // For native pages only the path "setting" is mapped to a screen; any other path is
            // silently ignored.
            if (pageType == 0) {//原生
                if ("setting".equals(path)) {
                    UserCenterSettingActivity.startAct(mWXSDKInstance.getContext());
                }
            } else {//weex或h5
                // pageType 1 opens a web view with the path as given. Any other nonzero value
                // opens Weex, and jsonRequest then puts the local Weex folder in front of the
                // path. For example {"pageType":2,"path":"a.js"} becomes path
                // WEEXFILE_SDCARD_MADER + "a.js", with originPath "a.js".
                if (1 == pageType) {//h5
                    WebViewActivity.startAct(mWXSDKInstance.getContext(), jsonRequest(params, false));
                } else {//weex
                    WeexActivity.startAct(mWXSDKInstance.getContext(), jsonRequest(params, true));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void insertPage(String params) {
        JSONObject jsonObject = null;

        int pageType = 0;
        String path = "";
        try {
            jsonObject = new JSONObject(params);
            pageType = jsonObject.isNull("pageType") ? 0 : jsonObject.getInt("pageType");
            path = jsonObject.isNull("path") ? "" : jsonObject.getString("path");
            if (pageType == 0) {//原生
                if ("setting".equals(path)) {
                    UserCenterSettingActivity.startAct(mWXSDKInstance.getContext());
                }
            } else {//weex或h5
                if (1 == pageType) {//h5
                    WebViewActivity.startAct(mWXSDKInstance.getContext(), jsonRequest(params, false));
                } else {//weex
                    // Only the activity class name and the untouched JSON are registered. The
                    // application decides when that page opens.
                    SellerApplication.getApp().addRemainOpenActivity("com.valrozo.hls.view.activity.WeexActivity", params);
                }
            }
            ((WeexActivity) mWXSDKInstance.getContext()).finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * weex关闭接口
     *
     * @param params
     */
    @JSMethod(uiThread = true)
    public void closePage(String params) {

        // A null or empty argument means close this page only. RESULT_OK tells any activity that
        // started this one for a result that it ended normally.
        if (TextUtils.isEmpty(params)) {
            if (mWXSDKInstance.getContext() != null && mWXSDKInstance.getContext() instanceof Activity) {
                Activity act = (Activity) mWXSDKInstance.getContext();
                act.setResult(Activity.RESULT_OK);
                act.finish();
            }

        } else {
            JSONObject jsonObject = null;
            int number = 0;
            int isRefresh = 0;
            try {
                jsonObject = new JSONObject(params);
                // Missing fields count as 0, so {} closes just the current WeexActivity and
                // refreshes nothing.
                number = jsonObject.isNull("number") ? 0 : jsonObject.getInt("number");
                isRefresh = jsonObject.isNull("isRefresh") ? 0 : jsonObject.getInt("isRefresh");
                Map<String, Integer> map = new HashMap<>();
                map.put("number", number);
                map.put("isRefresh", isRefresh);
                int tempNumber = map.get("number");
                // -1 does not close anything here; it broadcasts WEEX_CLOSEPAGE for listeners. A
                // positive number pops that many activities from the application's stack, so
                // {"number":2} closes two screens. Zero or any other negative value finishes only
                // this WeexActivity.
                if (-1 == tempNumber) {
                    DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_CLOSEPAGE);
                } else {
                    if (tempNumber > 0) {
                        for (int i = 0; i < tempNumber; i++) {
                            SellerApplication.getApp().popAcitivity();
                        }
                    } else {
                        ((WeexActivity) mWXSDKInstance.getContext()).finish();
                    }
                }
                int tempIsRefresh = map.get("isRefresh");
                // The refresh check runs after whichever close branch was taken. The page that
                // last called refresh, which is usually one still on the stack, is then told to
                // reload.
                if (1 == tempIsRefresh) {
                    // function stays null until some page calls refresh, and then the refresh
                    // request is skipped.
                    if (function != null) {
                        function.invokeAndKeepAlive(new HashMap<>());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod
    public void refresh(JSCallback callback) {
        // Each call replaces the stored callback, so only the most recent caller is refreshed by
        // closePage.
        WeexModule.function = callback;
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // A tab host also keeps its own reference, so it can reach the current tab's callback
        // without going through this static field.
        if (activity instanceof TabActivity) {
            TabActivity tabActivity = (TabActivity) activity;
            tabActivity.curCallback = callback;
        }

    }

    @JSMethod
    public void downImages(String params) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(params);
            // A missing "images" key throws JSONException, which is caught below, so nothing
            // downloads. URLs before a bad element have already started.
            JSONArray jsonArray = jsonObject.getJSONArray("images");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each URL goes through downloadPicture, which saves it under a name of its own.
                // Every successful download also tries to open WeChat.
                downloadPicture((String) jsonArray.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @JSMethod(uiThread = true)
    public void setPageTitle(String pageTitle) {
        // The cast requires a WeexActivity host. An empty or null title keeps the current title
        // text.
        WeexActivity mActivity = (WeexActivity) mWXSDKInstance.getContext();

        if (!TextUtils.isEmpty(pageTitle)) {
            mActivity.navigationBar_title.setText(pageTitle);
        }
    }

    @JSMethod
    public void wechatAuth(JSCallback callback) {
        // The callback is stored before authorization starts, because the authorization reply
        // arrives later and outside this call.
        WeexModule.callback = callback;
        WeiXinDataManager dataManager = new WeiXinDataManager();
        // The second argument is the tag that marks this request as an authorized login, not a
        // share.
        dataManager.wechatAuthorLogin(mWXSDKInstance.getContext(), "wechat_author");//微信授权登录专用的标识
    }

    //其他相关接口


    //------------------------------------------------------------------------------------------
    @JSMethod(uiThread = true)
    public void productShare(String params) {
        // Works only in a TabActivity or WeexActivity host; in any other host the call does
        // nothing.
        goodsSharePopuwindow(params);
    }

    //分享
    @JSMethod(uiThread = true)
    public void share(String params) {
        try {
            // Malformed JSON ends up here and is only logged; the page gets no feedback.
            invitationPeoplePopuwindow(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //分享文字图片
    @JSMethod(uiThread = true)
    public void textImageShare(String params) {
        try {
            // The empty check is textual, so only an exactly empty string or the literal "{}"
            // triggers the toast; "{ }" with a space goes on to showTextImageShare.
            if (TextUtils.isEmpty(params) || params.equals("{}"))
                UtilsToast.showToast("商品信息为空");
            else
                showTextImageShare(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //微信分享
    @JSMethod(uiThread = true)
    public void wechatShare(String params) {
        try {
            // The friend share is chosen inside showWechatShare and may be a mini program card or
            // a link.
            showWechatShare(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //微信朋友圈分享
    @JSMethod(uiThread = true)
    public void wechatTimeLineShare(String params) {
        try {
            // Depending on the fields, the timeline share may send a link, send two links, or
            // download an image first.
            showWechatTimeLineShare(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //通知状态栏颜色变化
    @JSMethod(uiThread = true)
    public void setStatusBarColor(int color) {
        // The module only broadcasts the color under WEEX_STATUS_BAR_CHANGE; whoever listens for
        // that key changes the bar.
        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_STATUS_BAR_CHANGE, color);
    }

    //打开扫码页面
    @JSMethod(uiThread = true)
    public void openScan(String message) {
        // The message argument is not read; the scan screen always opens the same way.
        Intent it = new Intent(mWXSDKInstance.getContext(), WeChatCaptureActivity.class);
        mWXSDKInstance.getContext().startActivity(it);
    }

    //获取用户登录信息
    @JSMethod
    public void getUserInfo(JSCallback callback) {
        Map<String, Object> map = new HashMap<>();
        LoginInitModel mLoginInitModel = LoginInitModel.getInstance();
        // A non-empty login map is sent as is, with whatever keys it holds. Only when it is null
        // or empty are the eight fields below assembled from the model's getters.
        map = mLoginInitModel.getLoginMap();
        if (map == null || map.size() == 0) {
            map = new HashMap<>();
            map.put("appId", mLoginInitModel.getAppId());
            map.put("clientId", mLoginInitModel.getClientId());
            map.put("id", mLoginInitModel.getId());
            map.put("name", mLoginInitModel.getName());
            map.put("logo", mLoginInitModel.getLogo());
            map.put("phone", mLoginInitModel.getPhone());
            map.put("status", mLoginInitModel.getStatus());
            map.put("userLevel", mLoginInitModel.getUserLevel());
        }
        callback.invoke(map);
    }

    //保存图片
    @JSMethod(uiThread = true)
    public void downPicture(String params) {
        // The false flag selects the popup that lets the user save the images, not the direct
        // system share.
        openWechatPopuwindow(params, false);
    }

    //系统分享图片
    @JSMethod(uiThread = true)
    public void systemSharePicture(String params) {
        // The true flag skips the popup; SharePeopleWindow downloads the images and shares them
        // straight away.
        openWechatPopuwindow(params, true);
    }

    //修改价格弹框（单按钮弹框）
    @JSMethod
    public void modifyPrice(String params, JSCallback jsCallback) {
        try {
            // Malformed JSON is only logged, the dialog never appears, and jsCallback is never
            // invoked.
            showChangePriceDialog(params, jsCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //页面之间传递参数
    @JSMethod
    public void sendGlobalEvent(String message, JSCallback callback) {
        try {
            // A message without "params" or "eventName" throws JSONException, which is caught
            // below, and no event is fired.
            JSONObject jsonObject = new JSONObject(message);
            JSONObject paramsO = jsonObject.getJSONObject("params");
            Map<String, Object> paramsMap = new HashMap<>();
            Iterator<String> iterator = paramsO.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString turns every value into text, so {"count":3} reaches listeners as
                // {"count":"3"}, and nested objects arrive as their JSON text.
                paramsMap.put(key, paramsO.getString(key));
            }
            // Every Weex instance the render manager currently holds receives the event, including
            // the page that sent it.
            List<WXSDKInstance> list = WXSDKManager.getInstance().getWXRenderManager().getAllInstances();
            for (WXSDKInstance wxsdkInstance : list) {
                wxsdkInstance.fireGlobalEventCallback(jsonObject.getString("eventName"), paramsMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //查看大图
    @JSMethod
    public void viewImages(String params) {
        JSONObject jsonObject = null;
        int index = 0;
        try {
            jsonObject = new JSONObject(params);
            JSONArray jsonArray = jsonObject.getJSONArray("images");
            // The index is passed on without a range check; ImageScaleActivity must cope with
            // values outside the list.
            index = jsonObject.isNull("index") ? 0 : jsonObject.getInt("index");
            // An empty "images" array opens nothing, and the page gets no notice.
            if (jsonArray.length() > 0) {
                List<String> images = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    images.add((String) jsonArray.get(i));
                }
                if (images.size() > 0) {
                    Activity mActivity = (Activity) mWXSDKInstance.getContext();
                    Intent it = new Intent(mActivity, ImageScaleActivity.class);
                    // The cast works because the list was created as an ArrayList just above; the
                    // extra needs that concrete type.
                    it.putStringArrayListExtra("images", (ArrayList<String>) images);
                    it.putExtra("index", index);
                    mActivity.startActivity(it);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //拿到网络类型
    @JSMethod
    public void getNetType(JSCallback jsCallback) {
        // Answers at once on the calling thread with whatever UtilsNet reports.
        jsCallback.invoke(UtilsNet.getNetworkType());
    }

    //网络状态监测
    @JSMethod
    public void network(JSCallback jsCallback) {
        // Only stores the callback. No method in this class invokes it.
        WeexModule.netCallback = jsCallback;
    }

    //地理位置
    @JSMethod
    public void getLocation(JSCallback jsCallback) {
        Map<String, String> result = new HashMap<>();
        // The coordinates are read at call time and returned at once; this path asks for no
        // permissions.
        result = UtilsLocation.getInstance().getLngAndLat((Activity) mWXSDKInstance.getContext());
        jsCallback.invoke(result);//直接回调
    }

    //拨打电话
    @JSMethod
    public void phone(String phoneNum, JSCallback result) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed. An empty number does nothing.
        if (!TextUtils.isEmpty(phoneNum)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNum));
            mWXSDKInstance.getContext().startActivity(intent);
        }
    }

    //微信支付
    @JSMethod
    public void requestPayment(String message, JSCallback jsCallback) {
        WeexModule.payCallback = jsCallback;
        // Gson is given the raw HashMap class, so each value keeps its JSON type even though the
        // map is declared with String values. A numeric field such as 1500 arrives as the Double
        // 1500.0.
        Map<String, String> map = new Gson().fromJson(message, new HashMap<String, String>().getClass());
        WeiXinDataManager.getInstance().payWithWXPayAndParams(map, (Activity) mWXSDKInstance.getContext());
    }

    //拿地址
    @JSMethod
    public void openMap(JSCallback jsCallback) {
        // The callback is stored first, because the answer comes later from onActivityResult under
        // request code 10000.
        WeexModule.locationCallback = jsCallback;
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both location permissions are requested together. If the user denies, the
        // PermissionsUtil callback does nothing, so the page only hears back through
        // onRequestPermissionsResult's settings prompt, or not at all.
        PermissionsUtil.checkAndRequestPermissions((Activity) mWXSDKInstance.getContext(), permissions, new PermissionsUtil.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted() {
                Activity mActivity = (Activity) mWXSDKInstance.getContext();
                Intent it = new Intent(mActivity, MainActivity.class);
                // 10000 must match the case in onActivityResult that reads the address,
                // coordinates and region extras.
                mActivity.startActivityForResult(it, 10000);
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
            }
        });

    }

    //联系人
    @JSMethod
    public void openContact(JSCallback jsCallback) {
        // Same pattern as openMap: store the callback, ask for READ_CONTACTS, and answer from
        // onActivityResult under 10001.
        WeexModule.contactCallback = jsCallback;
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        PermissionsUtil.checkAndRequestPermissions((Activity) mWXSDKInstance.getContext(), permissions, new PermissionsUtil.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted() {
                Activity mActivity = (Activity) mWXSDKInstance.getContext();
                Intent it = new Intent(mActivity, ContactsActivity.class);
                mActivity.startActivityForResult(it, 10001);
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {

            }
        });
    }

    //切换tab
    @JSMethod
    public void gotoTab(int tabId) {
        // Inside a TabActivity the tab switches in place. From any other host, a new TabActivity
        // is started and told the tab through the CACHE_TAB_INDEX extra.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if (activity instanceof TabActivity) {
            ((TabActivity) activity).selectTabbar(tabId);
        } else {
            Intent it = new Intent(activity, TabActivity.class);
            it.putExtra("CACHE_TAB_INDEX", tabId);
            activity.startActivity(it);
        }
    }

    //图片弹框
    @JSMethod
    public void showImageAlert(String message) {
        // An empty message shows a toast and returns before any parsing, so no dialog appears.
        if (TextUtils.isEmpty(message)) {
            UtilsToast.showToast("weex传参为空");
            return;
        }
        String imageUrl = "";
        String linkUrl = "";
        boolean visibleNavigateBar = true;
        boolean transparentStatusBar = false;

        // This is the same raw-map parsing as in requestPayment, so values keep their JSON types.
        // imageUrl and linkUrl must be strings. A flag counts only as a real JSON boolean, and a
        // missing flag keeps its default above.
        Map<String, Object> map = new Gson().fromJson(message, new HashMap<String, String>().getClass());

        if (map != null) {
            imageUrl = (String) map.get("imageUrl");
            linkUrl = (String) map.get("linkUrl");
            visibleNavigateBar = !Boolean.FALSE.equals(map.get("visibleNavigateBar"));
            transparentStatusBar = Boolean.TRUE.equals(map.get("transparentStatusBar"));
        }
        // The dialog takes the flags as 1 or 0. With neither flag given it gets 1 for the
        // navigation bar and 0 for the transparent status bar.
        AdImageDialog adImageDialog = new AdImageDialog(mWXSDKInstance.getContext(), imageUrl, linkUrl,
                visibleNavigateBar ? 1 : 0, transparentStatusBar ? 1 : 0);
        adImageDialog.show();
    }

    //是否tab页面
    @JSMethod
    public void isTab(JSCallback jsCallback) {
        // With a null callback there is no one to answer, so nothing is computed.
        if (null != jsCallback) {
            Boolean isTab = false;
            if (mWXSDKInstance.getContext() instanceof TabActivity) {
                isTab = true;
            } else {
                isTab = false;
            }
            Map<String, Object> result = new HashMap<>();
            // The result is always a one-key map: {"isTab":true} only when the host is a
            // TabActivity.
            result.put("isTab", isTab);
            jsCallback.invoke(result);
        }
    }

    //上传图片
    @JSMethod
    public void uploadImage(JSCallback jsCallback) {
        // The callback is stored before the picker opens. It is not invoked until the whole pick,
        // crop and upload chain ends in uploadIconPhoto.
        WeexModule.uploadImageCallBack = jsCallback;
        openPickPic();
    }
    private void openPickPic() {
        // The returned File is not used here; the call only makes sure the photo directory exists
        // before the picker starts.
        picSDFilePath();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, PIC_SELECT);
    }

    private File picSDFilePath(){
        // Creates every missing directory along the path from PhotoBitmapUtils. A failed mkdirs is
        // not reported; the path is returned anyway.
        File pictureSDPath = new File(PhotoBitmapUtils.getPhotoFileName(mWXSDKInstance.getContext()));
        if (!pictureSDPath.exists()) {
            pictureSDPath.mkdirs();
        }
        return pictureSDPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. For the location and contact pickers, a null data Intent
        // still yields an answer: an empty map.
        switch (requestCode) {
            case 10000:
                if (locationCallback != null) {
                    Map<String, String> result = new HashMap<>();
                    if (data != null) {
                        // All seven values are read as String extras. A missing extra is stored as
                        // null in the map, so the page sees that key as null.
                        String address = data.getStringExtra("address");
                        String lat = data.getStringExtra("lat");
                        String lon = data.getStringExtra("lon");
                        String isSuccess = data.getStringExtra("isSuccess");
                        String province = data.getStringExtra("province");
                        String city = data.getStringExtra("city");
                        String district = data.getStringExtra("district");

                        result.put("address", address);
                        result.put("province", province);
                        result.put("city", city);
                        result.put("district", district);
                        result.put("lat", lat);
                        result.put("lon", lon);
                        result.put("isSuccess", isSuccess);
                    }

                    locationCallback.invoke(result);//直接回调
                }
                break;
            case 10001:
                if (contactCallback != null) {
                    Map<String, String> result = new HashMap<>();
                    if (data != null) {
                        // isSuccess, name and phone are passed through exactly as ContactsActivity
                        // put them, with no parsing.
                        String isSuccess = data.getStringExtra("isSuccess");
                        String names = data.getStringExtra("name");
                        String phones = data.getStringExtra("phone");

                        result.put("isSuccess", isSuccess);
                        result.put("name", names);
                        result.put("phone", phones);


                    }

                    contactCallback.invoke(result);//直接回调
                }
                break;
            case PIC_SELECT:
                if (data != null && data.getData() != null) {
                    Activity mActivity = (Activity) mWXSDKInstance.getContext();
                    // The content URI is resolved to a file path because the rotation fix and the
                    // crop below both work on files.
                    String filePath = PhotoBitmapUtils.getRealPathFromURI(mActivity, data.getData()); //获取图片真实路径
                    File file = new File(filePath);
                    if (!file.exists()) {
                        UtilsToast.showToast(mActivity.getResources().getString(R.string.image_file_non_exist));
                        // This return leaves the whole method, not just the switch, so the upload
                        // callback is not invoked and the page gets only the toast.
                        return;
                    }
                    // The rotation fix may return a different path. That is why existence is
                    // checked a second time on the path it returns.
                    filePath = PhotoBitmapUtils.amendRotatePhoto(filePath, mActivity);//处理图片的旋转
                    picFile = new File(filePath);
                    if (!picFile.exists()) {
                        UtilsToast.showToast(mActivity.getResources().getString(R.string.image_file_non_exist));
                        return;
                    }
                    // The 500 is passed along, but cropPic builds its request from picFile, which
                    // was set on the line above.
                    cropPic(Uri.fromFile(picFile), 500);//裁剪
                }
                break;
            case PHOTO_REQUEST_CUT:
                Bitmap bitmap = null;
                // From Android N onward, crop output is read from the file at CropUtils.getPath().
                // Older versions read the small bitmap the crop screen returns in the "data"
                // extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//从裁剪输出文件读取
                    Uri cameraUri = Uri.fromFile(new File(CropUtils.getPath()));
                    bitmap = decodeUriAsBitmap(cameraUri);//解析bitmap
                } else {
                    if (data != null) {
                        bitmap = data.getParcelableExtra("data");
                    }
                }
                if (bitmap != null) {//最后得到的bitmap
                    // The bitmap is written to storage first, because the upload sends a file. The
                    // loading dialog is dismissed in both upload callbacks.
                    String proPicPath = PhotoBitmapUtils.savePhotoToSD(bitmap, mWXSDKInstance.getContext());
                    LoadingDialogUtils.showLoading((Activity) mWXSDKInstance.getContext(), "上传中");
                    uploadIconPhoto(proPicPath);
                } else {
                    // A cancelled or failed crop lands here. The page's upload callback is not
                    // invoked, so the page gets no result.
                    UtilsToast.showToast("图片异常");
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        // Each permission in the reply is handled on its own. Only fine location and contacts have
        // cases, so a location request that also asked for coarse location launches the picker
        // once.
        super.onRequestPermissionsResult(requestCode, permissions, result);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = result[i];
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    // On grant, the same picker as in openMap starts with 10000, so the stored
                    // locationCallback is answered from onActivityResult.
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Activity mActivity = (Activity) mWXSDKInstance.getContext();
                        Intent it = new Intent(mActivity, MainActivity.class);
                        mActivity.startActivityForResult(it, 10000);
                    } else {
                        // On denial, the user is sent toward system settings with a text naming
                        // the app and the location permission.
                        PermissionsUtil.enterSetting((Activity) mWXSDKInstance.getContext(), "在设置-应用-"
                                + mWXSDKInstance.getContext().getString(R.string.app_name) + "-权限中开启位置访问权限，以正常使用App功能");
                    }
                    break;
                case Manifest.permission.READ_CONTACTS:
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Activity mActivity = (Activity) mWXSDKInstance.getContext();
                        Intent it = new Intent(mActivity, ContactsActivity.class);
                        mActivity.startActivityForResult(it, 10001);
                    } else {
                        PermissionsUtil.enterSetting((Activity) mWXSDKInstance.getContext(), "在设置-应用-"
                                + mWXSDKInstance.getContext().getString(R.string.app_name) + "-权限中开启通讯录访问权限，以正常使用App功能");
                    }
                    break;

            }
        }
    }

    //上传图片
    public void uploadIconPhoto(String url) {
        // Builds the request from the shared public parameters, then adds the cropped file as the
        // "files" part and "0" as the type.
        RequestParams params = MyRequestParams.getPublicParams("https://sourceupload.imagehost.example/img/upload");
        params.addBodyParameter("files", new File(url));
        params.addBodyParameter("type", "0");
        // xUtils posts this asynchronously. Exactly one of onSuccess or onError reports back to
        // uploadImageCallBack.
        x.http().post(params, new Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // The dialog opened in the PHOTO_REQUEST_CUT branch is closed before the reply is
                // parsed, so it also closes when parsing fails.
                LoadingDialogUtils.dismissLoading();
                try {
                    // retCode 0 means success. Any other value gives the page
                    // {"isSuccess":false,"imageUrl":""}.
                    int retCode = new JSONObject(result).getInt("retCode");
                    Map<String, Object> map = new HashMap<>();
                    if (0 == retCode) {
                        // filePath is itself a JSON array held in a string. For example
                        // "[\"/a/b.png\"]" gives isSuccess true and an imageUrl of the image host
                        // prefix followed by "/a/b.png", while "[]" gives false and an empty URL.
                        String data = new JSONObject(result).isNull("filePath") ? null : new JSONObject(result).getString("filePath");
                        JSONArray dataArray = new JSONArray(data);

                        map.put("isSuccess", dataArray.length() > 0 ? true : false);
                        map.put("imageUrl", dataArray.length() > 0 ? "http://livesource.imagehost.example" + dataArray.getString(0) : "");
                    } else {
                        map.put("isSuccess", false);
                        map.put("imageUrl", "");
                    }
                    Log.e("我要的数据捏：", map.toString());
                    uploadImageCallBack.invoke(map);
                } catch (JSONException e) {
                    // Parsing errors are sent to onError, so the page still gets the failure map
                    // and the user sees the error toast.
                    onError(e, false);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LoadingDialogUtils.dismissLoading();
                // The page gets the same failure shape as a nonzero retCode, so the script side
                // checks only isSuccess.
                Map<String, Object> map = new HashMap<>();
                map.put("isSuccess", false);
                map.put("imageUrl", "");
                uploadImageCallBack.invoke(map);
                UtilsToast.showToast("接口异常，请联系开发人员");
                ex.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }


            @Override
            public boolean onCache(String result) {
                return false;
            }
        });

    }

    public Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        // try-with-resources closes the stream on every path. decodeStream returns null for data
        // that is not an image, and an IOException also yields null; the crop branch turns either
        // into a toast.
        try (InputStream in = mWXSDKInstance.getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private void cropPic(Uri uri, int outputY) {
        Activity mActivity = (Activity) mWXSDKInstance.getContext();
        // The crop source is the picFile field, so this must run after PIC_SELECT has set it. The
        // result returns as PHOTO_REQUEST_CUT.
        Intent cropIntent = CropUtils.invokeSystemCrop(Uri.fromFile(picFile));
        mActivity.startActivityForResult(cropIntent, PHOTO_REQUEST_CUT);
    }

    /**
     * 根据图片的路径来获取图片的uri
     */
    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the gallery row whose stored file path equals this file's absolute path,
        // reading only the _ID column.
        Cursor cursor = mWXSDKInstance.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // When a row exists, the URI is the base images URI with the row id appended. The
            // cursor is closed before returning on both branches.
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // When there is no row and the file exists, a new gallery row is inserted that points
            // at the file. A file that does not exist gives null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return mWXSDKInstance.getContext().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    /**
     * Builds the parameter map that opened pages receive. Missing ints default to 0 and missing
     * strings to "", so visibleNavigateBar and transparentStatusBar both default to 0 here.
     */
    public static Map<String, Object> jsonRequest(String params, boolean isNative) throws JSONException {
        JSONObject jsonObject = null;
        jsonObject = new JSONObject(params);
        Map<String, Object> map = new HashMap<>();
        map.put("animation", jsonObject.isNull("animation") ? 0 : jsonObject.getInt("animation"));
        map.put("pageType", jsonObject.isNull("pageType") ? 0 : jsonObject.getInt("pageType"));
        map.put("title", jsonObject.isNull("title") ? "" : jsonObject.getString("title"));
        String path = jsonObject.isNull("path") ? "" : jsonObject.getString("path");
        // originPath keeps the path as the page sent it, even when path below gets the local Weex
        // folder in front.
        map.put("originPath", path);
        if (isNative) {//如果是原生加载
            // For Weex pages the path is relative to the downloaded Weex folder. For example
            // "home.js" becomes WEEXFILE_SDCARD_MADER + "home.js".
            map.put("path", DownLoadFileUtils.WEEXFILE_SDCARD_MADER + path);
        } else {
            map.put("path", path);
        }

        map.put("transparentStatusBar", jsonObject.isNull("transparentStatusBar") ? 0 : jsonObject.getInt("transparentStatusBar"));
        map.put("visibleNavigateBar", jsonObject.isNull("visibleNavigateBar") ? 0 : jsonObject.getInt("visibleNavigateBar"));
        return map;
    }


    /**
     * 商品分享的接口
     *
     * @param params
     */
    private void goodsSharePopuwindow(final String params) {
        // The JSON is parsed straight into GoodsShareModel. The popup is posted to the host's
        // layout, so it runs on the main thread once that view is attached and can serve as an
        // anchor.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        if (activity instanceof TabActivity) {
            final TabActivity tabActivity = (TabActivity) mWXSDKInstance.getContext();
            final GoodsShareModel goodsShareBean = new Gson().fromJson(params, GoodsShareModel.class);
            tabActivity.mLinearLayout.post(new Runnable() {
                @Override
                public void run() {
                    new SharePopuwindowManager(tabActivity).showSharePopUp(tabActivity.mLinearLayout, goodsShareBean);
                }
            });
        } else if (activity instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            final GoodsShareModel goodsShareBean = new Gson().fromJson(params, GoodsShareModel.class);
            weexActivity.mLinearLayout.post(new Runnable() {
                @Override
                public void run() {
                    new SharePopuwindowManager(weexActivity).showSharePopUp(weexActivity.mLinearLayout, goodsShareBean);
                }
            });
        }

    }

    /**
     * 微信分享和保存图片
     *
     * @param params
     * @param bSystemShare
     */
    private void openWechatPopuwindow(final String params, final Boolean bSystemShare) {
        // The popup is anchored to the current Weex tab's layout in a TabActivity host, or to the
        // page's layout in a WeexActivity. Without storage permission the method returns without
        // reporting back to the page.
        final Activity activity = (Activity) mWXSDKInstance.getContext();
        // The anchor is picked before the permission check. In a tab host it is the current tab
        // view's layout, not the TabActivity's own mLinearLayout.
        final LinearLayout anchor = activity instanceof TabActivity
                ? ((TabActivity) activity).curTabView.mLinearLayout : ((WeexActivity) activity).mLinearLayout;
        if (!PermissionUtils.isSDcardPermission(activity)) {
            return;
        }
        try {
            final JSONObject mObject = new JSONObject(params);
            // A missing "imgs" array throws JSONException, which is caught below, and no popup
            // opens.
            final JSONArray jsonArray = (mObject.getJSONArray("imgs"));
            final ImageDownLoadModel mShareModel = new ImageDownLoadModel();
            mShareModel.setContent(mObject.isNull("content") ? "" : mObject.getString("content"));
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    if (!bSystemShare) {
                        new SharePeoplewindowManager(activity).showSharePopUp(anchor, mShareModel.getContent(), jsonArray);
                    } else {
                        new SharePeopleWindow(activity).downloadImageAndShareToWechat(mShareModel.getContent(), jsonArray);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享
     *
     * @param params
     */
    private void invitationPeoplePopuwindow(String params) throws JSONException {
        // All eight fields default to "" when absent or null, so the popup always gets a full map
        // with string values.
        JSONObject mJSONObject = new JSONObject(params);
        String title = mJSONObject.isNull("title") ? "" : mJSONObject.getString("title");
        String subTitle = mJSONObject.isNull("subTitle") ? "" : mJSONObject.getString("subTitle");
        String thumburl = mJSONObject.isNull("thumburl") ? "" : mJSONObject.getString("thumburl");
        String sharelink = mJSONObject.isNull("sharelink") ? "" : mJSONObject.getString("sharelink");
        String isWXMiniPro = mJSONObject.isNull("isWXMiniPro") ? "" : mJSONObject.getString("isWXMiniPro");
        String path = mJSONObject.isNull("path") ? "" : mJSONObject.getString("path");
        String wxMiniUsername = mJSONObject.isNull("wxMiniUsername") ? "" : mJSONObject.getString("wxMiniUsername");
        String createImage = mJSONObject.isNull("createImage") ? "" : mJSONObject.getString("createImage");
        Map<String, String> map = new HashMap<>();
        map.put("title", title);
        map.put("subTitle", subTitle);
        map.put("thumburl", thumburl);
        map.put("sharelink", sharelink);
        map.put("isWXMiniPro", isWXMiniPro);
        map.put("path", path);
        map.put("wxMiniUsername", wxMiniUsername);
        map.put("createImage", createImage);

        final Activity activity = (Activity) mWXSDKInstance.getContext();
        LinearLayout layout = null;
        // Only TabActivity and WeexActivity hosts supply an anchor layout for the popup.
        if (activity instanceof TabActivity) {
            TabActivity tabActivity = (TabActivity) mWXSDKInstance.getContext();
            layout = tabActivity.mLinearLayout;

        } else if (activity instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            layout = weexActivity.mLinearLayout;

        }

        final LinearLayout passLinearLayout = layout;
        // Posting defers the popup until the anchor view can show it. The final copy exists
        // because the anonymous Runnable needs an unchanging reference.
        layout.post(new Runnable() {
            @Override
            public void run() {
                new InviPeoplePopuwindowManager(activity).showSharePopUp(passLinearLayout, map);
            }
        });
    }

    /**
     * 分享文字图片
     *
     * @param jsonMsg
     * @throws JSONException
     */
    private void showTextImageShare(final String jsonMsg) throws JSONException {
        JSONObject mJSONObject = new JSONObject(jsonMsg);
        LogUtils.eLog(jsonMsg);
        String title = mJSONObject.isNull("title") ? "" : mJSONObject.getString("title");
        String subTitle = mJSONObject.isNull("subTitle") ? "" : mJSONObject.getString("subTitle");
        String thumburl = mJSONObject.isNull("thumburl") ? "" : mJSONObject.getString("thumburl");
        String sharelink = mJSONObject.isNull("sharelink") ? "" : mJSONObject.getString("sharelink");
        String isWXMiniPro = mJSONObject.isNull("isWXMiniPro") ? "" : mJSONObject.getString("isWXMiniPro");
        String path = mJSONObject.isNull("path") ? "" : mJSONObject.getString("path");
        String wxMiniUsername = mJSONObject.isNull("wxMiniUsername") ? "" : mJSONObject.getString("wxMiniUsername");
        final String createImage = mJSONObject.isNull("createImage") ? "" : mJSONObject.getString("createImage");
        final String originImage = mJSONObject.isNull("originImageUrl") ? "" : mJSONObject.getString("originImageUrl");
        final String qrCodeImageUrl = mJSONObject.isNull("qrCodeImageUrl") ? "" : mJSONObject.getString("qrCodeImageUrl");
        // A WeexActivity host has three outcomes: a product picture share, a composite of the
        // original image and a QR code with the title, or a share of the ready-made createImage.
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity activity = (WeexActivity) mWXSDKInstance.getContext();
            activity.mLinearLayout.post(new Runnable() {
                @Override
                public void run() {
                    GoodsShareModel goodsShareBean = new Gson().fromJson(jsonMsg, GoodsShareModel.class);
                    // A non-empty productId in the same JSON, read through GoodsShareModel,
                    // selects the product share over every other field.
                    if (!TextUtils.isEmpty(goodsShareBean.getProductId())) {
                        new SharePopupicturewindowManager(activity).showSharePopUp(activity.mLinearLayout, goodsShareBean);
                    } else {
                        // The composite is used only when both originImageUrl and qrCodeImageUrl
                        // are non-empty; otherwise createImage is shared alone.
                        if (!TextUtils.isEmpty(originImage) && !TextUtils.isEmpty(qrCodeImageUrl))
                            new InvipeoplePopupicturewindowManager(activity, originImage, qrCodeImageUrl, title).showSharePopUp(activity.mLinearLayout);
                        else
                            new InvipeoplePopupicturewindowManager(activity, createImage).showSharePopUp(activity.mLinearLayout);
                    }
                }
            });
        } else if (mWXSDKInstance.getContext() instanceof TabActivity) {
            // A tab host has no composite branch. Without a productId it always shares
            // createImage, even when originImageUrl and qrCodeImageUrl are given.
            final TabActivity activity = (TabActivity) mWXSDKInstance.getContext();
            activity.mLinearLayout.post(new Runnable() {
                @Override
                public void run() {
                    GoodsShareModel goodsShareBean = new Gson().fromJson(jsonMsg, GoodsShareModel.class);
                    if (!TextUtils.isEmpty(goodsShareBean.getProductId())) {
                        new SharePopupicturewindowManager(activity).showSharePopUp(activity.mLinearLayout, goodsShareBean);
                    } else {
                        new InvipeoplePopupicturewindowManager(activity, createImage).showSharePopUp(activity.mLinearLayout);
                    }
                }
            });
        }
    }

    /**
     * 好友分享
     *
     * @param params
     * @throws JSONException
     */
    private void showWechatShare(String params) throws JSONException {
        JSONObject mJSONObject = new JSONObject(params);
        final String title = mJSONObject.isNull("title") ? "" : mJSONObject.getString("title");
        final String subTitle = mJSONObject.isNull("subTitle") ? "" : mJSONObject.getString("subTitle");
        final String thumburl = mJSONObject.isNull("thumburl") ? "" : mJSONObject.getString("thumburl");
        final String sharelink = mJSONObject.isNull("sharelink") ? "" : mJSONObject.getString("sharelink");
        final String isWXMiniPro = mJSONObject.isNull("isWXMiniPro") ? "" : mJSONObject.getString("isWXMiniPro");
        final String path = mJSONObject.isNull("path") ? "" : mJSONObject.getString("path");
        final String wxMiniUsername = mJSONObject.isNull("wxMiniUsername") ? "" : mJSONObject.getString("wxMiniUsername");
        final String createImageUrl = mJSONObject.isNull("createImage") ? "" : mJSONObject.getString("createImage");
        final Activity activity = (Activity) mWXSDKInstance.getContext();
        LinearLayout layout = null;
        if (activity instanceof TabActivity) {
            TabActivity tabActivity = (TabActivity) mWXSDKInstance.getContext();
            layout = tabActivity.mLinearLayout;

        } else if (activity instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            layout = weexActivity.mLinearLayout;

        }
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Only the exact string "1" selects the mini program card. Any other value,
                // including a missing one, falls through to a link share.
                if ("1".equals(isWXMiniPro)) {
                    WeiXinDataManager dataManager = new WeiXinDataManager();
                    dataManager.shareMiniProject(activity, wxMiniUsername, path, sharelink, title, subTitle, thumburl);

                } else {
                    // A plain share needs a link; with an empty sharelink nothing is shared and
                    // the page gets no notice. The 0 passed here is where the timeline share
                    // passes 1.
                    if (!TextUtils.isEmpty(sharelink)) {
                        WeiXinDataManager dataManager = new WeiXinDataManager();
                        dataManager.shareWechat(activity, 0, title, subTitle, sharelink, thumburl, false);
                    }
                }


            }
        });


    }

    /**
     * 朋友圈分享
     *
     * @param params
     * @throws JSONException
     */
    private void showWechatTimeLineShare(String params) throws JSONException {
        JSONObject mJSONObject = new JSONObject(params);
        final String title = mJSONObject.isNull("title") ? "" : mJSONObject.getString("title");
        final String subTitle = mJSONObject.isNull("subTitle") ? "" : mJSONObject.getString("subTitle");
        final String thumburl = mJSONObject.isNull("thumburl") ? "" : mJSONObject.getString("thumburl");
        final String sharelink = mJSONObject.isNull("sharelink") ? "" : mJSONObject.getString("sharelink");
        final String isWXMiniPro = mJSONObject.isNull("isWXMiniPro") ? "" : mJSONObject.getString("isWXMiniPro");
        final String path = mJSONObject.isNull("path") ? "" : mJSONObject.getString("path");
        final String wxMiniUsername = mJSONObject.isNull("wxMiniUsername") ? "" : mJSONObject.getString("wxMiniUsername");
        final String createImage = mJSONObject.isNull("createImage") ? "" : mJSONObject.getString("createImage");
        final String url = mJSONObject.isNull("url") ? "" : mJSONObject.getString("url");

        final Activity activity = (Activity) mWXSDKInstance.getContext();
        LinearLayout layout = null;
        if (activity instanceof TabActivity) {
            TabActivity tabActivity = (TabActivity) mWXSDKInstance.getContext();
            layout = tabActivity.mLinearLayout;

        } else if (activity instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            layout = weexActivity.mLinearLayout;

        }
        layout.post(new Runnable() {
            @Override
            public void run() {
                // url and sharelink are checked on their own, so when both are set, two timeline
                // shares start one after the other.
                if (!TextUtils.isEmpty(url)) {
                    WeiXinDataManager dataManager = new WeiXinDataManager();
                    dataManager.shareWechat(activity, 1, title, subTitle, url, thumburl, false);
                }
                if (!TextUtils.isEmpty(sharelink)) {
                    WeiXinDataManager dataManager = new WeiXinDataManager();
                    dataManager.shareWechat(activity, 1, title, subTitle, sharelink, thumburl, false);
                } else if (!TextUtils.isEmpty(createImage)) {
                    LoadingDialogUtils.showLoading(activity, "加载中");
                    new InviPeoplePopuwindowManager(activity).downloadPicture(createImage, 1);
                }
            }
        });

    }

    /**
     * 修改价格弹框
     * json:{ "productName", "lowPrice", "highPrice" }
     *
     * @param params
     * @param jsCallback
     */
    private void showChangePriceDialog(String params, final JSCallback jsCallback) throws JSONException {
        final Activity context = (Activity) mWXSDKInstance.getContext();
        JSONObject mJSONObject = new JSONObject(params);
        // Prices are read as strings, and missing ones become "". The dialog gets them as text and
        // does no numeric conversion here.
        String productName = mJSONObject.isNull("productName") ? "" : mJSONObject.getString("productName");
        String lowPrice = mJSONObject.isNull("lowPrice") ? "" : mJSONObject.getString("lowPrice");
        String highPrice = mJSONObject.isNull("highPrice") ? "" : mJSONObject.getString("highPrice");
        ChangePriceDialog changePriceDialog = new ChangePriceDialog(context, productName, lowPrice, highPrice, new ChangePriceDialog.onClickListener() {
            @Override
            public void onClickConfirm(String repairPrice) {
                Map<String, Object> map = new HashMap<>();
                map.put("price", repairPrice);
                // The page hears back only on confirm, with {"price": the entered text}; closing
                // the dialog another way sends nothing.
                jsCallback.invoke(map);
            }

        });
        changePriceDialog.show();
    }

    /**
     * 保存二维码到相册并打开微信
     *
     * @param mContent
     */
    private void downloadPicture(final String mContent) {
        final Context context = mWXSDKInstance.getContext();
        // Without storage permission the method returns at once. The page is not told, and WeChat
        // is not opened.
        if (!PermissionUtils.isSDcardPermission((Activity) context)) {
            return;
        }
        // The file name comes from the URL, so downloads of different URLs never write the same
        // path; the same URL again replaces its previous file.
        String downLoadPath = new DownLoadFileUtils().savaSDcardSecooImage() + mContent.hashCode() + "QR_code.png";
        DownLoadFileUtils.downLoadFile(mContent, downLoadPath, new DownLoadFileUtils.MyCallBack<File>() {
            @Override
            public void onSuccess(final File result) {
                super.onSuccess(result);
                // Adding the file to the gallery runs on a plain background thread. WeChat is
                // launched below without waiting for it, so the image may reach the gallery after
                // WeChat opens.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        //把文件插入到系统图库
                        try {
                            // insertImage copies the file into the system image store under the
                            // file's name. If the file is missing, the exception is only logged
                            // and the scan broadcast is still sent.
                            MediaStore.Images.Media.insertImage(context.getContentResolver(), result.getAbsolutePath(), result.getName(), null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        //保存图片后发送广播通知更新数据库
                        String path = new DownLoadFileUtils().savaSDcardSecooImage() + result.getName();
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    }
                }.start();


                if (isWeixinAvilible(context)) {
                    Intent intent = new Intent();
                    // The component names WeChat's package and its launcher activity, so the
                    // intent opens WeChat's main screen directly.
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");//打开微信
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // FLAG_ACTIVITY_NEW_TASK starts WeChat in its own task instead of on top of
                    // this app's activity stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    context.startActivity(intent);
                } else {
                    UtilsToast.showToast("未安装微信客户端");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                UtilsToast.showToast("下载失败");
            }
        });
    }

    public boolean isWeixinAvilible(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Scans every installed package by name. A null list or no match for WeChat's package
        // returns false.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }

        return false;
    }

}
