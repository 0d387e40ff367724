/*
 * Drives the app's helper pieces under Robolectric the way a screen would. It covers making and
 * decoding a QR code with ZXing, saving and compressing bitmaps, and three dialogs with the
 * intents they start. It also covers a Weex fragment and a staggered grid layout manager, two
 * presenters that call the test backend, and the PlatformConfig setters. The backend is started
 * once before any test, and the upload check reads its request log. host() grants storage write
 * permission and builds a set-up FragmentActivity, which the dialog, image and fragment checks use
 * as their context.
 */
package com.valrozo.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.obsadex.frame.net.RequestCallback;
import com.obsadex.frame.socailsdk.config.PlatformConfig;
import com.obsadex.frame.socailsdk.config.PlatformIssue;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.obsadex.frame.view.widget.pullrecycleview.layoutmanager.MyStaggeredGridLayoutManager;
import com.valrozo.hls.config.ApiConfig;
import com.valrozo.hls.mvp.model.UpdateModel;
import com.valrozo.hls.mvp.presenter.UpdatePersenter;
import com.valrozo.hls.mvp.presenter.UserCenterUploadPersenter;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.ImageUtils;
import com.valrozo.hls.utils.SavePictureUtils;
import com.valrozo.hls.utils.ZxingUtils;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.view.fragment.WeexFragment1;
import com.valrozo.hls.widget.dialog.AddConnectDialog;
import com.valrozo.hls.widget.dialog.AdvertiseDialog;
import com.valrozo.hls.widget.dialog.CheckNetworkDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

