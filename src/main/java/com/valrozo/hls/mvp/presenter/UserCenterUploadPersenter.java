/*
 * Sends user-center requests through xUtils, built on the shared public parameters, and hands the
 * parsed results to the UserCenterCallBack given to the constructor. Each public method starts its
 * own asynchronous request. Its callback checks retCode, where 0 means success, then either calls
 * the matching view method or shows the server's retMsg as a toast. Changing the avatar is a
 * two-step chain: uploadIconPhoto posts the file, and each returned path, prefixed with the
 * resource host, goes to refreshIconPhoto, which saves it for the user and reports through
 * onUploadImageIconCall. The user id sent with most requests is read from the LoginInitModel
 * singleton at call time.
 */
package com.valrozo.hls.mvp.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obsadex.frame.utils.UtilsString;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.config.MyRequestParams;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.model.SettingItemModel;
import com.valrozo.hls.mvp.model.UserCenterInfoModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 描述：用户中心网络请求Presenter
 */
public class UserCenterUploadPersenter {

    /**
     * Receives every result; it is set once in the constructor and called from the xUtils
     * callbacks, so it must stay usable until those callbacks run.
     */
    private UserCenterCallBack mIView;

    public UserCenterUploadPersenter(UserCenterCallBack iView) {
        this.mIView = iView;
    }

