/*
 * Shows an advertising image, loaded by Picasso, in a plain Dialog and opens a page for navUrl
 * when the image is tapped. createDialog builds the dialog, stores the url and the two bar flags
 * that jsonRequest later copies into the launch map, and wires the image and close views. It
 * returns the dialog without showing it, so the caller must call show().
 */
package com.valrozo.hls.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.valrozo.hls.R;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class AdvertiseDialog extends Dialog {
    private String navUrl;
    /**
     * These defaults take effect only when the constructor is used directly instead of
     * createDialog.
     */
    private int visibleNavigateBar = 1;
    private int transparentStatusBar = 0;
    private Context context;

    public AdvertiseDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.dialog_advertise_layout);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 创建遮罩对话框
     */
    public static AdvertiseDialog createDialog(Context context, String imageUrl, String navUrl, int visibleNavigateBar, int transparentStatusBar) {
        AdvertiseDialog dialog = new AdvertiseDialog(context);
        dialog.navUrl = navUrl;
        dialog.visibleNavigateBar = visibleNavigateBar;
        dialog.transparentStatusBar = transparentStatusBar;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ImageView iv_advertisement = (ImageView) dialog.findViewById(R.id.iv_advertisement);
        iv_advertisement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the navUrl parameter, which holds the same value just stored in the field.
                // cancel() closes the dialog and also reports a cancel to any cancel listener,
                // while the close view only dismisses.
                dialog.requestVolley(navUrl, dialog.context);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.iv_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Picasso loads the image asynchronously, so the dialog can appear before the picture
        // arrives.
        Picasso
                .with(context)
                .load(imageUrl)
                .into(iv_advertisement);
        return dialog;
    }


    /**
     * Routes the same way as AdImageDialog.requestVolley. A ".js" url goes to WeexActivity, and a
     * bare file name like "home.js" is prefixed with WEEXFILE_SDCARD_MADER. Anything else goes to
     * WebViewActivity, and an empty url opens nothing.
     */
    private void requestVolley(final String url, final Context context) {
        if (!TextUtils.isEmpty(url)) {
            if (url.matches(".*\\.js\\b.*")) {
                String path;
                if (url.contains("/")) {
                    path = url;
                } else {
                    path = DownLoadFileUtils.WEEXFILE_SDCARD_MADER + url;
                }
                WeexActivity.startAct(context, jsonRequest(path));
            } else {
                WebViewActivity.startAct(context, jsonRequest(url));
            }
        }
    }

    private Map<String, Object> jsonRequest(String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("animation", 0);
        map.put("pageType", 0);
        map.put("title", "");
        map.put("path", path);
        map.put("transparentStatusBar", transparentStatusBar);
        map.put("visibleNavigateBar", visibleNavigateBar);
        return map;
    }


}
