/*
 * Plays the WeChat login, payment and sharing jobs from a Weex page under Robolectric and checks
 * both what the app hands to WeChat and what comes back to the page. Each test opens a page with
 * weexPage and calls its "event" module by method name. Results are read back through the shadow
 * application: nextStarted and nextShare take the next started intent and rebuild the WeChat
 * request from its extras, popup waits for a new share popup, tap clicks a button in it and clip
 * reads the clipboard. The backend starts once per class, while setUp registers WeChat and grants
 * storage before every test.
 */
package com.valrozo.hls;

import static com.valrozo.hls.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.SimpleJSCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valrozo.hls.config.ApiConfig;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.weex.module.WeexModule;
import com.valrozo.hls.widget.share.SharePeopleWindow;
import com.valrozo.hls.wxapi.WXEntryActivity;
import com.valrozo.hls.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** J19 (Weex API WeChat) and J20 (sharing), played from a Weex page. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    /**
     * Robolectric's application for the current test, read again in each setUp.
     */
    private Application app;

    private static final String IMG = "https://cdn.demoshop.example/app/home@3x.png";
    private static final String IMG2 = "https://cdn.demoshop.example/app/active_ins@3x.png";
    /**
     * Expected verbatim as the webpage URL of link shares and as the clipboard text after a link
     * copy.
     */
    private static final String LINK = "https://www.shop.example/p/7";

    @BeforeClass
    public static void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.installWeChat(app);
        // WeChat announces which requests it supports (a version that takes mini programs).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.tencent.mm")
                .applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        // The gallery, poster and system-share tests write image files to external storage, so the
        // grant is set before every test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so the condition stores what it found
     * in the one-element array; the array is needed because a lambda can't assign a local
     * variable.
     */
    private Intent nextStarted() throws Exception {
        Intent[] got = new Intent[1];
        waitUntil(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        return got[0];
    }

    private SendMessageToWX.Req nextShare() throws Exception {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The share request travels as the intent's extras, so fromBundle rebuilds its scene and
        // message from them.
        req.fromBundle(nextStarted().getExtras());
        return req;
    }

    /** Calls a share method and returns the popup it opens. */
    private PopupWindow popup(WXSDKInstance page, String method, String params) throws Exception {
        // The popup is matched by reference: only a PopupWindow object other than the one shown
        // before the call ends the wait, so a method that opens no new popup keeps the wait going.
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        page.callModuleMethod("event", method, params);
        waitUntil(() -> shadowOf(app).getLatestPopupWindow() != before);
        return shadowOf(app).getLatestPopupWindow();
    }

    private static void tap(PopupWindow popup, int id) {
        // Throws a NullPointerException when the id is not inside this popup's content view.
        popup.getContentView().findViewById(id).performClick();
    }

    private String clip() {
        // Reads the first item of the primary clip; String.valueOf turns a missing text into the
        // string "null", which no assertion here expects.
        return String.valueOf(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
    }

    /** A Weex page opened the way openPage opens one, and the page's instance. */
    private WXSDKInstance weexPage() throws Exception {
        // startAct only queues the intent; building WeexActivity with that same intent and running
        // setup is what creates the page, and the loop then finds the Weex instance whose context
        // is that activity.
        WeexActivity.startAct(app, WeexModule.jsonRequest("{\"pageType\":2,\"path\":\"index.js\"}", true));
        Activity page = Robolectric.buildActivity(WeexActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        for (WXSDKInstance i : WXSDKManager.getInstance().getWXRenderManager().getAllInstances()) {
            if (i.getContext() == page) return i;
        }
        throw new AssertionError("no Weex instance");
    }

    @Test
    public void wechatAuthAndPaymentAnswersReachThePage() throws Exception {
        WXSDKInstance page = weexPage();
        SimpleJSCallback auth = new SimpleJSCallback();
        page.callModuleMethod("event", "wechatAuth", auth);
        // wechatAuth hands WeChat an auth request; its extras are read back to check the state
        // value the app sets, and that state is echoed in the answer below.
        SendAuth.Req req = new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("wechat_author", req.state);
        SendAuth.Resp authResp = new SendAuth.Resp();
        authResp.code = "CODE-19";
        authResp.state = req.state;
        // The answer comes back the way WeChat returns one, by starting the app's entry activity
        // with an intent built from the response; the page's callback then holds a map with the
        // code.
        Robolectric.buildActivity(WXEntryActivity.class,
                AppTestSupport.weChatAnswer(app, authResp, "com.valrozo.hls.wxapi.WXEntryActivity")).setup();
        assertEquals("CODE-19", ((Map<?, ?>) auth.getLastValue()).get("code"));

        SimpleJSCallback pay = new SimpleJSCallback();
        page.callModuleMethod("event", "requestPayment", "{\"appid\":\"" + ApiConfig.WEIXIN_APP_ID
                + "\",\"partnerid\":\"pa1\",\"prepayid\":\"pp1\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\","
                + "\"timestamp\":\"1700000000\",\"sign\":\"s1\"}", pay);
        PayReq payReq = new PayReq();
        payReq.fromBundle(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals("pp1", payReq.prepayId);
        PayResp payResp = new PayResp();
        // The value is only checked to reach the page's callback unchanged as errCode.
        payResp.errCode = -2;
        Robolectric.buildActivity(WXPayEntryActivity.class,
                AppTestSupport.weChatAnswer(app, payResp, "com.valrozo.hls.wxapi.WXPayEntryActivity")).setup();
        assertEquals(-2, ((Map<?, ?>) pay.getLastValue()).get("errCode"));
    }

    @Test
    public void sharePopupSendsFriendMomentsLinkAndPoster() throws Exception {
        WXSDKInstance page = weexPage();
        String params = "{\"title\":\"T20\",\"subTitle\":\"S20\",\"thumburl\":\"" + IMG + "\",\"sharelink\":\"" + LINK
                + "\",\"createImage\":\"" + IMG2 + "\"}";
        // Each share call opens a fresh popup; the three buttons send to a chat (WXSceneSession),
        // send to moments (WXSceneTimeline) and copy the link.
        tap(popup(page, "share", params), R.id.share_weixin);
        SendMessageToWX.Req friend = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(LINK, ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
        assertEquals("T20", friend.message.title);
        // A non-null thumbData means the thumbnail at IMG was fetched and attached to the message.
        assertNotNull(friend.message.thumbData);
        tap(popup(page, "share", params), R.id.share_pengyouquan);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, nextShare().scene);
        tap(popup(page, "share", params), R.id.share_lianjie);
        assertEquals(LINK, clip());
        PopupWindow invite = popup(page, "share", params);
        // The picture button opens a second popup, the poster, instead of sending; its weixin
        // button then sends the createImage picture as an image file whose path ends with that
        // URL's file name.
        tap(invite, R.id.share_picture);
        PopupWindow poster = shadowOf(app).getLatestPopupWindow();
        assertNotSame(invite, poster);
        tap(poster, R.id.share_weixin);
        SendMessageToWX.Req picture = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, picture.scene);
        assertTrue(((WXImageObject) picture.message.mediaObject).imagePath.endsWith("active_ins@3x.png"));
    }

    @Test
    public void productAndWechatSharesCarryThePageFields() throws Exception {
        WXSDKInstance page = weexPage();
        String mini = "{\"title\":\"P20\",\"thumburl\":\"" + IMG + "\",\"sharelink\":\"" + LINK
                + "\",\"isWXMiniPro\":\"1\",\"wxMiniUsername\":\"gh_20\",\"path\":\"pages/p?id=7\"}";
        tap(popup(page, "productShare", mini), R.id.share_weixin);
        // With isWXMiniPro set, the message carries a mini program; only the prefix of userName is
        // pinned, so anything after gh_20 is left unchecked.
        WXMiniProgramObject product = (WXMiniProgramObject) nextShare().message.mediaObject;
        assertTrue(product.userName.startsWith("gh_20"));
        page.callModuleMethod("event", "wechatShare", mini);
        assertTrue(((WXMiniProgramObject) nextShare().message.mediaObject).userName.startsWith("gh_20"));
        // Without the mini program fields the same wechatShare method sends a web page to a chat,
        // while wechatTimeLineShare sends it to moments.
        String link = "{\"title\":\"L20\",\"sharelink\":\"" + LINK + "\"}";
        page.callModuleMethod("event", "wechatShare", link);
        SendMessageToWX.Req friend = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(LINK, ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
        page.callModuleMethod("event", "wechatTimeLineShare", link);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, nextShare().scene);

        // The poster: origin image and QR code drawn into one picture, the title copied.
        PopupWindow poster = popup(page, "textImageShare", "{\"title\":\"Poster20\",\"originImageUrl\":\"" + IMG
                + "\",\"qrCodeImageUrl\":\"" + IMG2 + "\"}");
        System.gc();
        // textImageShare has already copied the title to the clipboard once its popup is open.
        assertEquals("Poster20", clip());
        ImageView image = poster.getContentView().findViewById(R.id.invi_people_image);
        // The tap waits until the poster's ImageView holds a bitmap, so the shared file is the
        // drawn picture.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        tap(poster, R.id.share_pengyouquan);
        SendMessageToWX.Req shared = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, shared.scene);
        Bitmap sent = BitmapFactory.decodeFile(((WXImageObject) shared.message.mediaObject).imagePath);
        // The sent file is the composed poster, 1080 by 1920 pixels, not either source image.
        assertEquals(1080, sent.getWidth());
        assertEquals(1920, sent.getHeight());
    }

    @Test
    public void galleryAndSystemSharesHandOverEveryImage() throws Exception {
        WXSDKInstance page = weexPage();
        String imgs = "{\"content\":\"Copy 20\",\"imgs\":[\"" + IMG + "\",\"" + IMG2 + "\"]}";
        // downPicture copies the content to the clipboard and saves each image to the gallery; its
        // tip counts saved files, so "2/2" means both of the two URLs were written.
        PopupWindow save = popup(page, "downPicture", imgs);
        assertEquals("Copy 20", clip());
        TextView tip = save.getContentView().findViewById(R.id.share_tips2);
        waitUntil(() -> tip.getText().toString().contains("2/2"));
        // The gallery folder path comes from the app's own helper, so the test looks where the app
        // saves.
        String gallery = new DownLoadFileUtils().savaSDcardSecooImage();
        assertTrue(new File(gallery + "home@3x.png").exists() && new File(gallery + "active_ins@3x.png").exists());
        // share_open_wechat starts WeChat's launcher screen by its class name.
        tap(save, R.id.share_open_wechat);
        assertEquals("com.tencent.mm.ui.LauncherUI", nextStarted().getComponent().getClassName());

        page.callModuleMethod("event", "systemSharePicture", imgs);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent; streams unwraps it, and both images must be in
        // its EXTRA_STREAM list.
        assertEquals(2, streams(chooser).size());

        // Earlier files ending in QR_code.png are removed first, so the files read below are only
        // those downImages writes.
        for (File f : qrFiles(gallery)) f.delete();
        page.callModuleMethod("event", "downImages", "{\"images\":[\"" + IMG + "\",\"" + IMG2 + "\"]}");
        // Two starts of WeChat's launcher are expected for the two images.
        assertEquals("com.tencent.mm.ui.LauncherUI", nextStarted().getComponent().getClassName());
        assertEquals("com.tencent.mm.ui.LauncherUI", nextStarted().getComponent().getClassName());
        // Each image is kept whole in a file of its own.
        Set<String> kept = new HashSet<>();
        // ISO_8859_1 maps each byte to one char without loss, so the strings compare file contents
        // exactly; sets make the check ignore order.
        for (File f : qrFiles(gallery)) kept.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        Set<String> sent = new HashSet<>();
        for (String img : new String[]{IMG, IMG2}) {
            try (InputStream in = new URL(img).openStream()) {
                sent.add(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        assertEquals(sent, kept);

        // One share window used for a second batch hands over that batch's images only.
        SharePeopleWindow window = new SharePeopleWindow((Activity) page.getContext());
        window.downloadImageAndShareToWechat(LINK, new JSONArray().put(IMG));
        assertEquals(1, streams(nextStarted()).size());
        window.downloadImageAndShareToWechat(LINK, new JSONArray().put(IMG2));
        List<Uri> second = streams(nextStarted());
        assertEquals(1, second.size());
        assertTrue(second.get(0).getPath().endsWith("active_ins@3x.png"));
    }

    private static File[] qrFiles(String gallery) {
        // listFiles returns null when the folder is missing; the filter keeps only names ending in
        // QR_code.png.
        return new File(gallery).listFiles((dir, name) -> name.endsWith("QR_code.png"));
    }

    private static List<Uri> streams(Intent chooser) {
        // The chooser's EXTRA_INTENT is the wrapped send intent; its EXTRA_STREAM list holds the
        // image URIs.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** Which invite-popup buttons show: picture, moments, link (V visible, G gone). */
    private String buttons(WXSDKInstance page, String params) throws Exception {
        PopupWindow p = popup(page, "share", params);
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.share_picture, R.id.share_pengyouquan, R.id.share_lianjie}) {
            b.append(p.getContentView().findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
        }
        p.dismiss();
        return b.toString();
    }

    @Test
    public void sharePopupShowsOnlyTheButtonsItsInputAllows() throws Exception {
        WXSDKInstance page = weexPage();
        // Only createImage: picture and moments show, link is gone (VVG). Only sharelink: moments
        // and link show (GVV). A null sharelink and no image hide all three (GGG).
        assertEquals("VVG", buttons(page, "{\"createImage\":\"" + IMG2 + "\"}"));
        assertEquals("GVV", buttons(page, "{\"sharelink\":\"" + LINK + "\"}"));
        assertEquals("GGG", buttons(page, "{\"title\":\"none\",\"sharelink\":null}"));
    }
}
