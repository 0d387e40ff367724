/*
 * WeChat login, sharing and payment through the WeChat open SDK. Every public entry first gets an
 * IWXAPI from createWXAPI, which shows a toast and returns null when WeChat is not installed, so
 * no request is sent. The share methods then read an image on a background thread with loadBitmap
 * and build the message on the UI thread in the callback. toThumbData shrinks the image to fit the
 * SDK's thumbnail byte limit, and sendMessage sends it. Login and payment send their requests
 * directly without loading any image.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.obsadex.frame.socailsdk.config.PlatformConfig;
import com.obsadex.frame.socailsdk.config.PlatformIssue;
import com.obsadex.frame.utils.UtilsToast;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * 微信授权登录、分享和支付（微信开放 SDK）。appId 取自 PlatformConfig 的 WEIXIN 配置。
 * 未安装微信时提示"未安装微信客户端"，不发送请求。微信的回应由 wxapi.WXEntryActivity /
 * WXPayEntryActivity 接收。
 * 分享场景：0 微信好友，1 朋友圈。
 */
public class WeiXinDataManager {
    /**
     * Longest side, in pixels, of thumbnails for web page and image shares.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Longest side for mini program covers, and also the size of the app-icon fallback bitmap.
     */
    private static final int MINI_PROGRAM_THUMB_SIZE = 500;

    private static WeiXinDataManager instance;

    /**
     * Created lazily on the first call; the instance holds no state.
     */
    public static WeiXinDataManager getInstance() {
        if (instance == null) {
            instance = new WeiXinDataManager();
        }
        return instance;
    }

    /**
     * 微信授权登录，state 原样带回：wechat_login / wechat_bind / wechat_author
     */
    public void wechatAuthorLogin(Context context, String state) {
        // Returns silently when WeChat is missing, because createWXAPI has already shown the
        // toast.
        IWXAPI api = createWXAPI(context);
        if (api == null) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope. The state string comes back unchanged in the response, and
        // the entry activity uses it to route the code.
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.sendReq(req);
    }

