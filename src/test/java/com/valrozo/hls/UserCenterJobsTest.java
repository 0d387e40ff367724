/*
 * Checks the user centre, nickname editing, avatar picking and cropping, and WeChat binding
 * against the test backend, signing in a fresh phone user through the app's own login presenter.
 * openUserCentre opens a Weex page, signs in, registers a refresh callback on the page and asks it
 * to open the setting screen, then waits for the nickname and list rows to load. Before each test
 * UtilsCache and FileProvider's folder cache are cleared, and after it every screen opened through
 * open is closed. Results are checked both on screen and by reading the backend's user record over
 * HTTP.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.UtilsCache;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.SimpleJSCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.presenter.LoginPersenter;
import com.valrozo.hls.mvp.presenter.UserCenterUploadPersenter;
import com.valrozo.hls.mvp.view.LoginIview;
import com.valrozo.hls.view.activity.BindAccountActivity;
import com.valrozo.hls.view.activity.LoginActivity;
import com.valrozo.hls.view.activity.NickNameSettingActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.UserCenterSettingActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.wxapi.WXEntryActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J21 user centre, J22 nickname, J23 avatar, J24 WeChat binding. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterJobsTest {
    /**
     * Tracks each activity opened through open so closeScreens can tear them all down after the
     * test.
     */
    private final AppTestSupport.Screens screens = new AppTestSupport.Screens();
    private Application app;
    private WeexActivity weexPage;
    /**
     * Handed to the Weex page's refresh event; the number of values it records shows how often the
     * native screens asked the page to refresh.
     */
    private final SimpleJSCallback pageRefresh = new SimpleJSCallback();

    @BeforeClass
    public static void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Before
    public void freshDevice() {
        app = RuntimeEnvironment.getApplication();
        // Drops whatever the previous test stored, including the signed-in app id, so each test
        // starts without a user.
        UtilsCache.getInstance().clear();
        // FileProvider caches the folders of the test that used it first; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void closeScreens() {
        screens.closeAll();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return screens.open(type, intent);
    }

    /** Signs a new phone user in through the app's own login requests; returns the phone. */
    private static String signIn() throws Exception {
        // The phone is 137 plus eight clock digits: nanoTime 1234567890123456 gives 1234567890123
        // microseconds, mod 100000000 is 67890123, so the phone is 13767890123; %08d keeps leading
        // zeros.
        String phone = "137" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
        // The view callbacks are left empty; progress is observed through the backend's SMS record
        // and the stored app id instead.
        LoginPersenter login = new LoginPersenter(new LoginIview() {
            public void verification(int code, String msg) { }

            public void checkLogin(int code, String msg) { }

            public void checkUser(int code, String msg, Map<String, String> data) { }
        });
        login.requestVerification(phone);
        AppTestSupport.waitUntil(() -> sms(phone) != null);
        // The login is complete once LoginInitModel holds a non-empty app id.
        login.requestCheckPhone(phone, sms(phone));
        AppTestSupport.waitUntil(() -> !LoginInitModel.getInstance().getAppId().isEmpty());
        return phone;
    }

    /**
     * Wraps the checked exception so the lookup can be called inside the waitUntil lambdas.
     */
    private static String sms(String phone) {
        try {
            return AppTestSupport.smsCode(phone);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Weex page registers its refresh callback and opens the native "setting" page. */
    private UserCenterSettingActivity openUserCentre() throws Exception {
        weexPage = open(WeexActivity.class, new Intent(app, WeexActivity.class).putExtra("path", "index.js"));
        String phone = signIn();
        // The Weex instance is a private field of WeexActivity, read by reflection so the test can
        // call the page's event module as the page script would.
        Field field = WeexActivity.class.getDeclaredField("mWxsdkInstance");
        field.setAccessible(true);
        WXSDKInstance page = (WXSDKInstance) field.get(weexPage);
        // refresh registers pageRefresh; openPage with pageType 0 and path setting makes the Weex
        // page start UserCenterSettingActivity, whose queued intent is then opened.
        page.callModuleMethod("event", "refresh", pageRefresh);
        page.callModuleMethod("event", "openPage", "{\"pageType\":0,\"path\":\"setting\"}");
        UserCenterSettingActivity centre = open(UserCenterSettingActivity.class,
                shadowOf(weexPage).getNextStartedActivity());
        TextView nick = centre.findViewById(R.id.nick_group);
        // A new user's nickname is user plus the phone's last four digits, e.g. 13767890123 gives
        // user0123; the About row appearing shows the settings list has loaded.
        AppTestSupport.waitUntil(() -> nick.getText().toString().equals("user" + phone.substring(7))
                && row(centre, "About") != null);
        return centre;
    }

    /**
     * Scans only the RecyclerView's attached children, so a row not laid out counts as missing;
     * returns null when no title matches.
     */
    private static View row(Activity centre, String title) {
        RecyclerView list = centre.findViewById(R.id.rv_user_center_setting_shop_address);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_item_setting_title);
            if (title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the backend's user record for the signed-in app id as raw JSON text; callers match
     * fields in it by substring.
     */
    private static String queryUser() throws Exception {
        URL url = new URL("https://api.example/api/distribute/user/center/query_user?userId="
                + LoginInitModel.getInstance().getAppId());
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks the latest dialog's message before returning it, so the button clicked belongs to the
     * expected prompt.
     */
    private static Dialog confirmDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text, ((TextView) dialog.findViewById(R.id.dialog_des)).getText().toString());
        return dialog;
    }

    @Test
    public void userCentreShowsInfoSettingsAndLogsOut() throws Exception {
        // TabActivity is opened first so the logout can be seen to finish it as well.
        TabActivity tabs = open(TabActivity.class, new Intent(app, TabActivity.class));
        UserCenterSettingActivity centre = openUserCentre();
        assertEquals("Member", text(centre, R.id.level_group));
        // The version text has the form V, a name, the code in brackets, a full-width dash, then V
        // and anything.
        assertTrue(text(centre, R.id.version_group).matches("V.+\\(\\d+\\)－V.*"));
        RecyclerView list = centre.findViewById(R.id.rv_user_center_setting_shop_address);
        // A new user sees two rows and no Help row.
        assertEquals(2, list.getChildCount());
        assertNull(row(centre, "Help"));

        // About opens about.js in a WeexActivity titled About; WeChat binding opens
        // BindAccountActivity with isBindWechat 0, as the new user is not bound.
        row(centre, "About").performClick();
        Intent about = shadowOf(centre).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about.js", about.getStringExtra("path"));
        assertEquals("About", about.getStringExtra("title"));
        row(centre, "WeChat binding").performClick();
        Intent bind = shadowOf(centre).getNextStartedActivity();
        assertEquals(BindAccountActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(0, bind.getIntExtra("isBindWechat", -1));

        centre.findViewById(R.id.logout).performClick();
        confirmDialog("是否退出登录？").findViewById(R.id.dialog_comfirm).performClick();
        assertEquals("", LoginInitModel.getInstance().getAppId());
        // getBoolean defaults to true here, so the flag must be stored as false after logout, not
        // merely absent.
        assertFalse(UtilsCache.getInstance().getBoolean("is_first_enter_page", true));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        assertTrue(centre.isFinishing());
        assertTrue(weexPage.isFinishing());
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void nicknameIsSavedAndShown() throws Exception {
        UserCenterSettingActivity centre = openUserCentre();
        String oldName = text(centre, R.id.nick_group);
        // The editor opens filled with the current nickname; saving an emptied field is refused
        // with a toast asking for a nickname.
        centre.findViewById(R.id.rela_click_nick).performClick();
        NickNameSettingActivity edit = open(NickNameSettingActivity.class, shadowOf(centre).getNextStartedActivity());
        EditText name = edit.findViewById(R.id.nickname_edit);
        assertEquals(oldName, name.getText().toString());
        edit.findViewById(R.id.nickname_delete).performClick();
        assertEquals("", name.getText().toString());
        edit.findViewById(R.id.save).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());

        // A clock suffix gives a name that an earlier run's record cannot already match.
        String newName = "Nina" + System.nanoTime() % 100000;
        name.setText(newName);
        edit.findViewById(R.id.save).performClick();
        // The editor finishes only after the save request; then the toast, the centre's nickname,
        // exactly one Weex refresh and the backend record all reflect the new name.
        AppTestSupport.waitUntil(edit::isFinishing);
        assertEquals("nickname changed", ShadowToast.getTextOfLatestToast());
        assertEquals(newName, text(centre, R.id.nick_group));
        assertEquals(1, pageRefresh.getValues().size());
        assertTrue(queryUser().contains("\"name\":\"" + newName + "\""));
    }

    @Test
    public void avatarFromTheCameraOrAlbumIsTurnedCroppedAndUploaded() throws Exception {
        UserCenterSettingActivity centre = openUserCentre();
        // The album: the gallery's part is a 30x10 picture, which the crop screen gets.
        centre.findViewById(R.id.rela_click_icon).performClick();
        // The avatar menu is a popup whose first child is the take-photo item and second the album
        // item.
        ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("拍照", ((TextView) popup.getChildAt(0)).getText().toString());
        popup.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(app.getCacheDir(), "album.jpg");
        // The gallery's answer is a 30x10 JPEG; the crop request that follows must point to a file
        // of that width.
        ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(centre).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The album result goes straight to a crop request whose data path is the picked picture.
        assertEquals(30, ImageIO.read(new File(shadowOf(centre).getNextStartedActivityForResult().intent.getData().getPath())).getWidth());

        // The camera instead: it is on the device.
        ShadowActivity.IntentForResult shot = takePhoto(centre);
        Uri shotUri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the folder of the capture URI is checked, the FileProvider authority and pictures
        // path; the file name may be anything.
        assertEquals("content://com.valrozo.hls.fileprovider/pictures/", shotUri.toString().replaceAll("[^/]*$", ""));

        // The camera's part: a 40x20 photo taken with the phone turned (EXIF: rotate 90), in the file the URI names.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shotUri.getLastPathSegment());
        // The camera writes to the file named by the URI's last segment in the app's external
        // pictures folder, here a 40x20 JPEG tagged with orientation rotate 90.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera returns no data intent, so the app must read the file it named itself.
        shadowOf(centre).receiveResult(shot.intent, Activity.RESULT_OK, null);

        // The crop screen's part: it gets the upright photo and writes its square result.
        ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // Rotating 40x20 by 90 degrees gives 20x40, so these sizes show the app applied the EXIF
        // rotation before cropping.
        BufferedImage upright = ImageIO.read(new File(crop.intent.getData().getPath()));
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // The crop screen writes a 30x30 result to the output URI the app supplied; an empty
        // result intent completes the crop.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The upload ends with this toast, after which the backend record's headImg must be an
        // image URL that loads.
        AppTestSupport.waitUntil(() -> "head image changed".equals(ShadowToast.getTextOfLatestToast()));
        String user = queryUser();
        // The regex keeps only the headImg value; without that field the whole text remains,
        // failing the prefix check and printing the record.
        String headImg = user.replaceAll(".*\"headImg\":\"([^\"]*)\".*", "$1");
        assertTrue(user, headImg.startsWith("http://source.example/img/"));
        try (InputStream in = new URL(headImg).openStream()) {
            assertNotNull(ImageIO.read(in));
        }
        // Exactly one refresh reaches the Weex page, and the centre's avatar view gets a drawable
        // once the new image loads.
        assertEquals(1, pageRefresh.getValues().size());
        ImageView avatar = centre.findViewById(R.id.icon_group);
        AppTestSupport.waitUntil(() -> avatar.getDrawable() != null);
    }

    /** Fault: the avatar goes to the upload host over https, not plain http. */
    @Test
    public void avatarIsUploadedOverHttps() throws Exception {
        UserCenterSettingActivity centre = openUserCentre();
        File photo = new File(app.getCacheDir(), "avatar.jpg");
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // A list that tolerates being appended to from whatever thread the upload connects on.
        List<String> asked = new CopyOnWriteArrayList<>();
        ProxySelector before = ProxySelector.getDefault();
        // The default ProxySelector is asked about every URL connection; recording scheme, host
        // and path shows which scheme the upload used, and NO_PROXY lets each request go direct.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                asked.add(uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                return List.of(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            new UserCenterUploadPersenter(centre).uploadIconPhoto(photo.getPath());
            AppTestSupport.waitUntil(() -> "head image changed".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored even when the wait fails, so later tests connect normally.
            ProxySelector.setDefault(before);
        }
        assertTrue(asked.toString(), asked.contains("https://upload.example/img/upload"));
        assertFalse(asked.toString(), asked.contains("http://upload.example/img/upload"));
    }

    @Test
    public void weChatIsBoundAndUnbound() throws Exception {
        // Registers WeChat as installed on the device before the binding screen needs it.
        AppTestSupport.installWeChat(app);
        UserCenterSettingActivity centre = openUserCentre();
        row(centre, "WeChat binding").performClick();
        BindAccountActivity bind = open(BindAccountActivity.class, shadowOf(centre).getNextStartedActivity());
        Switch toggle = bind.findViewById(R.id.switch_click);
        TextView nick = bind.findViewById(R.id.title);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // The auth request is rebuilt from the started intent's extras; its state wechat_bind is
        // echoed back in the answer.
        SendAuth.Req request = new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("wechat_bind", request.state);
        SendAuth.Resp answer = new SendAuth.Resp();
        // A code unique to this run; the bound account's name is WeChat- plus this code, which the
        // binding screen must show.
        answer.code = "wxbind" + System.nanoTime();
        answer.state = request.state;
        // The answer is delivered through WXEntryActivity as if it came back from WeChat.
        open(WXEntryActivity.class, AppTestSupport.weChatAnswer(app, answer, WXEntryActivity.class.getName()));
        AppTestSupport.waitUntil(() -> nick.getVisibility() == View.VISIBLE
                && nick.getText().toString().equals("WeChat-" + answer.code));
        assertTrue(toggle.isChecked());
        assertTrue(queryUser().contains("\"isBindWechat\":1"));
        // The user centre is told: the binding screen it opens next shows the bound account.
        AppTestSupport.waitUntil(() -> {
            // Retried until it holds, since the centre learns of the binding asynchronously; each
            // try clicks the row and reads the new intent's extras.
            row(centre, "WeChat binding").performClick();
            Intent again = shadowOf(centre).getNextStartedActivity();
            return again.getIntExtra("isBindWechat", 0) == 1
                    && ("WeChat-" + answer.code).equals(again.getStringExtra("wxNickName"));
        });
        assertEquals("Member", text(centre, R.id.level_group));

        // Tapping the switch while bound keeps it on and starts no WeChat request; only confirming
        // the prompt unbinds, after which the name hides and the record reads isBindWechat 0.
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertNull("no new WeChat request", shadowOf(app).getNextStartedActivity());
        confirmDialog("解除微信绑定后，您将无法使用微信登录库店，确认解绑吗？")
                .findViewById(R.id.dialog_comfirm).performClick();
        AppTestSupport.waitUntil(() -> !toggle.isChecked());
        assertEquals(View.GONE, nick.getVisibility());
        assertTrue(queryUser().contains("\"isBindWechat\":0"));
    }

    /** With a camera on the device, the user picks the camera in the avatar menu; returns the capture started. */
    private ShadowActivity.IntentForResult takePhoto(UserCenterSettingActivity centre) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera; the first popup item then starts the capture for a result.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        centre.findViewById(R.id.rela_click_icon).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        return shadowOf(centre).getNextStartedActivityForResult();
    }

    /** The system recreates the user centre while the camera is in front: the photo still reaches the crop screen. */
    @Test
    public void cameraPhotoSurvivesTheScreenBeingRecreated() throws Exception {
        // Built directly without a sign-in; only the capture and crop path is exercised.
        ActivityController<UserCenterSettingActivity> centre = Robolectric.buildActivity(UserCenterSettingActivity.class).setup();
        ShadowActivity.IntentForResult shot = takePhoto(centre.get());
        Uri shotUri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shotUri.getLastPathSegment()));
        // recreate saves state and replaces the activity; the result goes to the new instance,
        // which must still know the capture file to start the crop.
        centre.recreate();
        shadowOf(centre.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP",
                shadowOf(centre.get()).getNextStartedActivityForResult().intent.getAction());
        centre.pause().stop().destroy();
    }

    /** The network's part: while it is down, no https request gets through. */
    private static void network(boolean up) {
        // Pointing https at a proxy on local port 1 makes each https connection fail while the
        // properties are set; clearing them restores direct connections.
        if (up) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        } else {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "1");
        }
    }

    /** Without a network the user centre drops its spinner, and a bind or unbind keeps the state shown. */
    @Test
    public void failedRequestsLeaveNoSpinnerAndKeepTheBinding() throws Exception {
        AppTestSupport.installWeChat(app);
        // Records each key posted for WeChat user info changes; every bind or unbind attempt must
        // post one even when its request fails.
        List<IssueKey> told = new ArrayList<>();
        OnDataChangeObserver observer = (key, value) -> told.add(key);
        DataChangeNotification.getInstance().addObserver(IssueKey.NOTIFICATION_USERINFO_WECHAT, observer);
        network(false);
        try {
            UserCenterSettingActivity centre = open(UserCenterSettingActivity.class, new Intent(app, UserCenterSettingActivity.class));
            // With the network down the nickname falls back to a dash and the loading dialog is
            // dismissed.
            AppTestSupport.waitUntil(() -> "-".equals(text(centre, R.id.nick_group)));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            BindAccountActivity unbound = open(BindAccountActivity.class, new Intent(app, BindAccountActivity.class));
            Switch toggle = unbound.findViewById(R.id.switch_click);
            // The bind request fails, so the switch stays off and the name view stays hidden once
            // the change is posted.
            toggle.performClick();
            SendAuth.Resp answer = new SendAuth.Resp();
            answer.code = "wxbind" + System.nanoTime();
            answer.state = "wechat_bind";
            open(WXEntryActivity.class, AppTestSupport.weChatAnswer(app, answer, WXEntryActivity.class.getName()));
            AppTestSupport.waitUntil(() -> told.size() == 1);
            assertFalse(toggle.isChecked());
            assertEquals(View.GONE, unbound.findViewById(R.id.title).getVisibility());

            // Started as already bound with a name; the failed unbind must keep the switch on and
            // the name shown.
            BindAccountActivity bound = open(BindAccountActivity.class, new Intent(app, BindAccountActivity.class)
                    .putExtra("isBindWechat", 1).putExtra("wxNickName", "WeChat-me"));
            Switch boundToggle = bound.findViewById(R.id.switch_click);
            boundToggle.performClick();
            confirmDialog("解除微信绑定后，您将无法使用微信登录库店，确认解绑吗？")
                    .findViewById(R.id.dialog_comfirm).performClick();
            AppTestSupport.waitUntil(() -> told.size() == 2);
            assertTrue(boundToggle.isChecked());
            assertEquals("WeChat-me", text(bound, R.id.title));
            assertEquals(View.VISIBLE, bound.findViewById(R.id.title).getVisibility());
        } finally {
            // Restores the network and removes the observer even when an assertion fails, so later
            // tests are unaffected.
            network(true);
            DataChangeNotification.getInstance().removeObserver(observer);
        }
    }
}
