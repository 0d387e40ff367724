/*
 * Checks the Weex "event" module's user, device, dialog, viewer and picker calls. It invokes them
 * on a Weex page through the call and openWeex helpers shared with WeexPageJobsTest, and reads
 * each answer from a SimpleJSCallback. Robolectric stands in for the device: a shadowed Geocoder
 * gives one fixed address, a local content provider serves two contacts, and shadow services
 * supply network state, location and permissions. When a call opens another screen, the test takes
 * the launch with next(), builds that screen, and hands its result back to the page with
 * receiveResult.
 */
package com.valrozo.hls;

import static com.valrozo.hls.WeexPageJobsTest.call;
import static com.valrozo.hls.WeexPageJobsTest.openWeex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taobao.weex.bridge.SimpleJSCallback;
import com.valrozo.hls.contact.ContactsActivity;
import com.valrozo.hls.location.views.MainActivity;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.utils.CropUtils;
import com.valrozo.hls.view.activity.ImageScaleActivity;
import com.valrozo.hls.view.activity.LoginActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.WeChatCaptureActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.weex.module.WeexModule;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** J16-J18: the "event" module's user/device, dialog/viewer and picker API, called from a Weex page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeexApiJobsTest.DeviceGeocoder.class)
public class WeexApiJobsTest {