    /**
     * 分享网页，缩略图为网络图片（localImage 为 false）或本地图片路径（localImage 为 true）。
     * 没有网页地址而有本地图片时，分享这张图片。
     */
    public void shareWechat(final Activity activity, final int scene, final String title, final String description,
                            final String url, final String thumbUrl, final boolean localImage) {
        // With url empty, localImage true and thumbUrl a file path, the call becomes a plain image
        // share of that file instead of a web page with no link.
        if (TextUtils.isEmpty(url) && localImage && !TextUtils.isEmpty(thumbUrl)) {
            shareWechat(activity, scene, title, description, thumbUrl, true);
            return;
        }
        // Checked before the download starts, so no image is fetched when WeChat is missing.
        final IWXAPI api = createWXAPI(activity);
        if (api == null) {
            return;
        }
        loadBitmap(activity, thumbUrl, localImage, new OnBitmapLoaded() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = description;
                // Null when the thumbnail could not be loaded; the web page is then sent without a
                // thumbnail.
                msg.thumbData = toThumbData(bitmap, THUMB_SIZE, WXMediaMessage.THUMB_LENGTH_LIMIT);
                sendMessage(api, msg, scene);
            }
        });
    }

    /**
     * 分享图片：localImage 为 true 时 imagePath 是本地文件路径，否则是图片地址（先下载）
     */
    public void shareWechat(final Activity activity, final int scene, final String title, final String description,
                            final String imagePath, final boolean localImage) {
        final IWXAPI api = createWXAPI(activity);
        if (api == null) {
            return;
        }
        // The image is loaded in both modes: for a local file it only supplies the thumbnail, and
        // for a URL it is also the shared image.
        loadBitmap(activity, imagePath, localImage, new OnBitmapLoaded() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                WXImageObject imageObject;
                // A local image is shared by its path even if decoding failed; in that case the
                // thumbnail is null.
                if (localImage) {
                    imageObject = new WXImageObject();
                    imageObject.setImagePath(imagePath);
                } else if (bitmap != null) {
                    imageObject = new WXImageObject(bitmap);
                } else {
                    // When a remote image fails to download, nothing is sent.
                    UtilsToast.showToast("下载失败");
                    return;
                }
                WXMediaMessage msg = new WXMediaMessage(imageObject);
                msg.title = title;
                msg.description = description;
                msg.thumbData = toThumbData(bitmap, THUMB_SIZE, WXMediaMessage.THUMB_LENGTH_LIMIT);
                sendMessage(api, msg, scene);
            }
        });
    }

    /**
     * 分享小程序（只能分享给好友），webpageUrl 为低版本微信打开的网页
     */
    public void shareMiniProject(final Activity activity, final String userName, final String path, final String webpageUrl,
                                 final String title, final String description, String thumbUrl) {
        final IWXAPI api = createWXAPI(activity);
        if (api == null) {
            return;
        }
        loadBitmap(activity, thumbUrl, false, new OnBitmapLoaded() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                miniProgram.webpageUrl = webpageUrl;
                // Opens the released version of the mini program.
                miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                miniProgram.userName = userName;
                miniProgram.path = path;
                WXMediaMessage msg = new WXMediaMessage(miniProgram);
                msg.title = title;
                msg.description = description;
                // 小程序消息必须有缩略图，封面读取失败时用应用图标
                if (bitmap == null) {
                    bitmap = getAppIcon(activity);
                }
                // Uses the larger mini program size and byte limit. After the icon fallback the
                // bitmap is a 500×500 image, so the message always carries thumb data.
                msg.thumbData = toThumbData(bitmap, MINI_PROGRAM_THUMB_SIZE, WXMediaMessage.MINI_PROGRAM__THUMB_LENGHT);
                // Always sent to a chat, whatever scene the other share methods would take.
                sendMessage(api, msg, SendMessageToWX.Req.WXSceneSession);
            }
        });
    }

    /**
     * 微信支付，参数为页面传来的统一下单结果：appid、partnerid、prepayid、package、noncestr、timestamp、sign
     */
    public void payWithWXPayAndParams(Map<String, String> params, Activity activity) {
        IWXAPI api = createWXAPI(activity);
        if (api == null) {
            return;
        }
        // Fields are copied by key; a missing key leaves its field null, and the request is sent
        // as it is.
        PayReq req = new PayReq();
        req.appId = params.get("appid");
        req.partnerId = params.get("partnerid");
        req.prepayId = params.get("prepayid");
        req.packageValue = params.get("package");
        req.nonceStr = params.get("noncestr");
        req.timeStamp = params.get("timestamp");
        req.sign = params.get("sign");
        api.sendReq(req);
    }

    /**
     * 创建并注册 IWXAPI；未安装微信时提示并返回 null
     */
    private IWXAPI createWXAPI(Context context) {
        // Read from the shared platform config; the cast assumes the WEIXIN entry is a
        // PlatformConfig.Weixin.
        String appId = ((PlatformConfig.Weixin) PlatformConfig.getPlatformConfig(PlatformIssue.WEIXIN)).appId;
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        if (!api.isWXAppInstalled()) {
            UtilsToast.showToast("未安装微信客户端");
            return null;
        }
        // Registration happens only after the install check, and on every call.
        api.registerApp(appId);
        return api;
    }

    private void sendMessage(IWXAPI api, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Uses the current time as the transaction id, so two sends in the same millisecond share
        // it.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Scene 1 maps to Moments; 0 and any other value map to a chat.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private interface OnBitmapLoaded {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * 在子线程读取图片（本地文件或网络地址），再回到主线程回调；读取失败或地址为空时回调 null
     */
    private void loadBitmap(final Activity activity, final String pathOrUrl, final boolean localImage,
                            final OnBitmapLoaded callback) {
        // Runs the blocking read off the UI thread, since Android does not allow network access on
        // the main thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                final Bitmap bitmap = readBitmap(pathOrUrl, localImage);
                // Delivers the result on the UI thread, so message building and sendReq run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(bitmap);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns null for an empty path or URL, for a failed read, and for data that BitmapFactory
     * cannot decode.
     */
    private static Bitmap readBitmap(String pathOrUrl, boolean localImage) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return null;
        }
        if (localImage) {
            // Local paths are decoded straight from the file; decodeFile returns null on failure
            // instead of throwing.
            return BitmapFactory.decodeFile(pathOrUrl);
        }
        InputStream in = null;
        try {
            in = new URL(pathOrUrl).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed whether or not decoding succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the app icon onto an opaque white 500×500 canvas, so transparent areas of the icon
     * come out white in the JPEG thumbnail.
     */
    private static Bitmap getAppIcon(Context context) {
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap bitmap = Bitmap.createBitmap(MINI_PROGRAM_THUMB_SIZE, MINI_PROGRAM_THUMB_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        icon.setBounds(0, 0, MINI_PROGRAM_THUMB_SIZE, MINI_PROGRAM_THUMB_SIZE);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * 把图片缩小到最长边 maxSide 以内并压缩为 JPEG，直到不超过 limit 字节
     */
    private static byte[] toThumbData(Bitmap bitmap, int maxSide, int limit) {
        // A missing or empty bitmap gives null thumb data instead of an exception.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        // Only scales down: 1200×800 with maxSide 150 gives a scale of 0.125 and a 150×100 thumb,
        // while a 100×80 image keeps a scale of 1.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Each side is at least 1 px; 3000×10 at scale 0.05 would otherwise get a height of 0.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        // Quality steps through 90, 80 and so on down to 10, for at most nine tries. After the try
        // at 10 the loop stops even if the data is still over limit, and that last result is
        // returned.
        int quality = 90;
        byte[] data;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            quality -= 10;
        } while (data.length > limit && quality > 0);
        return data;
    }
}
