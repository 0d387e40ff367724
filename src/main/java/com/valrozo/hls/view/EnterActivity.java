/*
 * Splash screen that, when the network is up, asks the update presenter for a Weex package update
 * and, one second later, for a start-up advertisement, then waits until both requests have
 * reported back through the UpdateIview callbacks. checkRequestDone joins the two done flags: with
 * ad data and an image it loads the picture with Picasso and runs a countdown, otherwise it calls
 * gotoNextPage at once. gotoNextPage picks the login page, the tab page or a push target from
 * cached values. The shared flag field lets an ad tap, the skip label or onDestroy stop the
 * countdown before it navigates on its own.
 */
package com.valrozo.hls.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsNet;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.model.StartAdvertisementModel;
import com.valrozo.hls.mvp.presenter.UpdatePersenter;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.PermissionsUtil;
import com.valrozo.hls.view.activity.BaseActivity;
import com.valrozo.hls.view.activity.LoginActivity;
import com.valrozo.hls.view.activity.TabActivity;
import com.valrozo.hls.view.activity.WebViewActivity;
import com.valrozo.hls.view.activity.WeexActivity;
import com.valrozo.hls.widget.dialog.NomalDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ViewInject;

/**
 * Title: EnterActivity
 * Description: 引导页activity
 */
public class EnterActivity extends BaseActivity implements UpdatePersenter.UpdateIview {

    /**
     * Foreground of the Weex download progress bar; onSaveFile sets its width as a share of
     * imageViewLoadingBG.
     */
    @ViewInject(R.id.loading)
    ImageView imageViewLoading;

    /**
     * Track behind the progress bar; its measured width counts as the full length of the download.
     */
    @ViewInject(R.id.loadingBG)
    ImageView imageViewLoadingBG;

    // 显示广告的图片
    @ViewInject(R.id.showLoading)
    ImageView showLoading;

    // 广告显示时间
    @ViewInject(R.id.tv_timer)
    TextView tv_timer;

    // 标识广告和Weex请求是否已完成
    private Boolean bAdvertisementDone = false;
    /**
     * Set by both the success and the failure callback of the update request, so a failed update
     * never blocks the splash.
     */
    private Boolean bWeexDone = false;
    /**
     * Created only in setTimer after an ad image has loaded; it stays null otherwise, hence the
     * null check in onDestroy.
     */
    private Timer timer ;

    // update presenter
    private UpdatePersenter mUpdatePersenter;
    /**
     * Stays null when the ad request fails or returns a non-zero code; the ad click handler and
     * checkRequestDone treat null as no ad.
     */
    private StartAdvertisementModel.RetDataBean mADModel;
    /**
     * Accepted from the login page, alongside RESULT_OK, when request 101 returns.
     */
    public static final int RESULT_CODE=1001;
    private String notifPage ; // 推送的页面
    private String notifPageType ; // 推送的页面类型 web weex

    @Override
    public int setLayout() {
        return R.layout.activity_enter;
    }

