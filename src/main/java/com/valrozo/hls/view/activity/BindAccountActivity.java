/*
 * Shows whether a WeChat account is bound and uses a switch to bind or unbind it. The starting
 * state comes from the intent extras isBindWechat and wxNickName. Turning the switch on starts a
 * WeChat authorization. The resulting code arrives through DataChangeNotification under
 * NOTIFICATION_USERINFO_WECHAT_AUTH, and onDataChanged posts it to the bind endpoint. Turning it
 * off asks for confirmation before the unbind request, and both responses update the view through
 * setNotificationBindMessage, which also broadcasts NOTIFICATION_USERINFO_WECHAT.
 */
package com.valrozo.hls.view.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.config.MyRequestParams;
import com.valrozo.hls.widget.dialog.DafaultDialog;
import com.valrozo.hls.widget.share.WeiXinDataManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BindAccountActivity extends BaseActivity implements OnDataChangeObserver, CompoundButton.OnCheckedChangeListener {
    @ViewInject(R.id.navigation_back)
    RelativeLayout navigation_back;
    @ViewInject(R.id.navigation_title)
    TextView navigation_title;
    @ViewInject(R.id.title)
    TextView title;
    @ViewInject(R.id.switch_click)
    Switch switch_click;
    /**
     * A value of 0 means unbound; any other value counts as bound.
     */
    private int isBindWechat;
    private String wxNickName;

    @Override
    public void setInterfaceView() {
        isBindWechat = getIntent().getIntExtra("isBindWechat", 0);
        wxNickName = getIntent().getStringExtra("wxNickName");

        navigation_title.setText(getResources().getString(R.string.usercenter_bind_title));
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);
        // Registered here and removed in onDestroy.
        DataChangeNotification.getInstance().addObserver(IssueKey.NOTIFICATION_USERINFO_WECHAT_AUTH, this);
        // The initial state is applied before the checked listener is attached, so setting it does
        // not start a bind or open the dialog.
        setBindMessage();
        navigation_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        switch_click.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDataChanged(IssueKey key, Object obj) {
        if (IssueKey.NOTIFICATION_USERINFO_WECHAT_AUTH.equals(key)) {
            // The payload is cast to String as the authorization code; any other type would throw
            // a ClassCastException.
            String code = (String) obj;
            getAccessWechatBind(code);
        }
    }

    /**
     * 微信绑定请求
     */
    public void getAccessWechatBind(String code) {
        RequestParams params = MyRequestParams.getPublicParams("https://das.mall.example/api/distribute/user/relation/bind_wechat");
        params.addBodyParameter("code", code);
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // retCode 0 means success. If retCode is missing, a JSONException is thrown
                    // and caught below, and the view is left unchanged.
                    int retCode = new JSONObject(result).getInt("retCode");
                    // retMsg is toasted whatever the retCode, and null is passed when the field is
                    // absent.
                    UtilsToast.showToast(new JSONObject(result).isNull("retMsg") ? null : new JSONObject(result).getString("retMsg"));
                    if (retCode == 0) {
                        // The nickname becomes null when absent, and setNotificationBindMessage
                        // then shows an empty title.
                        wxNickName = (new JSONObject(result).isNull("wxNickName")) ? null : new JSONObject(result).getString("wxNickName");
                        setNotificationBindMessage(false, wxNickName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login获取验证码接口调用异常, 错误信息" + ex.getMessage());
                // A failed bind request is shown as unbound with the nickname cleared, so the
                // switch goes back off.
                wxNickName = "";
                setNotificationBindMessage(true, wxNickName);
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

    /**
     * 微信解绑请求
     */
    public void getAccessWechatNoBind() {
        RequestParams params = MyRequestParams.getPublicParams("https://das.mall.example/api/distribute/user/relation/relieve_wechat");
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    int retCode = new JSONObject(result).getInt("retCode");
                    UtilsToast.showToast(new JSONObject(result).isNull("retMsg") ? null : new JSONObject(result).getString("retMsg"));
                    if (retCode == 0) {
                        wxNickName = "";
                        setNotificationBindMessage(true, wxNickName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                System.out.println("Login获取验证码接口调用异常, 错误信息" + ex.getMessage());
                UtilsToast.showToast("接口异常，请联系开发人员");
                // A failed unbind request leaves the view bound with the current nickname.
                setNotificationBindMessage(false, wxNickName);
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


    private void setBindMessage() {
        if (isBindWechat == 0) {
            title.setVisibility(View.GONE);
            switch_click.setChecked(false);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(TextUtils.isEmpty(wxNickName) ? "" : wxNickName);
            switch_click.setChecked(true);
        }
    }

    private void setNotificationBindMessage(boolean isUnbind,String wxNickName) {
        // Observers are notified first; the notification carries no data.
        DataChangeNotification.getInstance().notifyDataChanged(IssueKey.NOTIFICATION_USERINFO_WECHAT);
        // The listener is detached so the setChecked calls below do not re-enter onCheckedChanged
        // and start another bind or open the dialog. It is reattached at the end.
        switch_click.setOnCheckedChangeListener(null);
        if (isUnbind) {
            title.setVisibility(View.GONE);
            switch_click.setChecked(false);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(TextUtils.isEmpty(wxNickName) ? "" : wxNickName);
            switch_click.setChecked(true);
        }
        switch_click.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            //绑定
            WeiXinDataManager weiXin = new WeiXinDataManager();
            // The switch stays on while authorization runs, and the code comes back through
            // onDataChanged.
            weiXin.wechatAuthorLogin(context, "wechat_bind");
        } else {
            // The switch is set back on at once. It turns off only through
            // setNotificationBindMessage after a successful unbind.
            switch_click.setChecked(true);
            dialogLogout();
        }
    }

    public void dialogLogout() {
        DafaultDialog hintDialog = new DafaultDialog(activity, "解除微信绑定后，您将无法使用微信登录库店，确认解绑吗？",
                new DafaultDialog.onClickListener() {
                    @Override
                    public void onClickConfirm() {
                        // Only the confirm action is handled here; it is what sends the unbind
                        // request.
                        getAccessWechatNoBind();
                    }
                });
        hintDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataChangeNotification.getInstance().removeObserver(this);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_bind_account;
    }

}
