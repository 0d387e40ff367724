/*
 * Sends the login requests through xUtils and passes their results to a LoginIview. Each method
 * starts from MyRequestParams.getPublicParams, adds its own fields and sends an asynchronous
 * request. On success it reads retCode and retMsg from the JSON body. The two login calls, by
 * phone code and by WeChat code, copy the profile into the LoginInitModel cache when retCode is 0
 * and then call checkLogin. The SMS call reports through verification and the user check through
 * checkUser. Network errors are reported with code 101 and the exception text. The no-argument
 * constructor sets no view, so callbacks need the view passed to the other constructor.
 */
package com.valrozo.hls.mvp.presenter;

import com.obsadex.frame.net.Request;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.config.MyRequestParams;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.view.LoginIview;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoginPersenter extends Request {

    /**
     * Receives every callback; it is set only by the one-argument constructor.
     */
    private LoginIview mIview;
    public LoginPersenter(){

    }

    public LoginPersenter(LoginIview iview){
        this.mIview=iview;
    }

    /**
     * Asks the server to send a code to mPhone; the result goes to verification, and a network
     * error is reported as 101.
     */
    public void requestVerification(String mPhone){
        RequestParams params = MyRequestParams.getPublicParams("https://api.mall.example/api/distribute/user/login/send_sms_code");
        params.addBodyParameter("phone",mPhone);//手机号

        x.http().get(params, new org.xutils.common.Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {

                try {
                    // retCode is required: if it is missing or not an integer, JSONException is
                    // thrown and only printed, so the view gets no callback.
                    int retCode =new JSONObject(result).getInt("retCode");
                    // retMsg becomes null when the field is absent or JSON null; each read builds
                    // a new JSONObject from the same text.
                    String retMsg=new JSONObject(result).isNull("retMsg")?null:new JSONObject(result).getString("retMsg");

                    mIview.verification(retCode,retMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login获取验证码接口调用异常, 错误信息"+ex.getMessage());

                // A network failure uses the fixed code 101 rather than a server retCode.
                mIview.verification(101,ex.getMessage());
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {

            }

            @Override
            public boolean onCache(String result) {
                // Returning false makes xUtils ignore any cached response and wait for the network
                // result in onSuccess.
                return false;
            }
        });

    }

    /**
     * Logs in with phone and SMS code; on code 0 the profile is cached before the view is told.
     */
    public void requestCheckPhone(String phone, String code){
        RequestParams params = MyRequestParams.getPublicParams("https://api.mall.example/api/distribute/user/login/login");
        params.addBodyParameter("phone",phone);//手机号
        params.addBodyParameter("code",code);//验证码
        // Sends whatever string is cached under cache_xg_token as facilityNum.
        params.addBodyParameter("facilityNum", UtilsCache.getInstance().getString("cache_xg_token"));
        params.addBodyParameter("type", "1");

        x.http().get(params, new org.xutils.common.Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {

                try {
                    int retCode =new JSONObject(result).getInt("retCode");
                    String retMsg=new JSONObject(result).isNull("retMsg")?null:new JSONObject(result).getString("retMsg");

                    // Only retCode 0 stores the profile; any other code goes straight to
                    // checkLogin with the server's message.
                    if (retCode == 0) {
                        String appId = new JSONObject(result).isNull("appId") ? null : new JSONObject(result).getString("appId");
                        String clientId = new JSONObject(result).isNull("clientId") ? null : new JSONObject(result).getString("clientId");
                        String id = new JSONObject(result).isNull("id") ? null : new JSONObject(result).getString("id");
                        // The server's headImg field is stored as the logo.
                        String logo = new JSONObject(result).isNull("headImg") ? null : new JSONObject(result).getString("headImg");
                        String name = new JSONObject(result).isNull("name") ? null : new JSONObject(result).getString("name");
                        String phone = new JSONObject(result).isNull("phone") ? null : new JSONObject(result).getString("phone");
                        String status = new JSONObject(result).isNull("status") ? null : new JSONObject(result).getString("status");
                        String userLevel = new JSONObject(result).isNull("userLevel") ? null : new JSONObject(result).getString("userLevel");

                        LoginInitModel loginIntance = LoginInitModel.getInstance();
                        // The raw body is cached first, so getLoginMap also returns response
                        // fields that the setters below do not copy.
                        loginIntance.setLoginMap(result);

                        // Each setter writes its own cache key; a field missing from the response
                        // is written as null.
                        loginIntance.setAppId(appId);
                        loginIntance.setClientId(clientId);
                        loginIntance.setId(id);
                        loginIntance.setLogo(logo);
                        loginIntance.setName(name);
                        loginIntance.setPhone(phone);
                        loginIntance.setStatus(status);
                        loginIntance.setUserLevel(userLevel);
                    }

                    // Called for success and failure codes alike, after caching, so the view can
                    // read the cached profile when it handles 0.
                    mIview.checkLogin(retCode,retMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Here a parse failure is also reported, as 101 with the exception text; the
                    // other success handlers only print it.
                    mIview.checkLogin(101,e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login登录验证接口调用异常, 错误信息"+ex.getMessage());
                mIview.checkLogin(101,ex.getMessage());

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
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

    /**
     * Checks the state of the user for phone and passes headImg, name and userLevel to checkUser
     * without caching them.
     */
    public void requestCheckUserState(String phone){
        RequestParams params = MyRequestParams.getPublicParams("https://api.mall.example/api/distribute/user/login/check_user");
        params.addBodyParameter("phone",phone);//手机号
        params.addBodyParameter("facilityNum", UtilsCache.getInstance().getString("cache_xg_token"));
        params.addBodyParameter("type", "1");

        x.http().get(params, new org.xutils.common.Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {

                try {
                    int retCode =new JSONObject(result).getInt("retCode");
                    String retMsg=new JSONObject(result).isNull("retMsg")?null:new JSONObject(result).getString("retMsg");
                    //获取用户信息head_img, name, user_level
                    String head_img=new JSONObject(result).isNull("headImg")?null:new JSONObject(result).getString("headImg");
                    String name=new JSONObject(result).isNull("name")?null:new JSONObject(result).getString("name");
                    String user_level=new JSONObject(result).isNull("userLevel")?null:new JSONObject(result).getString("userLevel");
                    // All three keys are always present; a value is null when its field is absent
                    // or JSON null.
                    Map<String, String> map = new HashMap<>();
                    map.put("headImg", head_img);
                    map.put("name", name);
                    map.put("userLevel", user_level);
                    mIview.checkUser(retCode,retMsg,map);
                } catch (JSONException e) {
                    // A parse failure is only printed, and checkUser is not called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login登录验证接口调用异常, 错误信息"+ex.getMessage());
                // A network failure here is reported through checkLogin, not checkUser, with code
                // 101.
                mIview.checkLogin(101,ex.getMessage());

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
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

    /**
     * 获取微信认证
     */
    public void getAccessWechatAuth(String code){
        RequestParams params = MyRequestParams.getPublicParams("https://api.mall.example/api/distribute/user/login/wechat_login");
        params.addBodyParameter("type", "1");
        params.addBodyParameter("facilityNum",  UtilsCache.getInstance().getString("cache_xg_token"));
        params.addBodyParameter("code",code);//微信接口传递过来的code值

        // Sent as POST, while the three requests above use GET.
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    int backCode =new JSONObject(result).getInt("retCode");
                    String retMsg=new JSONObject(result).isNull("retMsg")?null:new JSONObject(result).getString("retMsg");
                    // retCode 0 is the only case that writes the profile to LoginInitModel and the
                    // cache.
                    if (backCode == 0) {
                        String appId = new JSONObject(result).isNull("appId") ? null : new JSONObject(result).getString("appId");
                        String clientId = new JSONObject(result).isNull("clientId") ? null : new JSONObject(result).getString("clientId");
                        String id = new JSONObject(result).isNull("id") ? null : new JSONObject(result).getString("id");
                        String logo = new JSONObject(result).isNull("headImg") ? null : new JSONObject(result).getString("headImg");
                        String name = new JSONObject(result).isNull("name") ? null : new JSONObject(result).getString("name");
                        String phone = new JSONObject(result).isNull("phone") ? null : new JSONObject(result).getString("phone");
                        String status = new JSONObject(result).isNull("status") ? null : new JSONObject(result).getString("status");
                        String userLevel = new JSONObject(result).isNull("userLevel") ? null : new JSONObject(result).getString("userLevel");

                        LoginInitModel loginIntance = LoginInitModel.getInstance();
                        loginIntance.setLoginMap(result);

                        loginIntance.setAppId(appId);
                        loginIntance.setClientId(clientId);
                        loginIntance.setId(id);
                        loginIntance.setLogo(logo);
                        loginIntance.setName(name);
                        loginIntance.setPhone(phone);
                        loginIntance.setStatus(status);
                        loginIntance.setUserLevel(userLevel);
                    }
                    mIview.checkLogin(backCode,retMsg);
                } catch (JSONException e) {
                    // A parse failure is only printed, so checkLogin is not called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login获取验证码接口调用异常, 错误信息"+ex.getMessage());
                // Shows a toast and also reports 101 through checkLogin.
                UtilsToast.showToast("接口异常，请联系开发人员");
                mIview.checkLogin(101,ex.getMessage());
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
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

}