    /**
     * Full-screen is applied only on KitKat and later; confirmPermission then runs the network
     * check and starts both requests.
     */
    @Override
    public void setInterfaceView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        confirmPermission();
    }

    /**
     * 检查网络，请求Weex更新和广告，并设置点击事件
     */
    private void confirmPermission() {
        // Placeholder splash image, shown until onBitmapLoaded puts the ad bitmap on top of it.
        showLoading.setBackgroundResource(R.drawable.splash_loading);
        mUpdatePersenter = new UpdatePersenter(this);

        // Without a network the dialog ends the process, so the return skips both requests and
        // both click listeners.
        if (!UtilsNet.isNetworkConnected()) {
            loadDialog("网络连接不可用");
            return;
        } else {
            // The update request is posted first (what 0, after 1 ms) and the ad request one
            // second later (what 1); both run on the main looper through handler.
            handler.sendEmptyMessageDelayed(0, 1L);
            handler.sendEmptyMessageDelayed(1, 1000L);
        }

        showLoading.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Taps before the ad data has arrived do nothing.
                if (null != mADModel) {
                    // Without an appId the user logs in first; onActivityResult with request 101
                    // then opens the ad target.
                    if(TextUtils.isEmpty(LoginInitModel.getInstance().getAppId())){
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("noLogin", "noLogin");
                        startActivityForResult(intent, 101);
                    }else {
                        if ("Web".equals(mADModel.getPageType())) {
                            startAct(jsonRequest(1), WebViewActivity.class);
                        } else if ("Weex".equals(mADModel.getPageType())) {
                            startAct(jsonRequest(2), WeexActivity.class);
                        }
                    }
                    // Stops the countdown so it does not also call gotoNextPage on its own.
                    flag=true;
                }
            }
        });
        tv_timer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Skip label: stop the countdown first, then leave at once.
                flag=true;
                gotoNextPage();
            }
        });
    }

    /**
     * 提示弹框
     */
    private void loadDialog(String message) {
        // Single-button dialog; both the confirm button and the back key finish this activity and
        // end the process.
        NomalDialog.Builder builder = new NomalDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                System.exit(0);
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    finish();
                    System.exit(0);
                }
                // Returns false even after handling back, so the key event is not reported as
                // consumed.
                return false;
            }
        });
        builder.show();
    }

    @Override
    public void onWeexUpdateReqFailure() {
        // A failed update still counts as done, so the splash can move on.
        bWeexDone = true;
        checkRequestDone();
    }

    @Override
    public void onAdReqFailure() {
        bAdvertisementDone = true;
        checkRequestDone();
    }

    /**
     * 保存下载的weex的版本号
     * @param ver
     */
    @Override
    public void onSaveSuccess(String ver) {
        // Keeps the downloaded Weex version under versionName before joining the ad request.
        UtilsCache.getInstance().putString("versionName", ver);
        bWeexDone = true;
        checkRequestDone();
        // Download finished, so the progress bar is hidden again.
        imageViewLoadingBG.setVisibility(View.INVISIBLE);
        imageViewLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveFile(int total, int current) {
        // The first progress report shows the bar and raises both views above the splash image.
        if (imageViewLoading.getVisibility() != View.VISIBLE) {
            imageViewLoadingBG.setVisibility(View.VISIBLE);
            imageViewLoading.setVisibility(View.VISIBLE);
            imageViewLoadingBG.bringToFront();
            imageViewLoading.bringToFront();
        }
        SysoutUtils.out("The total is " + total + ",current count is " + current);
        ViewGroup.LayoutParams params = imageViewLoading.getLayoutParams();
        // Width is current/total of the track, e.g. 30 of 120 over a 400 px track gives 100 px;
        // the float cast avoids integer division, which would give 0 until the last report.
        params.width = (int)((current/(float)total) * imageViewLoadingBG.getWidth());
        imageViewLoading.setLayoutParams(params); //使设置好的布局参数应用到该控件
    }

    /**
     * 广告请求结果
     * @param data
     */
    @Override
    public void onAdvertisementresult(StartAdvertisementModel data) {
        bAdvertisementDone = true;
        // The code arrives as a string and is parsed here; only code 0 keeps the ad data, though
        // any code marks the request done.
        if (Integer.valueOf(data.getmCode())==0) {
            mADModel = data.getRetData();
        }
        checkRequestDone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 comes back from the ad page opened by startAct, whatever result it closes with.
        if (requestCode == 100){
            gotoNextPage();
        }else if (requestCode == 101 && (resultCode == RESULT_OK || resultCode ==RESULT_CODE)){
            if(TextUtils.isEmpty(LoginInitModel.getInstance().getAppId())){
                gotoNextPage();
            }else {
                if ("Web".equals(mADModel.getPageType())) {
                    startAct(jsonRequest(1), WebViewActivity.class);
                } else if ("Weex".equals(mADModel.getPageType())) {
                    startAct(jsonRequest(2), WeexActivity.class);
                }
            }
        }
    }

    /**
     * 定时器
     */
    	private int recLen = 4;
        /**
         * Set by the ad tap, the skip label and onDestroy; the next countdown tick sees it and
         * cancels the timer instead of counting.
         */
        private boolean flag=false;
 	    /**
 	     * Counts recLen down from 4: the label starts at 3S, the ticks after 1, 2 and 3 seconds
 	     * show 3S, 2S and 1S, and at 1S the next page opens.
 	     */
 	    private void setTimer(){
    	    tv_timer.setText((recLen-1)+"S跳过");
        	// Daemon timer, so it does not keep the process alive; ticks start after one second
        	// and repeat every second.
        	timer= new Timer(true);
        	timer.schedule(new TimerTask() {
	          @Override
	          public void run() {
        	    // Ticks run on the timer thread, so the label update and navigation are posted to
        	    // the UI thread.
        	    runOnUiThread (new Runnable () {  // UI thread
        	      @Override
        	      public void run() {
        	    	if(flag){
        	    		timer.cancel();
        	    	}else{
	        	        recLen--;
	            	    tv_timer.setText(recLen+"S跳过");
	                	tv_timer.invalidate();
	                	// At 1 the timer stops and the next page opens; cancel() also drops this
	                	// task from the timer.
	                	if (recLen == 1) {
						timer.cancel();
						gotoNextPage();
	                	    cancel();
	                	}
        	    	}
        	      }
        }
      );
    }
  }, 1000, 1000);

}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown stops with the screen, so it opens no page after the user has left.
        flag = true;
        // timer is null when no ad image was ever loaded.
        if (timer != null) {
            timer.cancel();
        }
    }

    /***********************************
     * Function：activity自定义函数，检查广告页面和Weex下载请求是否处理完毕;
     * Function：处理Weex下载回调;
     **********************************/
    private void checkRequestDone() {

        // Runs after each request callback and goes further only once both done flags are true.
        if (bAdvertisementDone && bWeexDone) {
            // Missing ad data or an empty image URL skips straight to the next page.
            if (null == mADModel || TextUtils.isEmpty(mADModel.getImage())) {
                gotoNextPage();
                return;
            }
            //保存页面参数到数据库
            UtilsCache.getInstance().putString("pageParams", mADModel.getParams());

            // Picasso hands the bitmap to target, which shows it and starts the countdown, or
            // skips to the next page if loading fails; target is kept in a field because Picasso
            // holds targets only weakly.
            Picasso.with(activity).
                    load(mADModel.getImage()).into(target);
        }
    }


    /***********************************
     * Function：activity自定义函数，下载广告页面控件加载图片回调;
     * Function：成功回调显示图片和设置定时器,失败回调跳过广告图片，直接到下一个页面;
     **********************************/
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showLoading.setImageBitmap(bitmap);
            tv_timer.setVisibility(View.VISIBLE);
            // The countdown starts only once the ad is on screen.
            setTimer();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            gotoNextPage();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /***********************************
     * Function：activity自定义函数，启动二级页面Activity;
     **********************************/
    private void gotoNextPage() {
        // Push data is read from the cache: custom_content_type names the target, and for target 5
        // pageType 1 means web and 2 means Weex.
        notifPage = UtilsCache.getInstance().getString("custom_content_type") ;
        notifPageType = UtilsCache.getInstance().getString("pageType");
        //如果没有登录进入到登录页面，否则进入到TabActivity
        if (TextUtils.isEmpty(LoginInitModel.getInstance().getAppId())){
            Intent intent = new Intent(activity, LoginActivity.class);
            // The push values are handed to the login page as extras under the same keys.
            intent.putExtra("custom_content_type", notifPage);
            intent.putExtra("pageType", notifPageType);
            startActivity(intent);
            finish();
        }else {
            // An empty value or "0" means no pending push target, so the tab page opens plainly.
            if (!TextUtils.isEmpty(notifPage) && !"0".equals(notifPage)){
                if ("5".equals(notifPage)){  // 进入原生H5页面/Weex页面
                    if ("1".equals(notifPageType)){
                        notifStartPage(WebViewActivity.class);
                    }else if ("2".equals(notifPageType)){
                        notifStartPage(WeexActivity.class);
                    }
                }else { // 启动主页面
                    // Other targets go to the tab page, which receives the target in
                    // custom_content_type.
                    Intent intent = new Intent(activity, TabActivity.class);
                    intent.putExtra("custom_content_type", notifPage);
                    startActivity(intent);
                    finish();
                }
            }else {
                Intent intent = new Intent(activity, TabActivity.class);
                startActivity(intent);
                finish();
            }
        }
        // 如果通知传过来的数据不为0，新生成的页面已经与推送页面关联，即在主页面不需要响应推送，直接重置通知数据为0
        UtilsCache.getInstance().putString("custom_content_type", "0");
    }

    /***
     Function:启动下一个页面
     */
    private void startAct(Map<String, Object> map, Class cls) {
        // Copies the map from jsonRequest into extras; pageType 1 uses the URL as it is, while 2
        // prefixes it with the local Weex folder so it names a downloaded file.
        Intent intent = new Intent();
        intent.putExtra("animation", (int) map.get("animation"));
        intent.putExtra("pageType", (int) map.get("pageType"));
        if (1 == (Integer)map.get("pageType")){
            intent.putExtra("path", (String) map.get("path"));
        }else if (2 == (Integer)map.get("pageType")){
            intent.putExtra("path", DownLoadFileUtils.WEEXFILE_SDCARD_MADER + (String) map.get("path"));
        }
        intent.putExtra("transparentStatusBar", (int) map.get("transparentStatusBar"));
        intent.putExtra("visibleNavigateBar", (int) map.get("visibleNavigateBar"));
        intent.putExtra("title", (String) map.get("title"));
        intent.setClass(context, cls);
        // Request code 100 brings control back to onActivityResult, which then calls gotoNextPage.
        startActivityForResult(intent, 100);
    }

    /**
     * 从通知里边下来的页面栈是只有两个页面的。
     */
    private void notifStartPage(Class cls){
        // Starts two intents at once, the tab page below the target page, so going back from the
        // target lands on the tabs; NEW_TASK is set on the first intent.
        Intent newIntent = new Intent(context, TabActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent goIntent = new Intent(context, cls);
        Intent[] intents = new Intent[] { newIntent,
                goIntent };
        context.startActivities(intents);
        finish();
    }

    /**
     * request json数据，包裹weexActivity和webViewActivity前的数据封装
     * @return map
     */
    private Map<String, Object> jsonRequest(int type){
        // type 1 is web and 2 is Weex, matching the pageType branches in startAct.
        Map<String, Object> map = new HashMap<>();
        map.put("animation", mADModel.getIsAnimation());
        map.put("pageType", type);
        // Joining with "" turns a null title into the text "null" rather than a null extra.
        map.put("title", ""+mADModel.getTitle());
        map.put("path", mADModel.getUrl());
        map.put("transparentStatusBar", mADModel.getIsShowStatusBar());
        map.put("visibleNavigateBar", mADModel.getIsShowNavigationBar());

        // pageParams is cached again here, so it belongs to the ad being opened.
        UtilsCache.getInstance().putString("pageParams", mADModel.getParams());
        return map;
    }


    /**
     * handler；
     * 请求获取广告和WEEX；
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 requests the Weex update and what 1 the ad, as posted by confirmPermission.
            if (msg.what == 0) {
                mUpdatePersenter.requestUpdate(activity);
            } else if (msg.what == 1) {
                mUpdatePersenter.requestAD(activity);
            }
        }
    };


    /***********************************
     * Function：权限申请结果回调，存储权限授予后重新检查权限，拒绝则引导到设置页面;
     **********************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handled only for request 1 with storage as the first permission; other results get just
        // the base class handling.
        if (requestCode == 1 && permissions[0].equals( Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                // On grant the full permission set is checked again, and once all are granted
                // confirmPermission reruns the network check and both requests.
                PermissionsUtil.checkAndRequestPermissions(this, new PermissionsUtil.PermissionCallbacks() {
                    @Override
                    public void onPermissionsGranted() {
                        confirmPermission();
                    }

                    @Override
                    public void onPermissionsDenied(int requestCode, List<String> perms) {
                    }
                });

            } else {
                //拒绝权限
                PermissionsUtil.enterSetting(this, "在设置-应用-" + getString(R.string.app_name) + "-权限中开启存储空间权限，以正常使用App功能");
            }
        }

    }
}