    /** The device's geocoder: answers one address for any position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Robolectric uses this in place of Geocoder.getFromLocation for every test of the class,
         * as the Config annotation names it. Position and max are ignored and one fixed address is
         * returned. j18 expects that address's line, province, city and district from the map
         * picker.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "1 Riverside Road");
            address.setAdminArea("Zhejiang");
            address.setLocality("Hangzhou");
            address.setSubLocality("Xihu");
            return Collections.singletonList(address);
        }
    }

    /** The contacts provider's rows. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Rows ignore the URI, selection and sort order, and give two contacts in the requested
         * projection. Each row has two values, so MatrixCursor accepts them only when exactly two
         * columns are asked for. The columns must come in name-then-number order for the values to
         * line up with the picker's answer.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann Lee", "13800000001"});
            cursor.addRow(new Object[]{"Bo Wu", "13800000002"});
            return cursor;
        }
        /**
         * The other provider operations do nothing, since the tests only read contacts.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for the whole class. j16's sign-in then waits on the SMS code that
        // AppTestSupport reports for the phone.
        AppTestSupport.startBackend();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent next() {
        // Pops the next pending activity launch, or returns null when none is pending.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Map<?, ?> last(SimpleJSCallback callback) {
        // Map answers arrive as the callback's last value; a non-map answer makes this cast throw.
        return (Map<?, ?>) callback.getLastValue();
    }

    private static WeexActivity page() throws Exception {
        // Every test works on a page opened with pageType 2 and the path index.js.
        return openWeex("{\"pageType\":2,\"path\":\"index.js\"}");
    }

    /**
     * The phone number is "139" plus the current time in milliseconds modulo 10^8, zero-padded to
     * eight digits, so it changes between runs. At 1234567890123 ms it is "13967890123".
     */
    @Test
    public void j16_userAndDeviceApi() throws Exception {
        // The user signs in by SMS code.
        String phone = String.format("139%08d", System.currentTimeMillis() % 100000000L);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone_edittext)).setText(phone);
        login.findViewById(R.id.register_yanzheng_btn).performClick();
        // The code shows up later, so the wait polls until one exists for this number. A lookup
        // that throws counts as not yet.
        AppTestSupport.waitUntil(() -> { try { return AppTestSupport.smsCode(phone) != null; } catch (Exception e) { return false; } });
        ((EditText) login.findViewById(R.id.register_verification_text)).setText(AppTestSupport.smsCode(phone));
        login.findViewById(R.id.loginBtn).performClick();
        // Sign-in is done once LoginInitModel holds a non-empty app id; only then is the tab
        // screen built from its launch. The tab screen is kept because setStatusBarColor is
        // checked on its window.
        AppTestSupport.waitUntil(() -> !LoginInitModel.getInstance().getAppId().isEmpty());
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next()).setup().get();

        WeexActivity page = page();
        SimpleJSCallback user = new SimpleJSCallback();
        call(page, "getUserInfo", user);
        assertEquals(phone, last(user).get("phone"));
        assertEquals(LoginInitModel.getInstance().getAppId(), last(user).get("appId"));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SimpleJSCallback netType = new SimpleJSCallback();
        call(page, "getNetType", netType);
        // With an active Wi-Fi network, getNetType answers 1.
        assertEquals(1, netType.getLastValue());
        SimpleJSCallback network = new SimpleJSCallback();
        // network subscribes rather than answering once. The network switches to mobile and then
        // to none, and the main looper is idled so each broadcast is delivered. The values are
        // then exactly 2 and 0, so the call itself sent nothing for the Wi-Fi state.
        call(page, "network", network);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2, 0), network.getValues());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SimpleJSCallback location = new SimpleJSCallback();
        // The GPS provider is enabled with a last known fix, and both location permissions are
        // granted. The answer gives the coordinates as strings under lat and lng.
        call(page, "getLocation", location);
        assertEquals("30.25", last(location).get("lat"));
        assertEquals("120.15", last(location).get("lng"));

        call(page, "phone", "4008001234", new SimpleJSCallback());
        // phone opens the dialer with a tel: URI; ACTION_DIAL does not place the call.
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        View decor = tabs.getWindow().getDecorView();
        // 0 clears the light-status-bar flag and 1 sets it, as read from the tab screen's decor
        // view.
        call(page, "setStatusBarColor", 0);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        call(page, "setStatusBarColor", 1);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    }

    @Test
    public void j17_dialogsAndViewers() throws Exception {
        WeexActivity page = page();
        SimpleJSCallback price = new SimpleJSCallback();
        // The dialog title is the productName. The confirmed text comes back as the string "99"
        // under price; lowPrice and highPrice are sent but not checked.
        call(page, "modifyPrice", "{\"productName\":\"Silk scarf\",\"lowPrice\":\"90\",\"highPrice\":\"120\"}", price);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Silk scarf", ((android.widget.TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialog_des)).setText("99");
        dialog.findViewById(R.id.dialog_comfirm).performClick();
        assertEquals("99", last(price).get("price"));

        // A page leaves out both flags: the ad opens its link with the default bars.
        call(page, "showImageAlert", "{\"imageUrl\":\"https://cdn.demoshop.example/app/my@3x.png\",\"linkUrl\":\"https://www.shop.example/p/17\"}");
        View plain = ShadowDialog.getLatestDialog().findViewById(R.id.iv_advertisement);
        // The ad image gets its click listener only some time after the dialog shows, so the tap
        // waits for it.
        AppTestSupport.waitUntil(plain::hasOnClickListeners);
        plain.performClick();
        Intent web = next();
        // Reading with -1 as the default proves both extras were set. The missing flags became 1
        // for the navigation bar and 0 for the transparent status bar.
        assertEquals(1, web.getIntExtra("visibleNavigateBar", -1));
        assertEquals(0, web.getIntExtra("transparentStatusBar", -1));

        call(page, "showImageAlert", "{\"imageUrl\":\"https://cdn.demoshop.example/app/home@3x.png\","
                + "\"linkUrl\":\"https://static.example/weex/help.js\",\"visibleNavigateBar\":true,\"transparentStatusBar\":false}");
        android.app.Dialog ad = ShadowDialog.getLatestDialog();
        View image = ad.findViewById(R.id.iv_advertisement);
        AppTestSupport.waitUntil(() -> image.hasOnClickListeners());
        image.performClick();
        Intent link = next();
        // This link, a .js script, opens a Weex screen with that path and keeps the page's
        // visibleNavigateBar.
        assertEquals(WeexActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://static.example/weex/help.js", link.getStringExtra("path"));
        assertEquals(1, link.getIntExtra("visibleNavigateBar", -1));

        call(page, "viewImages", "{\"images\":[\"https://cdn.demoshop.example/app/home@3x.png\","
                + "\"https://cdn.demoshop.example/app/my@3x.png\",\"https://cdn.demoshop.example/app/ins@3x.png\"],\"index\":2}");
        ImageScaleActivity viewer = Robolectric.buildActivity(ImageScaleActivity.class, next()).setup().get();
        // index is zero-based, so index 2 of three images shows as "3/3".
        assertEquals("3/3", ((android.widget.TextView) viewer.findViewById(R.id.image_scale_count)).getText().toString());
    }

    @Test
    public void j18_pickers() throws Exception {
        WeexActivity page = page();
        // openMap: the system asks for location; the user grants it; the picker answers from the device position.
        SimpleJSCallback map = new SimpleJSCallback();
        call(page, "openMap", map);
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app()).grantPermissions(perms);
        // Once the grant is reported, with request code 1 and both results 0 (PERMISSION_GRANTED),
        // the map screen's launch is pending.
        page.onRequestPermissionsResult(1, perms, new int[]{0, 0});
        Intent mapIntent = next();
        assertEquals(MainActivity.class.getName(), mapIntent.getComponent().getClassName());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.5);
        here.setLongitude(120.25);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, mapIntent).setup().get();
        // The map screen finishes by itself once it has the device position. Its result code and
        // data are then handed to the page as the answer to its launch.
        AppTestSupport.waitUntil(picker::isFinishing);
        shadowOf(page).receiveResult(mapIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A TreeMap sorts the keys, so the comparison does not depend on the answer map's order.
        // Address, province, city and district come from DeviceGeocoder; lat and lon come from the
        // last known fix.
        assertEquals("{address=1 Riverside Road, city=Hangzhou, district=Xihu, isSuccess=true, lat=30.5, lon=120.25, "
                + "province=Zhejiang}", new TreeMap<>(last(map)).toString());

        // openContact: the user taps the second contact.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SimpleJSCallback contact = new SimpleJSCallback();
        call(page, "openContact", contact);
        Intent contactsIntent = next();
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, contactsIntent).setup().get();
        ListView list = contacts.findViewById(R.id.lv_contacts);
        // Position 1 is the second row the Contacts provider serves, so the answer names Bo Wu.
        list.performItemClick(null, 1, 1);
        shadowOf(page).receiveResult(contactsIntent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("{isSuccess=true, name=Bo Wu, phone=13800000002}", new TreeMap<>(last(contact)).toString());

        // openScan takes an empty argument and opens the capture screen.
        call(page, "openScan", "");
        assertEquals(WeChatCaptureActivity.class.getName(), next().getComponent().getClassName());

        // uploadImage: the gallery hands a photo taken sideways, the crop screen writes its square.
        SimpleJSCallback upload = new SimpleJSCallback();
        call(page, "uploadImage", upload);
        Intent pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(app().getCacheDir(), "gallery.jpg");
        // The gallery's answer is a 40x20 JPEG whose EXIF orientation asks for a 90-degree
        // rotation.
        writeJpeg(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = next();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds of the file handed to the crop screen are decoded. It is 20 wide by 40
        // high, so the photo was turned upright by its EXIF orientation before cropping.
        BitmapFactory.decodeFile(crop.getData().getPath(), bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        // The crop output is written at CropUtils.getPath() and the result intent is empty, so the
        // page takes the square from that path. Its answer comes later, so the test waits for it.
        writeJpeg(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), new File(CropUtils.getPath()));
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent());
        AppTestSupport.waitUntil(() -> upload.getLastValue() != null);
        assertEquals(true, last(upload).get("isSuccess"));
        String imageUrl = (String) last(upload).get("imageUrl");
        assertTrue(imageUrl, imageUrl.startsWith("http://livesource.imagehost.example/img/"));
        try (InputStream in = new URL(imageUrl).openStream()) {
            // The uploaded file is fetched back from the returned address. It starts with 0xFF
            // 0xD8, the JPEG start-of-image marker.
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws Exception {
        // The parent directory is created first, for a target such as the crop output path.
        // Compression uses quality 90, and try-with-resources closes the stream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
