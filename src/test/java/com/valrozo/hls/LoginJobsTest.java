/*
 * Robolectric tests that drive the real login and tab screens against the backend, which backend
 * starts once per class. Each test starts from an empty user cache and opens screens through its
 * own Screens instance, which closeScreens destroys afterwards. Results are checked through
 * toasts, views, the next started activity and the cached LoginInitModel values.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obsadex.frame.utils.UtilsCache;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.view.activity.LoginActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.wxapi.WXEntryActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5 SMS login, J6 WeChat login, J8 signed-out check, and the login form's and user cache's rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets its own list of
     * screens.
     */
    private final AppTestSupport.Screens screens = new AppTestSupport.Screens();
    private Application app;

    @BeforeClass
    public static void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Before
    public void freshDevice() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the cache removes any user a previous test logged in.
        UtilsCache.getInstance().clear();
    }

    @After
    public void closeScreens() {
        screens.closeAll();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return screens.open(type, intent);
    }

    private LoginActivity openLogin() {
        // The app opens the login screen with a plain Intent (splash, logout, signed-out dialog).
        return open(LoginActivity.class, new Intent(app, LoginActivity.class));
    }

    /**
     * Builds an 11-digit number starting with 139 from the clock, so each run registers a fresh
     * phone. nanoTime 123456789012345 divided by 1000 is 123456789012, which mod 10^8 is 56789012,
     * giving 13956789012.
     */
    private static String newPhone() {
        return "139" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Pops the next started Intent, so a second call sees the one after it; returns null when
     * nothing was started.
     */
    private static String nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void smsLoginSavesTheUserAndOpensTheTabs() throws Exception {
        LoginActivity login = openLogin();
        View shift = login.findViewById(R.id.v_login_shift_type);
        View phonePanel = login.findViewById(R.id.ll_login_type_phone_container);
        View weChatPanel = login.findViewById(R.id.ll_login_type_wx_container);
        // The login screen opens with the WeChat panel shown and the phone panel hidden; each tap
        // on the shift view swaps them.
        assertEquals(View.GONE, phonePanel.getVisibility());
        shift.performClick();
        assertEquals(View.VISIBLE, phonePanel.getVisibility());
        assertEquals(View.GONE, weChatPanel.getVisibility());
        shift.performClick();
        assertEquals(View.GONE, phonePanel.getVisibility());
        assertEquals(View.VISIBLE, weChatPanel.getVisibility());
        // The third tap leaves the phone panel showing for the rest of the test.
        shift.performClick();

        EditText phone = login.findViewById(R.id.login_phone_edittext);
        EditText code = login.findViewById(R.id.register_verification_text);
        Button send = login.findViewById(R.id.register_yanzheng_btn);
        Button loginButton = login.findViewById(R.id.loginBtn);
        send.performClick();
        assertEquals("请输入手机号码", toast());
        // Ten digits, rejected as not a valid phone number.
        phone.setText("1391234567");
        send.performClick();
        assertEquals("请输入正确的手机号码", toast());

        String number = newPhone();
        phone.setText(number);
        // No code has been typed yet, so the login button stays disabled.
        assertFalse(loginButton.isEnabled());
        send.performClick();
        // The 60s label shows that the countdown has started.
        AppTestSupport.waitUntil(() -> "60s".equals(send.getText().toString()));
        assertEquals("验证码获取成功", toast());
        String sms = AppTestSupport.smsCode(number);

        // A wrong code that still has four digits: sms 1234 gives 1235, and 9999 wraps to 0000.
        code.setText(String.format("%04d", (Integer.parseInt(sms) + 1) % 10000));
        assertTrue(loginButton.isEnabled());
        loginButton.performClick();
        AppTestSupport.waitUntil(() -> "wrong verification code".equals(toast()));
        assertFalse(login.isFinishing());
        // The failed attempt caches no user.
        assertEquals("", LoginInitModel.getInstance().getAppId());

        code.setText(sms);
        loginButton.performClick();
        AppTestSupport.waitUntil(login::isFinishing);
        assertEquals(TabActivity.class.getName(), nextScreen(login));
        assertEquals(number, LoginInitModel.getInstance().getPhone());
        // The name is "user" plus the last four digits, so 13956789012 gives user9012.
        assertEquals("user" + number.substring(7), LoginInitModel.getInstance().getName());
        assertFalse(LoginInitModel.getInstance().getAppId().isEmpty());
        assertEquals(number, LoginInitModel.getInstance().getLoginMap().get("phone"));
    }

    @Test
    public void weChatLoginSavesTheUserAndOpensTheTabs() throws Exception {
        AppTestSupport.installWeChat(app);
        LoginActivity login = openLogin();
        login.findViewById(R.id.other_login).performClick();
        // The login tap starts WeChat's activity, and its extras carry the SendAuth request.
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Req request = new SendAuth.Req(toWeChat.getExtras());
        // wechat_login is the state that WXEntryActivity routes to the login screen.
        assertEquals("wechat_login", request.state);

        SendAuth.Resp answer = new SendAuth.Resp();
        // 0 is the SDK's success code, so WXEntryActivity forwards the code.
        answer.errCode = 0;
        answer.code = "wxlogin" + System.nanoTime();
        answer.state = request.state;
        // The answer reaches the app through its real callback activity, the way WeChat would
        // deliver it.
        open(WXEntryActivity.class, AppTestSupport.weChatAnswer(app, answer, WXEntryActivity.class.getName()));
        AppTestSupport.waitUntil(login::isFinishing);
        assertEquals(TabActivity.class.getName(), nextScreen(login));
        // The cached name is WeChat- followed by the exact code sent in the answer, which shows
        // that this code reached the login.
        assertEquals("WeChat-" + answer.code, LoginInitModel.getInstance().getName());
        assertFalse(LoginInitModel.getInstance().getAppId().isEmpty());
    }

    @Test
    public void unknownUserBackInTheForegroundIsSentToLogin() throws Exception {
        // A user the server no longer knows is still cached on the device.
        LoginInitModel.getInstance().setAppId("0badc0de");
        LoginInitModel.getInstance().setPhone(newPhone());
        // Opening the tab screen runs the check on the cached user; the wait below lasts until the
        // dialog shows the server's message.
        TabActivity tabs = open(TabActivity.class, new Intent(app, TabActivity.class));
        AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_des) != null
                && "user not found, please log in again".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_des)).getText().toString()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The signed-out dialog offers only the confirm button.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        dialog.findViewById(R.id.dialog_comfirm).performClick();
        assertEquals("", LoginInitModel.getInstance().getAppId());
        assertEquals("", LoginInitModel.getInstance().getPhone());
        // Confirming also sets the first-entry flag to false.
        assertFalse(UtilsCache.getInstance().getBoolean("is_first_enter_page", true));
        assertTrue(tabs.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen(tabs));
    }

    @Test
    public void loginButtonNeedsAStandardPhoneAndAFourDigitCode() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.v_login_shift_type).performClick();
        EditText phone = login.findViewById(R.id.login_phone_edittext);
        EditText code = login.findViewById(R.id.register_verification_text);
        Button loginButton = login.findViewById(R.id.loginBtn);

        // The button needs both fields to be valid, in whichever order they are typed.
        code.setText("1234");
        assertFalse(loginButton.isEnabled());
        phone.setText("13812345678");
        assertTrue("code typed first, phone last", loginButton.isEnabled());
        code.setText("123");
        assertFalse("three-digit code", loginButton.isEnabled());
        code.setText("1234");
        assertTrue(loginButton.isEnabled());
        // Eleven digits but not a phone pattern, so the button stays disabled.
        phone.setText("12345678901");
        assertFalse("11 digits, not a phone number", loginButton.isEnabled());
        phone.setText("");
        assertFalse(loginButton.isEnabled());

        // Back leaves the app: the screen closes and the process ends.
        assertEquals(0, AppTestSupport.exitStatus(() -> login.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(login.isFinishing());
    }

    @Test
    public void userCacheKeepsTheLoginMapAndClears() {
        LoginInitModel user = LoginInitModel.getInstance();
        user.setLoginMap("{\"appId\":\"a1\",\"name\":\"Ann\"}");
        // An empty string or null JSON leaves the stored map unchanged.
        user.setLoginMap("");
        user.setLoginMap((String) null);
        assertEquals("Ann", user.getLoginMap().get("name"));
        Map<String, String> map = new HashMap<>();
        map.put("appId", "b2");
        // A Map argument replaces the stored map outright.
        user.setLoginMap(map);
        assertEquals(map, user.getLoginMap());
        // An empty map does replace the stored one, unlike an empty string.
        user.setLoginMap(new HashMap<>());
        assertTrue(user.getLoginMap().isEmpty());
        user.setLoginMap(map);
        user.setAppId("b2");
        // Clearing the cache empties the appId and the login map; getLoginMap still returns a map,
        // not null.
        UtilsCache.getInstance().clear();
        assertEquals("", user.getAppId());
        assertTrue(user.getLoginMap().isEmpty());
        assertNull(user.getLoginMap().get("appId"));
    }
}
