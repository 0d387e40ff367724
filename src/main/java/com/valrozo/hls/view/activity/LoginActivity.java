/*
 * Runs a login screen where the user signs in with a phone number and an SMS code, or starts a
 * WeChat authorization, and then chooses which screen opens next. Click listeners read the input
 * fields and call LoginPersenter. The presenter answers through the LoginIview callbacks
 * verification and checkLogin, and a successful login continues in notificationShowPage. Two
 * TextWatchers share the flags isPhoneEleven and isVerificaFour, so the login button is switched
 * on only when one field reaches its target length while the other field's flag is already set.
 * The activity registers for a registration-success event and a WeChat auth event in
 * setInterfaceView, and removes itself in onDestroy.
 */
package com.valrozo.hls.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.UtilsActivityManager;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.presenter.LoginPersenter;
import com.valrozo.hls.mvp.view.LoginIview;
import com.valrozo.hls.utils.KeyboardUtils;
import com.valrozo.hls.utils.ScreenUtils;
import com.valrozo.hls.utils.StringUtils;
import com.valrozo.hls.view.EnterActivity;
import com.valrozo.hls.widget.CountDownButton;
import com.valrozo.hls.widget.dialog.DafaultDialog;
import com.valrozo.hls.widget.dialog.loadingdialog.LoadingDialogUtils;
import com.valrozo.hls.widget.share.WeiXinDataManager;
import com.sina.weibo.sdk.utils.UIUtils;

import java.util.Map;

import org.xutils.view.annotation.ViewInject;

public class LoginActivity extends BaseActivity implements LoginIview, OnDataChangeObserver {

    /**
     * Eleven is the same length that the phone checks below compare against as a literal.
     */
    private static final int MAX_LENGTH = 11;

    @ViewInject(R.id.iv_login_logo_img)
    private ImageView ivLogoImg;

    @ViewInject(R.id.login_phone_edittext)
    private EditText mPhoneEditText;

    @ViewInject(R.id.register_verification_text)
    private EditText mVerificationEdit;

    @ViewInject(R.id.register_yanzheng_btn)
    private CountDownButton verificationCodeBtn;

    @ViewInject(R.id.loginBtn)
    private Button loginBtn;

    @ViewInject(R.id.other_login)
    private ImageView other_login;

    @ViewInject(R.id.rl_login_account_container)
    private RelativeLayout rlAccountContainer;

    @ViewInject(R.id.ll_login_type_wx_container)
    private LinearLayout llWxContainer;

    @ViewInject(R.id.ll_login_type_phone_container)
    private LinearLayout llPhoneContainer;

    @ViewInject(R.id.v_login_shift_type)
    private ImageView vShiftType;

    @ViewInject(R.id.ll_login_slogan_container)
    private LinearLayout llSloganContainer;

    @ViewInject(R.id.tv_login_how_become_master)
    private TextView tvHowBecomeMaster;

    @ViewInject(R.id.v_holder_place)
    private View vHolderPlace;

    /**
     * Refreshed from the phone field on each button click, before validation runs.
     */
    private String phoneString;
    /**
     * Holds the code returned by the presenter until the next login click overwrites it with the
     * text in the code field.
     */
    private String verificationString;
    private LoginPersenter mPresenter;
    /**
     * Set by the code watcher when the field holds exactly 4 characters; the phone watcher reads
     * it to decide whether to enable login.
     */
    private boolean isVerificaFour = false;
    /**
     * Set by the phone watcher for an 11-character number that passes StringUtils.isStandardPhone;
     * the code watcher reads it.
     */
    private boolean isPhoneEleven = false;
    /**
     * The routing inputs below are read once in setInterfaceView and used only by
     * notificationShowPage after a successful login.
     */
    private String pageType;
    private String notifPageType;
    private String noLogin;
    private String isNotification;
    /**
     * 是否是手机号登录
     */
    private boolean isPhoneLoginType = false;

    @Override
    public int setLayout() {
        return R.layout.activity_login;
    }


    /***************
     *             MVP 逻辑
     ************************************************************************************************/
    @Override
    public void verification(int statusCode, String verification_code) {
        // Status 0 means the code request succeeded, so the code is kept and the button starts its
        // countdown; any other status cancels the countdown.
        if (statusCode == 0) {
            verificationString = verification_code;
            verificationCodeBtn.startCountDown();
            UtilsToast.showToast("验证码获取成功");
        } else {
            verificationCodeBtn.cancelCountDown();
        }
    }

