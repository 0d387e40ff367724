/*
 * Shows a full-screen popup with an invitation image loaded through Picasso, plus WeChat, Moments,
 * save and cancel buttons. With only an image URL it shows that image, and clicks report positions
 * 0 to 2 through setOnShareItemClick. With both an image and a QR URL it downloads the two
 * separately and draws the QR code onto a 1080x1920 copy of the image. In that mode clicks pass
 * the action and the combined bitmap through setOnSave2Native. Failed downloads retry from one
 * counter shared by every download in the window.
 */
package com.valrozo.hls.widget.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.utils.LogUtils;
import com.valrozo.hls.widget.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class InvipeoplePopupPictureWindow extends PopupWindow implements View.OnClickListener {
    /**
     * These action codes index actionTargets and choose which bitmap field a finished download
     * fills.
     */
    private final int ACTION_IMAGE = 0;
    private final int ACTION_QR_IMAGE = 1;

    private View contentView;
    private OnShareClick mListener;
    private Activity activity;

    private RoundedImageView invi_people_image;

    /**
     * Holds only the most recently created target. downLoadBitmap overwrites it for each call.
     */
    private Target downloadTarget;
    /** One strong reference per combined-mode download, as Picasso holds its targets weakly. */
    private final Target[] actionTargets = new Target[2];

    /**
     * The bitmap handed to the listener. It stays null until a download or the composition
     * finishes.
     */
    private Bitmap resultBitmap;

    private Bitmap imageBitmap;
    private Bitmap qrImageBitmap;

    private ProgressBar loading_progress;

    /**
     * One budget for the whole window: in combined mode both downloads and all their retries draw
     * from the same 5.
     */
    private int tryCount = 5;

    /**
     * Chooses which listener method the buttons call.
     */
    private int actionCode = 0;

    private final int CODE_FOR_CHICKEN_SOUP = 1;
    private final int CODE_FOR_NORMAL = 0;

    public InvipeoplePopupPictureWindow(Activity activity, String url) {
        this(activity, url, "");
    }

    public InvipeoplePopupPictureWindow(Activity activity, String url, String qrUrl) {
        super(activity);
        this.activity = activity;

        // Combined mode needs both URLs non-empty. The one-argument constructor passes an empty QR
        // URL, so it always selects normal mode.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(qrUrl)) {
            actionCode = CODE_FOR_NORMAL;
        } else {
            actionCode = CODE_FOR_CHICKEN_SOUP;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.share_popup_invi_poeple_picture_window, null);

        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        setFocusable(true);
        setOutsideTouchable(true);

        invi_people_image = (RoundedImageView) contentView.findViewById(R.id.invi_people_image);
        loading_progress = (ProgressBar) contentView.findViewById(R.id.loading_progress);

        TextView weixin = (TextView) contentView.findViewById(R.id.share_weixin);
        TextView pengyou = (TextView) contentView.findViewById(R.id.share_pengyouquan);
        TextView savesd = (TextView) contentView.findViewById(R.id.share_savesd);
        TextView cancle = (TextView) contentView.findViewById(R.id.share_cancle);
        weixin.setOnClickListener(this);
        pengyou.setOnClickListener(this);
        savesd.setOnClickListener(this);
        cancle.setOnClickListener(this);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(contentView);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.bottom_popup_animation);
        this.update();
        // Called last because the download callbacks write to invi_people_image and
        // loading_progress, which must be found first.
        setDataMessage(url, qrUrl);
    }

    /**
     * 监听事件
     */
    public interface OnShareClick {
        void setOnShareItemClick(int positon);

        void setOnSave2Native(int action, Bitmap bitmap);
    }

    public void setOnShareClick(OnShareClick listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The WeChat, Moments and save buttons map to action 0, 1 and 2 in both modes.
        int id = view.getId();
        if (id == R.id.share_cancle) {
            this.dismiss();
        } else if (id == R.id.share_weixin) {
            if (mListener != null) {
                if (actionCode == CODE_FOR_CHICKEN_SOUP) {
                    // In combined mode resultBitmap can still be null if a click comes before both
                    // images have arrived.
                    mListener.setOnSave2Native(0, resultBitmap);
                } else {
                    mListener.setOnShareItemClick(0);
                }

            }
        } else if (id == R.id.share_pengyouquan) {
            if (mListener != null) {
                if (actionCode == CODE_FOR_CHICKEN_SOUP) {
                    mListener.setOnSave2Native(1, resultBitmap);
                } else {
                    mListener.setOnShareItemClick(1);
                }

            }
        } else if (id == R.id.share_savesd) {
            if (mListener != null) {
                if (actionCode == CODE_FOR_CHICKEN_SOUP) {
                    mListener.setOnSave2Native(2, resultBitmap);
                } else {
                    mListener.setOnShareItemClick(2);
                }
            }
        }
    }

    private void setDataMessage(final String imageUrl, String qrImageUrl) {
        // With no image URL only a toast is shown. No download starts, so the progress bar stays
        // visible.
        if (TextUtils.isEmpty(imageUrl)) {
            UtilsToast.showToast("图片链接为空");
            return;
        }
        if (TextUtils.isEmpty(qrImageUrl)) {
            // Normal mode: the loaded image is shown as is and becomes resultBitmap.
            downloadTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    LogUtils.eLog("下载成功");
                    loading_progress.setVisibility(View.GONE);
                    invi_people_image.setBackgroundColor(Color.TRANSPARENT);
                    resultBitmap = bitmap;
                    invi_people_image.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                    LogUtils.eLog(imageUrl + "，下载失败" + tryCount);
                    // Reloads into the same target while the budget lasts. Starting at 5, the
                    // sixth failure in a row shows the toast.
                    if (tryCount > 0) {
                        tryCount--;
                        Picasso.with(activity).load(imageUrl).into(downloadTarget);
                    } else {
                        UtilsToast.showToast("图片下载失败，请重新尝试");
                    }
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            };
            Picasso.with(activity).load(imageUrl).into(downloadTarget);
        } else {
            // Both downloads start together. Whichever finishes second triggers the composition.
            downLoadBitmap(ACTION_IMAGE, imageUrl);
            downLoadBitmap(ACTION_QR_IMAGE, qrImageUrl);
        }
    }


    private void downLoadBitmap(final int action, final String url) {
        // A new target is made per call, so the action and URL captured here stay fixed for its
        // retries.
        downloadTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                LogUtils.eLog("下载成功" + action);
                switch (action) {
                    case ACTION_IMAGE:
                        imageBitmap = bitmap;
                        // Composition waits until the other bitmap has also arrived.
                        if (qrImageBitmap != null) {
                            compoundImage();
                        }
                        break;
                    case ACTION_QR_IMAGE:
                        qrImageBitmap = bitmap;
                        if (imageBitmap != null) {
                            compoundImage();
                        }
                        break;
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                LogUtils.eLog(url + "，下载失败" + tryCount);
                if (tryCount > 0) {
                    tryCount--;
                    // A retry calls this method again, which builds a fresh target and replaces
                    // this action's slot in actionTargets.
                    downLoadBitmap(action, url);
                } else {
                    UtilsToast.showToast("图片下载失败，请重新尝试");
                }
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };
        // Keeps a per-action reference so the first download's target survives when the second
        // call overwrites downloadTarget.
        actionTargets[action] = downloadTarget;
        Picasso.with(activity).load(url).into(downloadTarget);
    }

    private void compoundImage() {
        // Both bitmaps are needed, so an early call returns without drawing.
        if (imageBitmap == null || qrImageBitmap == null) {
            return;
        } else {
            loading_progress.setVisibility(View.GONE);
            invi_people_image.setBackgroundColor(Color.TRANSPARENT);
            Bitmap bitmap = Bitmap
                    .createBitmap(1080, 1920, imageBitmap.getConfig());
            Canvas cv = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            Rect sRect = new Rect();
            sRect.left = 0;
            sRect.top = 0;
            sRect.right = 1080;
            sRect.bottom = 1920;
            // A null source rect draws the whole image, stretched to fill the canvas.
            cv.drawBitmap(imageBitmap, null, sRect, paint);
            Rect qrRect = new Rect();
            // The QR code is drawn 190 px square, 50 px from the right edge (1080 - 1030) and 120
            // px from the bottom (1920 - 1800).
            qrRect.left = 840;
            qrRect.top = 1610;
            qrRect.right = 1030;
            qrRect.bottom = 1800;
            cv.drawBitmap(qrImageBitmap, null, qrRect, paint);
            invi_people_image.setImageBitmap(bitmap);
            // The combined bitmap replaces resultBitmap, so later clicks pass the image with the
            // QR code.
            resultBitmap = bitmap;
        }
    }
}