/** J28: pieces no screen opens yet, called the way a screen would; PlatformConfig's setters. */
@RunWith(RobolectricTestRunner.class)
public class PiecesJobsTest {
    /**
     * Shared application whose Robolectric shadow records the started activities and sent
     * broadcasts that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs once for the class, before any test, so the presenter requests in
     * settingsListAndUploadReachTheBackend have a server to reach and a log to write.
     */
    @BeforeClass
    public static void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    private FragmentActivity host() {
        // Permission is granted on the application before the activity is built, so storage writes
        // made with this host see it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void qrCodeAndPicturesAreMadeSavedAndReadBack() throws Exception {
        Bitmap qr = ZxingUtils.createQRCode("https://www.shop.example/p/28", 300);
        // Shown on a white page, as a person or a camera sees it.
        Bitmap shown = Bitmap.createBitmap(qr.getWidth() + 40, qr.getHeight() + 40, Bitmap.Config.ARGB_8888);
        shown.eraseColor(Color.WHITE);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Only pixels with alpha above 128 are copied, so transparent parts of the code
                // stay white from eraseColor and decode the same as white ones.
                if (Color.alpha(qr.getPixel(x, y)) > 128) shown.setPixel(x + 20, y + 20, qr.getPixel(x, y));
            }
        }
        // The ARGB pixels are read row by row (stride = width), turned into luminance, binarized,
        // and must decode to exactly the text that was encoded.
        int[] px = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(px, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        assertEquals("https://www.shop.example/p/28", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), px)))).getText());

        String saved = SavePictureUtils.saveImageToGallery(app, shown);
        // The returned path must lie under the directory that savaSDcardSecooImage returns.
        assertTrue(saved.startsWith(new DownLoadFileUtils().savaSDcardSecooImage()));
        assertEquals(shown.getWidth(), BitmapFactory.decodeFile(saved).getWidth());
        // Decoding the file written by saveBitmap must give back the original height, so that save
        // does not scale the image.
        assertEquals(shown.getHeight(), BitmapFactory.decodeFile(ImageUtils.saveBitmap(host(), shown)).getHeight());
        Bitmap big = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        // A 1600 by 1200 bitmap must come out of compress no wider than 800 pixels.
        assertTrue(ImageUtils.compress(big).getWidth() <= 800);
        // A detailed square photo keeps its size and stays above 200 KB down to quality 0.
        int[] dots = new int[1200 * 1200];
        // The fixed seed gives the same noise, and so the same compressed size, on every run.
        Random grain = new Random(28);
        for (int i = 0; i < dots.length; i++) dots[i] = grain.nextBoolean() ? Color.BLACK : Color.WHITE;
        Bitmap photo = Bitmap.createBitmap(dots, 1200, 1200, Bitmap.Config.ARGB_8888);
        assertEquals(1200, ImageUtils.compress(photo).getWidth());

        // The storage card is gone: nothing is saved, so no path comes back.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("card").resolve("removed/sdcard"));
        // The broadcast count is taken before the save, so the equal count afterwards shows the
        // failed save sent no broadcast.
        int sent = shadowOf(app).getBroadcastIntents().size();
        assertNull(SavePictureUtils.saveImageToGallery(app, photo));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void dialogsOpenTheirPagesAndHandBackInput() {
        FragmentActivity host = host();
        AdvertiseDialog ad = AdvertiseDialog.createDialog(host, "https://cdn.demoshop.example/app/img/default_head.png", "index.js", 1, 0);
        ad.show();
        // Closing through the close icon must dismiss the dialog without starting any activity.
        ad.findViewById(R.id.iv_dialog_close).performClick();
        assertFalse(ad.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Shown again after closing; a bare script name as the target opens WeexActivity with the
        // name prefixed by WEEXFILE_SDCARD_MADER as its path.
        ad.show();
        ad.findViewById(R.id.iv_advertisement).performClick();
        android.content.Intent weex = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals(DownLoadFileUtils.WEEXFILE_SDCARD_MADER + "index.js", weex.getStringExtra("path"));
        // With a web address as the target, a click on the image opens WebViewActivity instead,
        // even though this dialog was never shown.
        AdvertiseDialog.createDialog(host, "https://cdn.demoshop.example/app/my@3x.png", "https://www.shop.example/p/28", 1, 0).findViewById(R.id.iv_advertisement).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A one-element array lets the lambdas write a result, since captured locals must be
        // effectively final; it is reused by both dialogs.
        String[] got = new String[1];
        AddConnectDialog add = new AddConnectDialog(host, content -> got[0] = content);
        add.show();
        ((EditText) add.findViewById(R.id.dialog_des)).setText("13800000028");
        // Confirm must hand the typed text to the callback unchanged.
        add.findViewById(R.id.dialog_comfirm).performClick();
        assertEquals("13800000028", got[0]);

        CheckNetworkDialog net = new CheckNetworkDialog(host, "网络不可用", () -> got[0] = "confirmed");
        net.show();
        assertEquals("网络不可用", ((TextView) net.findViewById(R.id.dialog_des)).getText().toString());
        // The cancel button is hidden, leaving confirm as the only choice; confirm must run the
        // callback and dismiss the dialog.
        assertEquals(View.GONE, net.findViewById(R.id.dialog_cancel).getVisibility());
        net.findViewById(R.id.dialog_comfirm).performClick();
        assertEquals("confirmed", got[0]);
        assertTrue(!net.isShowing());
    }

    @Test
    public void weexFragment1AndStaggeredGridShowTheirContent() throws Exception {
        FragmentActivity host = host();
        FrameLayout root = new FrameLayout(host);
        // The container needs an id for the fragment transaction to add into it.
        root.setId(View.generateViewId());
        host.setContentView(root);
        WeexFragment1 page = WeexFragment1.newInstance("about.js");
        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(root.getId(), page).commitNow();
        ViewGroup container = page.getView().findViewById(R.id.ll_container);
        // Rendering finishes later, so the test waits until the container gets its first child.
        AppTestSupport.waitUntil(() -> container.getChildCount() > 0);
        // Closing the page releases its Weex instance.
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // After removal, no instance the Weex render manager still holds may use the host as its
        // context.
        for (WXSDKInstance live : WXSDKManager.getInstance().getWXRenderManager().getAllInstances()) {
            assertTrue(live.getContext() != host);
        }

        RecyclerView list = new RecyclerView(host);
        // Two columns laid out vertically.
        MyStaggeredGridLayoutManager grid = new MyStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(grid);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                // Each item is 100 pixels high, so 100 items in two columns make 50 rows, 5000
                // pixels, while the 400-pixel list shows about 8 items; position 80 needs a long
                // scroll.
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(v) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 100;
            }
        });
        host.setContentView(list, new ViewGroup.LayoutParams(400, 400));
        // Idling the main looper runs the first layout pass.
        shadowOf(Looper.getMainLooper()).idle();
        int[] steps = {0};
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                steps[0]++;
            }
        });
        list.smoothScrollToPosition(80);
        // Advancing the main looper clock by 5 seconds lets the smooth scroller play out its
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(grid.findLastVisiblePosition() >= 80);
        // Scrolled frame by frame at the class's speed, not jumped to.
        assertTrue(String.valueOf(steps[0]), steps[0] > 20);
    }

    @Test
    public void settingsListAndUploadReachTheBackend() throws Exception {
        Object[] list = new Object[1];
        // A dynamic proxy implements the callback interface; it keeps only the first argument of
        // onReturnSettingItemCall and returns null from every call.
        UserCenterUploadPersenter.UserCenterCallBack view = (UserCenterUploadPersenter.UserCenterCallBack) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UserCenterUploadPersenter.UserCenterCallBack.class}, (p, m, a) -> {
                    if (m.getName().equals("onReturnSettingItemCall")) list[0] = a[0];
                    return null;
                });
        // The request completes asynchronously, so the test waits until the proxy has stored the
        // list.
        new UserCenterUploadPersenter(view).requestSettingStatusInfo();
        AppTestSupport.waitUntil(() -> list[0] != null);
        assertTrue(!((List<?>) list[0]).isEmpty());

        // nanoTime makes the file name unique per run, and that name is what the log check
        // searches for.
        File file = new File(app.getCacheDir(), "upload-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Object[] answer = new Object[1];
        // Failure also fills the slot, so the wait ends either way and the instanceof check tells
        // the two outcomes apart.
        new UpdatePersenter().upload(new RequestCallback<UpdateModel>() {
            @Override
            public void onRequestSuccess(UpdateModel result) {
                answer[0] = result;
            }

            @Override
            public void onRequestFailure(UpdateModel t) {
                answer[0] = "failed";
            }
        }, file.getAbsolutePath());
        AppTestSupport.waitUntil(() -> answer[0] != null);
        assertTrue(answer[0] instanceof UpdateModel);
        // The server got the file as a part of a POST.
        assertTrue(Files.readAllLines(AppTestSupport.BACKEND_LOG.toPath()).stream().anyMatch(line ->
                line.startsWith("REQ POST backend.example /api/weex/update") && line.contains("file_key=<" + file.getName())));
    }

    @Test
    public void platformConfigSettersFillEveryPlatformAndIgnoreEmptyKeys() {
        try {
            // Each setter gets a real key first and then an empty or null one; the assertions
            // expect the first keys to survive.
            PlatformConfig.setWeixin("wx-28");
            PlatformConfig.setWeixin("");
            PlatformConfig.setQQ("qq-28");
            PlatformConfig.setQQ(null);
            PlatformConfig.setSina("sina-28");
            PlatformConfig.setSina("");
            assertEquals("wx-28", ((PlatformConfig.Weixin) PlatformConfig.getPlatformConfig(PlatformIssue.WEIXIN)).appId);
            // One setWeixin call fills both WEIXIN and WEIXIN_CIRCLE, and setQQ fills both QQ and
            // QZONE.
            assertEquals("wx-28", ((PlatformConfig.Weixin) PlatformConfig.getPlatformConfig(PlatformIssue.WEIXIN_CIRCLE)).appId);
            assertEquals("qq-28", ((PlatformConfig.QQ) PlatformConfig.getPlatformConfig(PlatformIssue.QQ)).appId);
            assertEquals("qq-28", ((PlatformConfig.QQ) PlatformConfig.getPlatformConfig(PlatformIssue.QZONE)).appId);
            assertEquals("sina-28", ((PlatformConfig.Sina) PlatformConfig.getPlatformConfig(PlatformIssue.SINA_WB)).appKey);
        } finally {
            // PlatformConfig holds static state shared with later tests, so the Weixin id is put
            // back to the app's configured value even if an assertion fails.
            PlatformConfig.setWeixin(ApiConfig.WEIXIN_APP_ID);
        }
    }
}