    @Override
    public void checkLogin(int statusCode, String message) {
        // The loading dialog opened by the login click is dismissed for both outcomes, so a
        // failure does not leave it on screen.
        LoadingDialogUtils.dismissLoading();
        if (statusCode == 0) {
            UtilsToast.showToast("登录成功");
            notificationShowPage();  // 通知跳转到新的页面
        } else {
            // On failure the presenter's message is shown and the user stays on this screen to
            // retry.
            UtilsToast.showToast(message);
        }
    }

    @Override
    public void checkUser(int statusCode, String message, Map<String, String> resultData) {
    }

    @Override
    public void onDataChanged(IssueKey issueKey, Object object) {
        // A finished registration closes this screen. The WeChat auth payload is cast to String
        // for the presenter, so any other payload type would throw ClassCastException.
        if (IssueKey.REGISTER_SUCCESS_REFRESH.equals(issueKey)) {
            finish();
        }else if (IssueKey.NOTIFICATION_WECHAT_AUTH.equals(issueKey)){
            mPresenter.getAccessWechatAuth((String) object);
        }
    }

    /**************************
     * 登录注册相关和跳转逻辑
     **********************************************************************************************/
    @Override
    public void setInterfaceView() {
        //请求布局全屏，并使用浅色状态栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // getStringExtra returns null for an absent extra; the routing checks below treat null the
        // same as an empty value.
        pageType = getIntent().getStringExtra("custom_content_type");
        notifPageType = getIntent().getStringExtra("pageType");
        noLogin = getIntent().getStringExtra("noLogin");
        // A cached value of "1" sends notificationShowPage down the notification branch.
        isNotification = UtilsCache.getInstance().getString("isNotificationEnter"); //判断是否从通知栏进入

        // Both registrations must stay paired with removeObserver in onDestroy, or the notifier
        // keeps referencing a finished activity.
        DataChangeNotification.getInstance().addObserver(IssueKey.REGISTER_SUCCESS_REFRESH, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.NOTIFICATION_WECHAT_AUTH, this);
        // The presenter is created before the listeners are attached, because every click handler
        // below calls it.
        mPresenter = new LoginPersenter(this);
        onTextChange();

        /**
         * 登录
         */
        loginBtn.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                // Both fields are read at click time. formValidation only rejects empty values, so
                // the length checks are enforced only through the button's enabled state.
                phoneString = mPhoneEditText.getText().toString();
                verificationString = mVerificationEdit.getText().toString();
                if (formValidation()) {
                    // This dialog is closed in checkLogin once the presenter replies.
                    LoadingDialogUtils.showLoading(activity, "登录中");
                    mPresenter.requestCheckPhone(phoneString, verificationString);
                }
            }
        });


        verificationCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneString = mPhoneEditText.getText().toString();
                // An empty number or one that is not exactly 11 characters gets a toast; the
                // keyboard is hidden only after a request has been sent.
                if (formValidationSMSCode()) {
                    mPresenter.requestVerification(phoneString);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        /**
         * 微信登录
         */
        other_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of the authorization comes back as a NOTIFICATION_WECHAT_AUTH event,
                // which onDataChanged handles.
                new WeiXinDataManager().wechatAuthorLogin(context, "wechat_login");
            }
        });

        /**
         * 微信和手机切换
         */
        vShiftType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag starts false, so the first tap shows the phone container and hides the
                // WeChat one. The flag is flipped after the views change, so it always names the
                // mode just shown.
                if (isPhoneLoginType) {
                    rlAccountContainer.setBackgroundResource(R.mipmap.bg_login_card_phone);
                    llPhoneContainer.setVisibility(View.GONE);
                    llWxContainer.setVisibility(View.VISIBLE);
                } else {
                    rlAccountContainer.setBackgroundResource(R.mipmap.bg_login_card_wx);
                    llPhoneContainer.setVisibility(View.VISIBLE);
                    llWxContainer.setVisibility(View.GONE);
                }

                // The keyboard is hidden on every switch, whichever mode is entered.
                KeyboardUtils.hideKeyboard(activity, mPhoneEditText);

                isPhoneLoginType = !isPhoneLoginType;
            }
        });

        /**
         * 如何成为合伙人
         */
        tvHowBecomeMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DafaultDialog dialog = new DafaultDialog(activity, true, "您可关注示例商店微信公众号获取注册信息，公众号搜索:示例社", new DafaultDialog.onClickListener() {
                    @Override
                    public void onClickConfirm() {

                    }
                });
                dialog.show();
            }
        });



        // Measures once, after the first layout pass has given the views their positions; window
        // locations are zero before that pass.
        llSloganContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 获取需要的值（2个）
                // LocationInWindow为相对于application view的相对位置，LocationOnScreen为相对于手机屏幕的相对位置，两者的y值不同
                int[] ttLocation = new int[2];
                tvHowBecomeMaster.getLocationInWindow(ttLocation);

                int[] logoLocation = new int[2];
                ivLogoImg.getLocationInWindow(logoLocation);


                int llContainerHeight = tvHowBecomeMaster.getHeight();

                // If the bottom of tvHowBecomeMaster (its y plus its height) lies below the logo's
                // top, the placeholder is removed. For example, y 900 plus height 60 is 960, which
                // is greater than a logo y of 940, so the result is GONE. Otherwise the
                // placeholder is shown only when the screen height is at least 1880.
                if (ttLocation[1] + llContainerHeight > logoLocation[1]) {
                    vHolderPlace.setVisibility(View.GONE);
                } else {
                    int screenHeight = ScreenUtils.getScreenHeight(activity);
                    if (screenHeight < 1880) {
                        vHolderPlace.setVisibility(View.GONE);
                    } else {

                        vHolderPlace.setVisibility(View.VISIBLE);
                    }
                }

                // Removing the listener keeps later layout passes, including those caused by the
                // visibility change above, from running this check again.
                llSloganContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    /*************************
     * 校验逻辑
     *****************************************************************************************/
    private boolean formValidationSMSCode() {
        boolean validation = false;
        // Accepts only a non-empty value of exactly 11 characters. For example, "12345" gets the
        // "correct number" toast. Unlike the phone watcher, this check does not call
        // StringUtils.isStandardPhone.
        if (TextUtils.isEmpty(phoneString)) {
            UIUtils.showToast(this, "请输入手机号码", Toast.LENGTH_LONG);
        } else if (phoneString.length() != 11) {
            UIUtils.showToast(this, "请输入正确的手机号码", Toast.LENGTH_LONG);
        } else {
            validation = true;
        }
        return validation;
    }

    private boolean formValidation() {
        // Requires only that both fields are non-empty; the code is read directly from the field
        // rather than from verificationString.
        return !TextUtils.isEmpty(phoneString) && !TextUtils.isEmpty(mVerificationEdit.getText().toString());
    }


    /************************
     * 文本改变
     **********************************************************************************************/
    public void onTextChange() {


        /**
         * EditText
         */
        mVerificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables login and clears the flag. Exactly 4 characters enables
                // login only if the phone flag is set. toggleSoftInput flips the keyboard, so it
                // hides the keyboard if it is showing.
                if (s.length() > 0) {
                    if (mVerificationEdit.getText().toString().length() == 4) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        if (isPhoneEleven) {
                            loginBtn.setBackgroundResource(R.drawable.login_login_button_select);
                            loginBtn.setEnabled(true);
                        } else {
                            loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                            loginBtn.setEnabled(false);
                        }
                        isVerificaFour = true;
                    } else if (mVerificationEdit.getText().toString().length() <= 4) {
                        if (mVerificationEdit.getText().toString().length() < 4) {
                            loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                            loginBtn.setEnabled(false);
                            isVerificaFour = false;
                        }
                    }
                } else {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                    loginBtn.setEnabled(false);
                    isVerificaFour = false;
                }
            }
        });



        mPhoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field greys the code button text, toggles the keyboard and disables
                // login.
                if (s.length() > 0) {

                    // The length is measured before trimming, so spaces count toward the 11. The
                    // trimmed text must also pass isStandardPhone before the flag is set.
                    if (mPhoneEditText.getText().toString().length() == 11) {
                        String caption = mPhoneEditText.getText().toString().trim();
                        boolean isPhoneNum = StringUtils.isStandardPhone(caption);
                        if (isPhoneNum) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                            // A darker text color marks the code button as usable once the number
                            // is valid; lengths below 11 restore the grey.
                            verificationCodeBtn.setTextColor(Color.parseColor("#333333"));
                            if (isVerificaFour) {
                                loginBtn.setBackgroundResource(R.drawable.login_login_button_select);
                                loginBtn.setEnabled(true);
                            } else {
                                loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                                loginBtn.setEnabled(false);
                            }
                            isPhoneEleven = true;
                        } else {
                            // Eleven characters that fail the format check disable login just as a
                            // short number does.
                            loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                            loginBtn.setEnabled(false);
                            isPhoneEleven = false;
                        }
                    } else if (mPhoneEditText.getText().toString().length() < 11) {
                        verificationCodeBtn.setTextColor(Color.parseColor("#999999"));
                        loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                        loginBtn.setEnabled(false);
                        isPhoneEleven = false;
                    }


                } else {
                    verificationCodeBtn.setTextColor(Color.parseColor("#999999"));
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    loginBtn.setBackgroundResource(R.drawable.login_login_button_no_select);
                    loginBtn.setEnabled(false);
                    isPhoneEleven = false;
                }

                if (!TextUtils.isEmpty(s)) {
                    int len = s.length();
                    if (len > MAX_LENGTH) {
                    }
                }

            }
        });

    }


    /*************************
     * 点击物理键盘
     *****************************************************************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets EnterActivity's result code, finishes every activity tracked by the manager
        // and ends the process with System.exit(0). The super call is therefore reached only for
        // other keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(EnterActivity.RESULT_CODE);
            finish();
            UtilsActivityManager.instance().finishActivities();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }


    private void notificationShowPage() { /*通知-显示哪个页面*/
        // A caller that passed "noLogin" only wants a result, so it gets RESULT_OK and no
        // navigation.
        if ("noLogin".equals(noLogin)) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        // In the notification branch, notifPageType "1" opens the web screen and "2" opens the
        // Weex screen; any other value starts nothing and leaves this activity open. The cached
        // page type is not reset in this branch.
        if (!TextUtils.isEmpty(isNotification) && "1".equals(isNotification)) {
            if ("1".equals(notifPageType)) {
                notifStartPage(WebViewActivity.class);
            } else if ("2".equals(notifPageType)) {
                notifStartPage(WeexActivity.class);
            }
        } else {
            // A page type of "5" starts the tab screen with a Weex screen above it, then may start
            // another stack through notifStartPage. Other non-empty values other than "0" are
            // forwarded to TabActivity as an extra. A null, empty or "0" value opens TabActivity
            // plainly.
            if (!TextUtils.isEmpty(pageType) && !"0".equals(pageType)) {
                if ("5".equals(pageType)) {
                    /*通知*/
                    /*banner打开h5传递type=1，打开weex传递type=2*/
                    Intent intent = new Intent(context, TabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent weexIntent = new Intent(context, WeexActivity.class);
                    Intent[] intents = new Intent[]{intent, weexIntent};
                    startActivities(intents);
                    if ("1".equals(notifPageType)) {
                        notifStartPage(WebViewActivity.class);
                    } else if ("2".equals(notifPageType)) {
                        notifStartPage(WeexActivity.class);
                    }
                } else {
                    Intent intent = new Intent(activity, TabActivity.class);
                    intent.putExtra("custom_content_type", pageType);
                    startActivity(intent);
                }
            } else {
                startActivity(new Intent(activity, TabActivity.class));
            }
            // The cached page type is reset to "0" after routing, so a later login does not repeat
            // this navigation.
            UtilsCache.getInstance().putString("custom_content_type", "0");
            finish();
        }
    }

    /**
     * The tab screen is started with FLAG_ACTIVITY_NEW_TASK under the requested class, so Back
     * from the target returns to the tabs. The parameter hides the inherited activity field, so
     * the intents are built from context.
     */
    private void notifStartPage(Class activity) {
        Intent intent = new Intent(context, TabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent targetIntent = new Intent(context, activity);
        Intent[] intents = new Intent[]{intent, targetIntent};
        context.startActivities(intents);
        this.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with both addObserver calls in setInterfaceView.
        DataChangeNotification.getInstance().removeObserver(this);
    }


}
