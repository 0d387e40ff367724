/*
 * Shows a script passed in the launching Intent as scrolling teleprompter text, with buttons to
 * close, rotate, play or pause, rewind and open a settings popup. Playing starts an RxJava
 * interval that waits the chosen delay, then moves a float scroll position by a fixed step every
 * gapTime ms on the main thread until the end is reached, where it stops itself through
 * play(false). currentY is shared by the auto-scroll ticks, the manual-scroll listener and the
 * rewind button, and a finger on the text halts movement without stopping the interval. When
 * launched with the bPIP extra on a device with picture-in-picture, the screen enters PiP at once
 * and offers one play or pause action, which comes back as a broadcast to a receiver registered
 * only while in PiP. Settings changes arrive through the PIPSettingWindow callbacks.
 */
package com.valrozo.hls.view.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valrozo.hls.R;
import com.valrozo.hls.utils.ScreenUtils;
import com.valrozo.hls.widget.settingView.PIPSettingWindow;
import com.valrozo.hls.widget.textView.MirrorTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xutils.view.annotation.ViewInject;

public class TeleprompterActivity extends BaseActivity implements PIPSettingWindow.OnSettingChange {

    /**
     * Script text from the "scripts" extra; its length sets how many ticks a full run takes.
     */
    private String scripts = "";

    private Boolean bPIP = false;

    @ViewInject(R.id.btnClose)
    ImageButton btnClose;

    @ViewInject(R.id.btnLand)
    ImageButton btnLand;

    @ViewInject(R.id.btnPlay)
    ImageButton btnPlay;

    @ViewInject(R.id.textViewTelep)
    MirrorTextView textView;

    @ViewInject(R.id.btnSetting)
    ImageButton btnSetting;

    @ViewInject(R.id.btnRefresh)
    ImageButton btnRefresh;

    @ViewInject(R.id.scrollViewTelep)
    ScrollView scrollView;

    @ViewInject(R.id.containerTele)
    LinearLayout containerTele;

    @ViewInject(R.id.tempView)
    View tempView;

    @ViewInject(R.id.teleRootView)
    ConstraintLayout rootLayout;

    @ViewInject(R.id.linearLayout3)
    LinearLayout barLayout;

    @ViewInject(R.id.viewLine)
    View viewLine;

    /**
     * Scroll offset in pixels, kept as a float so fractional per-tick steps add up; it is cast to
     * int only when handed to the ScrollView.
     */
    private float currentY = 0;
    /**
     * Pixels moved per tick, the scrollable height divided by the tick count.
     */
    private float moveHeight = 1;
    /**
     * False while a finger is down on the text; ticks keep firing but skip their movement until it
     * turns true again.
     */
    private Boolean canAutoScorll = true;
    private PIPSettingWindow settingWindow = null;

    private Disposable disposable = null;
    private Boolean bPlay = false;
    private Boolean bLandscape = false;
    /**
     * Milliseconds between scroll ticks, 25 ticks per second at 40.
     */
    private long gapTime = 40;
    private int nSpeed = 400;
    private int nFontSize = 40;
    /**
     * Seconds before the first tick of each run, read only when a run starts.
     */
    private int nDelay = 3;
    private Boolean bMirror = false;

    /**
     * Non-null only when PiP was requested and the device supports it; every PiP call checks it
     * first.
     */
    private PictureInPictureParams.Builder mBuilder;
    private BroadcastReceiver mReceiver;
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    /**
     * Distinct request codes keep the play and pause PendingIntents apart, since PendingIntent
     * matching ignores extras and the two would otherwise share one control_type.
     */
    private static final int REQUEST_PLAY = 1;
    private static final int REQUEST_PAUSE = 2;
    private static final String PLAY_STR = "play";
    private static final String PAUSE_STR = "pause";

    @Override
    public int setLayout() {
        return R.layout.activity_teleprompter;
    }

    @Override
    public void setInterfaceView() {
        scripts = getIntent().getStringExtra("scripts");
        bPIP = getIntent().getBooleanExtra("bPIP", false);
        textView.setText(scripts);

        if (bPIP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            //创建PictureInPictureParams对象，
            mBuilder = new PictureInPictureParams.Builder();
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation; the screen finishes only on the positive button, and the
                // negative one just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(TeleprompterActivity.this);
                builder.setTitle(TeleprompterActivity.this.getString(R.string.app_name));
                builder.setMessage("确定要退出吗");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TeleprompterActivity.this.finish();
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });

        btnLand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press flips between a forced landscape and a forced portrait orientation.
                bLandscape = !bLandscape;
                if (bLandscape) {
                    TeleprompterActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    TeleprompterActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bPlay = !bPlay;
                play(bPlay);
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewinds to the top; a running interval carries on from 0 rather than stopping.
                currentY = 0;
                scrollView.scrollTo(0, (int) currentY);
            }
        });

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSetting(view);
            }
        });

        // Hooks the manual-scroll and touch listeners and sizes the trailing spacer before any
        // play can start.
        setSvScroll();

        // Goes straight into PiP with a play action and a screen-width by 600 aspect ratio, kept
        // within the widest ratio PiP allows (2.39:1).
        if (mBuilder != null) {
            int w = ScreenUtils.getScreenWidth(this);
            int h = 600;
            updatePictureInPictureActions(R.drawable.ic_play_arrow_24dp, PLAY_STR, CONTROL_TYPE_PLAY, REQUEST_PLAY);
            Rational aspectRatio = new Rational(Math.min(w, h * 239 / 100), h);
            mBuilder.setAspectRatio(aspectRatio);
            enterPictureInPictureMode(mBuilder.build());
        }

    }

    /**
     * Replaces the PiP action list with one RemoteAction whose PendingIntent broadcasts
     * ACTION_MEDIA_CONTROL carrying controlType; it does nothing when mBuilder is null, so the
     * play and pause paths can call it on any device.
     */
    void updatePictureInPictureActions(int iconId, String title,
                                       int controlType, int requestCode) {
        if (mBuilder == null) return;
        final ArrayList<RemoteAction> actions = new ArrayList<>();
        final PendingIntent intent =
                PendingIntent.getBroadcast(this, requestCode,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
                        PendingIntent.FLAG_IMMUTABLE); // Android 12+ requires a mutability flag
        final Icon icon = Icon.createWithResource(this, iconId);
        // The title serves as both the action's title and its content description.
        actions.add(new RemoteAction(icon, title, title, intent));
        mBuilder.setActions(actions);
        // This is how you can update action items (or aspect ratio) for Picture-in-Picture mode.
        // Note this call can happen even when the app is not in PIP mode. In that case, the
        // arguments will be used for at the next call of #enterPictureInPictureMode.
        setPictureInPictureParams(mBuilder.build());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }


        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the popup once and reuses it afterwards; the window is dimmed to 0.7 while it shows,
     * and the dismiss listener restores full opacity however the popup closes.
     */
    private void openSetting(View view) {
        if (settingWindow == null) {
            settingWindow = new PIPSettingWindow(TeleprompterActivity.this, view, null);
            settingWindow.setOnSettingChange(this);
            settingWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundAlpha(1.0f);
                }
            });
        }
        settingWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        backgroundAlpha(0.7f);
    }

    /**
     * Requires openSetting to have run first, since settingWindow is null until then.
     */
    private void closeSetting() {
        settingWindow.dismiss();
        backgroundAlpha(1.0f);
    }

    @Override
    public boolean allowLand() {
        return true;
    }

    /**
     * Sets the field first, so the posted icon update and startScroll both see the requested
     * state.
     */
    private void play(Boolean bPlay) {
        this.bPlay = bPlay;
        // The icon update is posted and reads the field when it runs, so the latest play state
        // wins. The scroll itself is set up right away and moves after the chosen delay.
        btnPlay.post(new Runnable() {
            @Override
            public void run() {
                if (TeleprompterActivity.this.bPlay) {
                    btnPlay.setImageDrawable(getDrawable(R.drawable.suspended));
                    updatePictureInPictureActions(R.drawable.ic_pause_24dp, PAUSE_STR, CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
                } else {
                    btnPlay.setImageDrawable(getDrawable(R.drawable.play));
                    updatePictureInPictureActions(R.drawable.ic_play_arrow_24dp, PLAY_STR, CONTROL_TYPE_PLAY, REQUEST_PLAY);
                }
            }
        });
        startScroll(this.bPlay);
    }

    /**
     * Starts or stops the one auto-scroll interval; a start disposes any running interval first,
     * so at most one ticks at a time, and the start delay applies again on every play.
     */
    private void startScroll(Boolean isPlay) {
        if (isPlay) {
            if (disposable != null) {
                disposable.dispose();
                disposable = null;
            }

            // Tick count for a full run. nSpeed works as characters per minute: 1000 characters at
            // 400 gives 150 seconds, times 25 ticks per second at a 40 ms gap, which is 3750
            // ticks. Seconds are not rounded first, and a run has at least one tick.
            long count = Math.max(1, scripts.length() * 60000L / (nSpeed * gapTime));

            // Height to travel: the container less 100 px and the spacer. For a 3000 px container
            // and a 1500 px spacer this is 1400, and at 3750 ticks each tick moves about 0.373 px.
            // Heights are read once here, so a zero or negative result ends the run on the first
            // tick.
            float totalHeight = containerTele.getHeight() - 100 - tempView.getHeight();
            moveHeight = totalHeight / count;

            // Emits after nDelay seconds, then every gapTime ms; results are observed on the main
            // thread because each tick touches views.
            disposable = Observable
                    .interval(nDelay * 1000L, gapTime, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Throwable {

                            if (canAutoScorll) {

                                // Reaching the end calls play(false), which disposes this very
                                // subscription and resets the icon to play.
                                if (currentY >= totalHeight) {
                                    play(false);
                                } else {
                                    currentY += moveHeight;
                                    scrollView.scrollTo(0, (int) currentY);
                                }

                            }
                        }
                    });
        } else {
            if (disposable != null) {
                disposable.dispose();
                disposable = null;
            }
        }
    }

    /**
     * Repeats startScroll's tick count with the new speed and current heights; a running interval
     * reads moveHeight on every tick, so the new step takes effect at once without restarting.
     */
    @Override
    public void onSettingChangeSpeed(Integer nSpeed) {
        this.nSpeed = nSpeed;

        long count = Math.max(1, scripts.length() * 60000L / (this.nSpeed * gapTime));
        moveHeight = (float) (containerTele.getHeight() - 100 - tempView.getHeight()) / count;

    }

    @Override
    public void onSettingChangeFontSize(Integer nFontSize) {
        this.nFontSize = nFontSize;
        // MirrorTextView takes the size straight from the setting; the scroll step is not
        // recomputed for the new text height.
        textView.setTextSize(this.nFontSize);
    }

    @Override
    public void onSettingChangeDelay(Integer nDelay) {
        // Takes effect only at the next start of a run.
        this.nDelay = nDelay;
    }

    @Override
    public void onSettingChangeMirror(Boolean bMirror) {
        this.bMirror = bMirror;
        textView.setMirror(this.bMirror);
    }

    @Override
    public void onSettingCancel() {

    }

    /**
     * 设置添加屏幕的背景透明度
     */
    private void backgroundAlpha(Float bgAlpha) {
        // Applies to the whole window: 1.0 is fully opaque and 0.7 is used while the settings
        // popup shows.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            // Starts receiving events from action items in PiP mode.
            barLayout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null
                            || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
                        return;
                    }

                    // This is where we are called back from Picture-in-Picture action
                    // items.
                    final int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                    // An unknown or missing control type (read as 0) is ignored; setting bPlay
                    // before play keeps the on-screen toggle in step with the PiP action.
                    switch (controlType) {
                        case CONTROL_TYPE_PLAY:
                            bPlay = true;
                            play(true);
                            break;

                        case CONTROL_TYPE_PAUSE:
                            bPlay = false;
                            play(false);
                            break;
                    }
                }
            };
            // Android 14+ requires an export flag; the actions' PendingIntents are the app's own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The receiver is not exported, so only broadcasts sent inside the app reach it.
                registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
            }
        } else {
            // We are out of PiP mode. We can stop receiving events from it.
            barLayout.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the auto-scroll, so its interval no longer ticks on the closed screen's views.
        startScroll(false);
    }

    private void setSvScroll(){
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Keeps currentY in step with manual scrolls, so auto-scroll resumes from where
                // the user left the text; its own whole-pixel steps keep their fractions.
                if (scrollY != (int) currentY) currentY = scrollY;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Down pauses the movement; up or cancel resumes it from wherever the finger left
                // currentY.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    canAutoScorll = false;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    canAutoScorll = true;
                }
                // Returning false lets the ScrollView still handle the touch and scroll normally.
                return false;
            }
        });

        // Sizes the spacer to the screen height less 282 px, so the last lines can scroll up to
        // the top; a 2340 px screen gives a 2058 px spacer, which startScroll then leaves out of
        // the travel height.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tempView.getLayoutParams();
        int h = ScreenUtils.getScreenHeight(this);
        layoutParams.height = h - 282;
        tempView.setLayoutParams(layoutParams);
    }
}