    /**
     * Fetches the full user-center record and, from the same response, the settings list, so one
     * call feeds both requestUserCenterInfo and onReturnSettingItemCall.
     */
    public void requestUserCenterAllInfo() {
        String url = "https://api.example/api/distribute/app/get_app_web_info";
        RequestParams params = MyRequestParams.getPublicParams(url);
        params.addBodyParameter("userId", LoginInitModel.getInstance().getAppId());
        x.http().post(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                // Returning false rejects the cached body, so results come through onSuccess with
                // the network response.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // An empty body ends here without notifying the view or showing a toast.
                if (TextUtils.isEmpty(result)) return;
                Gson gson = new Gson();
                // When parsing into a plain map, Gson turns every JSON number into a Double and
                // every nested object into a LinkedTreeMap, which is why the casts below use those
                // types; a retCode of 0 arrives as 0.0 and intValue gives 0.
                Map<String, Object> map = gson.fromJson(result, new HashMap<String, Object>().getClass());
                if (map == null) return;
                int retCode = ((Double) map.get("retCode")).intValue();
                String retMsg = (String) map.get("retMsg");
                if (retCode == 0) {
                    UserCenterInfoModel userCenterInfoModel = new UserCenterInfoModel();
                    LinkedTreeMap<String, Object> details = (LinkedTreeMap<String, Object>) map.get("retData");
                    // Each field goes through UtilsString.getStringFromObject; note that userRank
                    // fills the user level and userLevel fills the level name.
                    userCenterInfoModel.setHeadImg(UtilsString.getStringFromObject(details.get("userImage")));
                    userCenterInfoModel.setUserLevel(UtilsString.getStringFromObject(details.get("userRank")));
                    userCenterInfoModel.setName(UtilsString.getStringFromObject(details.get("userName")));
                    userCenterInfoModel.setLevelName(UtilsString.getStringFromObject(details.get("userLevel")));
                    // A missing isBindWechat stays null here, whereas requestUserCenterInfo
                    // defaults it to 0; a value of 1 arrives as 1.0 and becomes 1.
                    userCenterInfoModel.setIsBindWechat(details.get("isBindWechat") == null ? null : ((Double) details.get("isBindWechat")).intValue());
                    userCenterInfoModel.setWxNickName(UtilsString.getStringFromObject(details.get("wxNickName")));
                    mIView.requestUserCenterInfo(userCenterInfoModel);
                    // The same response text is parsed a second time as SettingItemModel to read
                    // the list under retData, after the profile has already been delivered to the
                    // view.
                    SettingItemModel settingItemModel = gson.fromJson(result, SettingItemModel.class);
                    mIView.onReturnSettingItemCall(settingItemModel.getRetData().getList());
                } else UtilsToast.showToast(retMsg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network or server failure the view is notified first, then the error is
                // logged and the generic error toast is shown.
                mIView.onUserCenterInfoError();
                ex.printStackTrace();
                UtilsToast.showToast("接口异常，请联系开发人员");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches the basic profile with org.json, reading each field from the top level of the
     * response rather than from a retData object.
     */
    public void requestUserCenterInfo() {
        String url = "https://api.example/api/distribute/user/center/query_user";
        RequestParams params = MyRequestParams.getPublicParams(url);
        params.addBodyParameter("userId", LoginInitModel.getInstance().getAppId());
        x.http().post(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // Each lookup parses result again; a missing or non-integer retCode throws
                    // JSONException, which is handled by the catch below.
                    int retCode = new JSONObject(result).getInt("retCode");
                    // isNull is true both for a missing key and for JSON null, so either case
                    // yields a null message.
                    String retMsg = new JSONObject(result).isNull("retMsg") ? null : new JSONObject(result).getString("retMsg");

                    if (retCode == 0) {
                        String id = new JSONObject(result).isNull("id") ? null : new JSONObject(result).getString("id");
                        String headImg = new JSONObject(result).isNull("headImg") ? null : new JSONObject(result).getString("headImg");
                        String name = new JSONObject(result).isNull("name") ? null : new JSONObject(result).getString("name");
                        String phone = new JSONObject(result).isNull("phone") ? null : new JSONObject(result).getString("phone");
                        String status = new JSONObject(result).isNull("status") ? null : new JSONObject(result).getString("status");
                        String userLevel = new JSONObject(result).isNull("userLevel") ? null : new JSONObject(result).getString("userLevel");
                        // An absent isBindWechat counts as 0.
                        int isBindWechat = new JSONObject(result).isNull("isBindWechat") ? 0 : new JSONObject(result).getInt("isBindWechat");
                        String wxNickName = new JSONObject(result).isNull("wxNickName") ? null : new JSONObject(result).getString("wxNickName");

                        UserCenterInfoModel userCenterInfoModel = new UserCenterInfoModel();
                        userCenterInfoModel.setId(id);
                        userCenterInfoModel.setHeadImg(headImg);
                        userCenterInfoModel.setName(name);
                        userCenterInfoModel.setPhone(phone);
                        userCenterInfoModel.setStatus(status);
                        userCenterInfoModel.setUserLevel(userLevel);
                        userCenterInfoModel.setIsBindWechat(isBindWechat);
                        userCenterInfoModel.setWxNickName(wxNickName);
                        mIView.requestUserCenterInfo(userCenterInfoModel);
                    } else UtilsToast.showToast(retMsg);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is reported the same way as a network error, but without a
                    // toast.
                    mIView.onUserCenterInfoError();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mIView.onUserCenterInfoError();
                ex.printStackTrace();
                UtilsToast.showToast("接口异常，请联系开发人员");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Loads only the settings list, with a GET request that carries no user id.
     */
    public void requestSettingStatusInfo() {
        String url = "https://api.example/api/distribute/app/get_set_web";
        RequestParams params = MyRequestParams.getPublicParams(url);
        x.http().get(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // Logs the raw body under an error tag before parsing.
                Log.e("测试数据1", result);
                Gson gson = new Gson();
                SettingItemModel settingItemModel = gson.fromJson(result, SettingItemModel.class);
                // retCode, retMsg and retData come from SettingItemModel's own mapping of the
                // response.
                if (settingItemModel.getRetCode() == 0) {
                    mIView.onReturnSettingItemCall(settingItemModel.getRetData().getList());
                } else UtilsToast.showToast(settingItemModel.getRetMsg());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                UtilsToast.showToast("接口异常，请联系开发人员");
                // Settings failures have their own view method, separate from the profile error.
                mIView.onSettingItemError();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //上传头像照片
    public void uploadIconPhoto(String iconImage) {
        String url = "https://upload.example/img/upload";
        RequestParams params = MyRequestParams.getPublicParams(url);
        // The given path is wrapped as a File and sent as the files part, with type set to 0.
        params.addBodyParameter("files", new File(iconImage));
        params.addBodyParameter("type", "0");
        x.http().post(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // A non-zero retCode ends here without a toast or a view call.
                    if (new JSONObject(result).getInt("retCode") == 0) {
                        // filePath holds the text of a JSON array of uploaded paths, which is
                        // parsed again on the next line.
                        String filePath = new JSONObject(result).isNull("filePath") ? null : new JSONObject(result).getString("filePath");
                        JSONArray jsonArray = new JSONArray(filePath);
                        // Each element becomes its own refreshIconPhoto call; with two paths, the
                        // server receives two head-image updates and the view gets two
                        // onUploadImageIconCall results.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            filePath = jsonArray.getString(i);
                            refreshIconPhoto("http://source.example" + filePath);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    UtilsToast.showToast("接口异常，请联系开发人员");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Failures are logged and shown as a toast, but the view is not called.
                System.out.println("Login获取验证码接口调用异常, 错误信息" + ex.getMessage());
                UtilsToast.showToast("接口异常，请联系开发人员");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //刷新头像照片
    public void refreshIconPhoto(final String headImg) {
        String url = "https://api.example/api/distribute/user/center/edit_head_img";
        RequestParams params = MyRequestParams.getPublicParams(url);
        // headImg is final so the callback below can hand the same URL back to the view along with
        // the server's reply.
        params.addBodyParameter("headImg", headImg);
        params.addBodyParameter("userId", LoginInitModel.getInstance().getAppId());
        x.http().post(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    int retCode = new JSONObject(result).getInt("retCode");
                    String retMsg = new JSONObject(result).isNull("retMsg") ? null : new JSONObject(result).getString("retMsg");

                    // Every parsed reply, whether it succeeded or not, goes to the view, which
                    // decides from retCode what to show.
                    mIView.onUploadImageIconCall(retCode, retMsg, headImg);

                } catch (JSONException e) {
                    // A body without an integer retCode is only logged, and the view receives
                    // nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login获取验证码接口调用异常, 错误信息" + ex.getMessage());
                UtilsToast.showToast("接口异常，请联系开发人员");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    //修改昵称
    public void changeNickName(final String nickName) {
        String url = "https://api.example/api/distribute/user/center/edit_nick_name";
        RequestParams params = MyRequestParams.getPublicParams(url);
        // nickName is final so the reply can pass it back to the view.
        params.addBodyParameter("nickName", nickName);
        params.addBodyParameter("userId", LoginInitModel.getInstance().getAppId());
        x.http().get(params, new Callback.CacheCallback<String>() {

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    int retCode = new JSONObject(result).getInt("retCode");
                    String retMsg = new JSONObject(result).isNull("retMsg") ? null : new JSONObject(result).getString("retMsg");

                    // As with the head image, the view receives retCode and retMsg without any
                    // filtering here.
                    mIView.onChangeNickNameCall(retCode, retMsg, nickName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login获取验证码接口调用异常, 错误信息" + ex.getMessage());
                UtilsToast.showToast("接口异常，请联系开发人员");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Implemented by the screen that owns this presenter; every method is invoked from one of the
     * xUtils callbacks above.
     */
    public interface UserCenterCallBack {
        void requestUserCenterInfo(UserCenterInfoModel model);

        void onUserCenterInfoError();

        /**
         * filePath is the full image URL that was sent to the server, not the local file path.
         */
        void onUploadImageIconCall(int retCode, String retMsg, String filePath);

        void onChangeNickNameCall(int retCode, String retMsg, String nickName);


        /**
         * Fed both by requestSettingStatusInfo and by requestUserCenterAllInfo.
         */
        void onReturnSettingItemCall(List<SettingItemModel.SettingItemDetails> settingItemDetails);

        void onSettingItemError();
    }
}
