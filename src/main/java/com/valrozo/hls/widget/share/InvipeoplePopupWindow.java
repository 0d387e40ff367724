/*
 * A full-width popup that slides in at the bottom and offers up to four share choices plus a
 * cancel button, built from the share_popup_invi_poeple_window layout. The constructor reads
 * createImage and sharelink from the map once, points every button at this class's onClick, and
 * then sets each optional button's visibility from those two strings, so later changes to the map
 * do not affect the buttons. A click on a share button becomes an integer type passed to the
 * listener set through setOnShareClick, while cancel only dismisses the popup.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrozo.hls.R;

import java.util.Map;

/**
 * 类描述： 邀请窗口
 */


public class InvipeoplePopupWindow extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private View contentView;
    private View view;
    private TextView share_picture;
    private TextView weixin;
    private TextView pengyouquan;
    private TextView lianjie;

    private Map<String, String> data;
    private String isWXMiniPro;
    private String createImage;
    private String sharelink;

    /**
     * Callback for share choices: onClick passes 0 for share_weixin, 1 for share_pengyouquan, 2
     * for share_lianjie and 3 for share_picture.
     */
    public interface OnShareClick {
        void setOnShareItemClick(int shareType);   // 分享的类型
        void setOnShareCancle();
    }

    private OnShareClick mListener;

    /**
     * Can be set after construction; until a listener is set, share clicks do nothing and only
     * cancel has an effect.
     */
    public void setOnShareClick(OnShareClick listener) {
        this.mListener = listener;
    }

    public InvipeoplePopupWindow(Activity activity, View view, Map<String, String> data) {
        // The popup is built on the application context, while the layout below is inflated
        // through the activity's own inflater service.
        super(activity.getApplicationContext());
        this.activity = activity;
        this.view = view;
        this.data = data;
        // data must not be null; a missing key leaves the field null, and the visibility checks
        // treat null the same as an empty string.
        this.isWXMiniPro = data.get("isWXMiniPro");
        this.createImage = data.get("createImage");
        this.sharelink = data.get("sharelink");

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.share_popup_invi_poeple_window, null);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        setFocusable(true);
        setOutsideTouchable(true);

        share_picture = (TextView) contentView.findViewById(R.id.share_picture);
        weixin = (TextView) contentView.findViewById(R.id.share_weixin);
        pengyouquan = (TextView) contentView.findViewById(R.id.share_pengyouquan);
        lianjie = (TextView) contentView.findViewById(R.id.share_lianjie);
        TextView cancle = (TextView) contentView.findViewById(R.id.share_cancle);

        share_picture.setOnClickListener(this);
        weixin.setOnClickListener(this);
        pengyouquan.setOnClickListener(this);
        lianjie.setOnClickListener(this);
        cancle.setOnClickListener(this);

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 设置弹出窗体的宽
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的背景
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(contentView);
        setFocusable(true);
        setAnimationStyle(R.style.bottom_popup_animation);
        update();

        // Runs last because it needs the views found above: picture shows only with createImage,
        // lianjie only with sharelink, and pengyouquan with either one.
        isShowPictureShareButton();
        isShowPengyouquanShareButton();
        isShowLianjieShareButton();
    }

    private void isShowPictureShareButton() {
        if (TextUtils.isEmpty(createImage)) {
            share_picture.setVisibility(View.GONE);
        } else {
            share_picture.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: createImage empty and sharelink set gives VISIBLE; both empty gives GONE;
     * createImage set gives VISIBLE whatever sharelink holds.
     */
    private void isShowPengyouquanShareButton() {
        if (!TextUtils.isEmpty(createImage)) {
            pengyouquan.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(sharelink)) {
                pengyouquan.setVisibility(View.GONE);
            } else {
                pengyouquan.setVisibility(View.VISIBLE);
            }
        }
    }

    private void isShowLianjieShareButton() {
        if (TextUtils.isEmpty(sharelink)) {
            lianjie.setVisibility(View.GONE);
        } else {
            lianjie.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel dismisses without calling the listener; an id that matches none of the branches
        // is ignored.
        if (v.getId() == R.id.share_cancle) {
            dismiss();
        } else if (v.getId() == R.id.share_weixin) { //  分享到微信好友
            if (mListener != null)
                mListener.setOnShareItemClick(0);

        } else if (v.getId() == R.id.share_pengyouquan) { //  分享到朋友圈

            if (mListener != null)
                mListener.setOnShareItemClick(1);

        } else if (v.getId() == R.id.share_lianjie) { //  分享到链接

            if (mListener != null)
                mListener.setOnShareItemClick(2);

        } else if (v.getId() == R.id.share_picture) {  // 分享图片

            if (mListener != null)
                mListener.setOnShareItemClick(3);

        }
    }

}
