/*
 * Shows the user settings screen. Setup registers for nickname-change and WeChat-binding
 * notifications, shows a loading dialog and asks the presenter for the user details and setting
 * items, which come back through the callback methods to fill in the avatar, nickname, level and
 * item list. Changing the avatar runs as a chain of activity results: the popup starts the camera
 * or the picker, that result is rotated and handed to the system crop, and the cropped bitmap is
 * saved and uploaded through the presenter. picFile links the camera launch to its result and
 * survives recreation through the saved instance state.
 */
package com.valrozo.hls.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsSystemAndroid;
import com.obsadex.frame.utils.UtilsToast;
import com.obsadex.frame.view.widget.circleview.CircularImageView;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.SettingItemModel;
import com.valrozo.hls.mvp.model.UpdateModel;
import com.valrozo.hls.mvp.model.UserCenterInfoModel;
import com.valrozo.hls.mvp.presenter.UserCenterUploadPersenter;
import com.valrozo.hls.utils.CropUtils;
import com.valrozo.hls.utils.PhotoBitmapUtils;
import com.valrozo.hls.view.adapter.UserCenterSettingAdapter;
import com.valrozo.hls.weex.module.WeexModule;
import com.valrozo.hls.widget.UserIconPopupWindow;
import com.valrozo.hls.widget.dialog.DafaultDialog;
import com.valrozo.hls.widget.dialog.loadingdialog.LoadingDialogUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * 用户中心设置界面
 */
public class UserCenterSettingActivity extends BaseActivity  implements UserCenterSettingAdapter.OnSettingItemClickListener,View.OnClickListener,UserCenterUploadPersenter.UserCenterCallBack, OnDataChangeObserver {

    @ViewInject(R.id.navigation_back)
    RelativeLayout navigation_back;

    @ViewInject(R.id.navigation_title)
    TextView navigation_title;

    @ViewInject(R.id.icon_group)
    CircularImageView icon_group;

    @ViewInject(R.id.nick_group)
    TextView nick_group;

    @ViewInject(R.id.logout)
    Button logout;

    @ViewInject(R.id.rela_click_icon)
    RelativeLayout rela_click_icon;

    @ViewInject(R.id.rela_click_nick)
    RelativeLayout rela_click_nick;

    private UserCenterUploadPersenter mPersenter;


    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes a start while this screen is already on top reuse that
     * instance instead of stacking a second copy.
     */
    public static void startAct(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, UserCenterSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public int setLayout() {
        return R.layout.activity_usercenter_4;
    }

    @Override
    public void setInterfaceView() {
        // The light-status-bar flag switches the status bar icons to dark so they show on a light
        // background.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);

        // Both registrations are removed together in onDestroy; until then onDataChanged receives
        // these two keys.
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_CHANGE_NICKNAME_SUCCESS, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.NOTIFICATION_USERINFO_WECHAT, this);
        // The dialog is closed by requestUserCenterInfo or onUserCenterInfoError; the setting-item
        // callbacks leave it open.
        LoadingDialogUtils.showLoading(activity,"加载中");
        mPersenter = new UserCenterUploadPersenter(this);
        // The adapter is created and attached before the presenter request below, because
        // onReturnSettingItemCall writes into it.
        rvShopAddress.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserCenterSettingAdapter(this);
        rvShopAddress.setAdapter(adapter);
        adapter.setOnSettingItemClickListener(this);
        navigation_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rela_click_icon.setOnClickListener(this);
        rela_click_nick.setOnClickListener(this);
        logout.setOnClickListener(this);

        /**
         * 请求获取详情信息
         */
        mPersenter.requestUserCenterAllInfo();
        // Built as "V" + versionName + "(" + versionCode + ")－V" + cached version; for example
        // name 2.1.0, code 45 and cache 3 give "V2.1.0(45)－V3", with a full-width dash.
        String ver = "V" + UtilsSystemAndroid.getVersionName(activity) + "(" + UtilsSystemAndroid.getVersionCode(activity) + ")－V" + UpdateModel.getInstance().getCacheVer();
        version_group.setText(ver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rela_click_icon) {
            showUserInfoPopUp(v);
        } else if (v.getId() == R.id.rela_click_nick) {
            // Passes the nickname from the last info response or notification; before either
            // arrives it is still null.
            NickNameSettingActivity.startAct(activity,nickName);
        }else if (v.getId() == R.id.logout) {
            dialogLogout();
        }
    }

    private String nickName;

    private void initViewSetMessage(UserCenterInfoModel userCenterInfoModel) {
        navigation_title.setText(getResources().getString(R.string.usercenter_setting_title));
        // Appending "" turns a null name into the text "null" instead of passing null on.
        nickName = userCenterInfoModel.getName() + "";
        nick_group.setText(nickName);
        // Both WeChat values are kept only to be passed as extras when the binding screen is
        // opened from onSettingItemClick.
        isBindWechat = userCenterInfoModel.getIsBindWechat();
        wxNickName = userCenterInfoModel.getWxNickName();
        // query_user (the refresh after a WeChat change) carries no level name: keep the shown one.
        if (userCenterInfoModel.getLevelName() != null) {
            level_group.setText(userCenterInfoModel.getLevelName());
        }
        requestImageIcon(userCenterInfoModel.getHeadImg());
    }

    @ViewInject(R.id.tv_nick_label)
    TextView tvNickLabel;
    @ViewInject(R.id.tv_level_label)
    TextView tvLevelLabel;
    @ViewInject(R.id.tv_avatar_label)
    TextView tvAvatarLabel;
    @ViewInject(R.id.tv_version_label)
    TextView tvVersionLabel;
    @ViewInject(R.id.v_wx_line)
    View vWxLine;
    @ViewInject(R.id.level_group)
    TextView level_group;
    @ViewInject(R.id.version_group)
    TextView version_group;

    private UserIconPopupWindow sharePopupWindow;

    private void showUserInfoPopUp(View anchor) {
        // A new popup is built only when none is showing, so repeated taps while it is open do
        // nothing.
        if (sharePopupWindow == null || !sharePopupWindow.isShowing()) {
            sharePopupWindow = new UserIconPopupWindow(UserCenterSettingActivity.this);
            //设置对外点击事件
            sharePopupWindow.setOnClick(new UserIconPopupWindow.OnClick() {
                @Override
                public void onCLick(int id) {
                    // Id 1 starts the camera and id 2 the picker; the popup is dismissed whatever
                    // id arrives.
                    if (1 == id) {
                        openCamera();
                    } else if (2 == id) {
                        openPickPic();
                    }
                    sharePopupWindow.dismiss();
                }
            });
            sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Undoes the 0.4 dimming set below, so the window is back at full opacity
                    // whenever the popup closes.
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });
            //设置弹窗外半透明
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);
            //锚点居中
            sharePopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * The three request codes tell onActivityResult which step of the avatar chain is returning.
     */
    private static final int PIC_CAMERA = 0x02;
    private static final int PIC_SELECT = 0x03;
    private static final int PHOTO_REQUEST_CUT = 0x04;
    /**
     * First the camera's output file, then replaced by the rotated copy that is sent to the crop.
     */
    private File picFile;
    private String filepath;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera's photo file outlives this instance when the system recreates it meanwhile.
        if (picFile != null) {
            // Stored under "picFile", the key onRestoreInstanceState reads it back from.
            outState.putString("picFile", picFile.getPath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getString("picFile") != null) {
            picFile = new File(savedInstanceState.getString("picFile"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results end the chain here, with no toast.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case PIC_SELECT:
                if (data != null && data.getData() != null) {
                    // The picked content URI is turned into a file path so the photo can be
                    // rotated as a file.
                    String pathToSave = PhotoBitmapUtils.getRealPathFromURI(this, data.getData());
                    File image = new File(pathToSave);
                    if (!image.exists()) {
                        UtilsToast.showToast(getResources().getString(R.string.image_file_non_exist));
                        return;
                    }
                    // amendRotatePhoto returns the path of the corrected image, which is checked
                    // for existence again before cropping.
                    filepath = PhotoBitmapUtils.amendRotatePhoto(pathToSave, context);
                    picFile = new File(filepath);
                    if (!picFile.exists()) {
                        UtilsToast.showToast(getResources().getString(R.string.image_file_non_exist));
                        return;
                    }
                    cropPic(Uri.fromFile(picFile), 500);
                }
                break;
            case PIC_CAMERA:
                // Uses the file chosen in openCamera, or the one restored after recreation, as the
                // camera's output.
                filepath = PhotoBitmapUtils.amendRotatePhoto(picFile.getAbsolutePath(), context);
                picFile = new File(filepath);
                if (!picFile.exists()) {
                    UtilsToast.showToast(getResources().getString(R.string.image_file_non_exist));
                    return;
                }
                cropPic(Uri.fromFile(picFile), 500);
                break;
            case PHOTO_REQUEST_CUT:
                Bitmap headShot = null;
                //适配安卓7.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File file = new File(CropUtils.getPath());
                    //加载图片
                    Uri uri = Uri.fromFile(file);
                    headShot = decodeUriAsBitmap(uri);
                } else {
                    if (data != null) {
                        headShot = (Bitmap) data.getParcelableExtra("data");
                    }
                }

                if (headShot != null) {
                    // 转换bitmap为文件，返回文件路径
                    String photoPath = PhotoBitmapUtils.savePhotoToSD(headShot,context);
                    LoadingDialogUtils.showLoading(activity,"上传中");
                    mPersenter.uploadIconPhoto(photoPath);
                } else {
                    UtilsToast.showToast("图片异常");
                }
                break;
        }

    }

    /**
     * 从uri流中读取bitmap对象
     */
    public Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        // Try-with-resources closes the stream on both paths; an IOException yields null, just as
        // an undecodable stream does from decodeStream.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * 打开相机拍照
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //用当前时间给取得的图片命名，防止重名
        String fileName = String.valueOf(System.currentTimeMillis()) + ".png";
        // 指定调用相机拍照后照片的储存路径
        picFile = new File(pictureSDFilePath(), fileName);
        Uri uri;
        // The camera is launched only if some app handles the capture intent; otherwise nothing
        // starts, though picFile has already been set.
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".fileprovider",picFile);
                // setFlags replaces any earlier flags, and the write grant is then added alongside
                // the read grant.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }else{
                uri = Uri.fromFile(picFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data",true);
            startActivityForResult(intent, PIC_CAMERA);
        }
    }


    private void openPickPic() {
        // 确保图片保存目录存在
        pictureSDFilePath();
        Intent intent_photo = new Intent(Intent.ACTION_GET_CONTENT);
        intent_photo.addCategory(Intent.CATEGORY_OPENABLE);
        // setType()方法是设置intent的data和type属性。
        // 设置这一组重要的属性时，会导致另一组的重要属性被清空(清空的就是没有被设置的那一组属性)。
        intent_photo.setType("image/*");
        startActivityForResult(intent_photo, PIC_SELECT);
    }

    @ViewInject(R.id.rv_user_center_setting_shop_address)
    RecyclerView rvShopAddress;
    private UserCenterSettingAdapter adapter;

    private File pictureSDFilePath() {
        // The folder comes from getPhotoFileName and is created when missing; the mkdirs result is
        // not checked.
        File saveFile = new File(PhotoBitmapUtils.getPhotoFileName(context));
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        return saveFile;
    }

    /**
     * 裁剪图片
     */
    private void cropPic(Uri uriTemp, int targetWidth) {
        //裁剪图片
        Intent intent = CropUtils.invokeSystemCrop(uriTemp);
        startActivityForResult(intent,PHOTO_REQUEST_CUT);
    }

    /**
     * 退出登录
     */
    public void dialogLogout() {
        new DafaultDialog(activity, "是否退出登录？", new DafaultDialog.onClickListener() {
            @Override
            public void onClickConfirm() {
                // The whole cache is cleared first, then is_first_enter_page is written back as
                // false so that value survives the clear.
                UtilsCache.getInstance().clear();
                UtilsCache.getInstance().putBoolean("is_first_enter_page", false);
                startActivity(new Intent(activity, LoginActivity.class));
                // Posts the close-all-pages notification so the pages listening for it close, then
                // this screen finishes.
                DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_CLOSE_ALL_PAGE);
                finish();
            }
        }).show();
    }


    private void requestImageIcon(String url) {
        // Deletes the local photo files first; Picasso's NO_CACHE and NO_STORE make a new avatar
        // at the same URL load fresh instead of from memory.
        PhotoBitmapUtils.deleteAllFile(context);
        Picasso.with(activity).load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(icon_group);
    }

    @Override
    public void requestUserCenterInfo(UserCenterInfoModel userCenterInfoModel) {
        LoadingDialogUtils.dismissLoading();
        initViewSetMessage(userCenterInfoModel);
    }

    @Override
    public void onUploadImageIconCall(int code,String message,String headImg) {
        LoadingDialogUtils.dismissLoading();
        UtilsToast.showToast(message);
        // Code 0 is the success path: the avatar is reloaded from the returned URL and
        // WeexModule.function, when set, is called with an empty map.
        if (code == 0) {
            requestImageIcon(headImg);
            if (WeexModule.function!=null){
                HashMap<String,String> map = new HashMap<>();
                WeexModule.function.invokeAndKeepAlive(map);
            }
        }
    }

    @Override
    public void onChangeNickNameCall(int code, String message, String nickName) {

    }

    @Override
    public void onReturnSettingItemCall(List<SettingItemModel.SettingItemDetails> list) {
        // A null or empty list leaves the adapter's current items in place, and the divider line
        // is shown only when items arrived.
        if(list!=null&&list.size()>0){
            adapter.replaceData(list);
        }
        vWxLine.setVisibility(list!=null&&list.size()>0?View.VISIBLE:View.GONE);
    }

    @Override
    public void onUserCenterInfoError() {
        LoadingDialogUtils.dismissLoading();
        // "-" marks both fields as unknown while keeping the earlier layout.
        nick_group.setText("-");
        level_group.setText("-");
    }

    @Override
    public void onSettingItemError() {
       vWxLine.setVisibility(View.GONE);
    }

    @Override
    public void onDataChanged(IssueKey key, Object value) {
        if (IssueKey.WEEX_CHANGE_NICKNAME_SUCCESS.equals(key)) {
            // The value for this key is cast to String, so any other type throws
            // ClassCastException.
            nickName = (String) value;
            nick_group.setText(nickName + "");
            if (WeexModule.function!=null){
                HashMap<String,String> map = new HashMap<>();
                WeexModule.function.invokeAndKeepAlive(map);
            }
        } else if (IssueKey.NOTIFICATION_USERINFO_WECHAT.equals(key)) {
            if (mPersenter!=null){
                // Requests the user info again so that the binding state and WeChat nickname reach
                // initViewSetMessage anew.
                mPersenter.requestUserCenterInfo();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One call removes this observer for both keys registered in setInterfaceView.
        DataChangeNotification.getInstance().removeObserver(this);
    }

    private int isBindWechat;
    private String wxNickName;

    @Override
    public void onSettingItemClick(SettingItemModel.SettingItemDetails data) {
        if (data.getUrl().contains("kudian://") && data.getUrl().contains("weixinBinding")) {
            Intent intent = new Intent(activity, BindAccountActivity.class);
            intent.putExtra("isBindWechat", isBindWechat);
            intent.putExtra("wxNickName", wxNickName);
            startActivity(intent);
        } else {
            // getNavigate is parsed with Integer.parseInt, so a non-numeric value throws
            // NumberFormatException here.
            Map<String, Object> params = jsonRequest(data.getTitle(), data.getUrl(), Integer.parseInt(data.getNavigate()), data.getStatusBar());
            WeexActivity.startAct(activity, params);
        }
    }

    /**
     * Builds the launch parameters for WeexActivity: animation and pageType are fixed at 0, and
     * the title, path and both bar flags come from the clicked item.
     */
    private Map<String, Object> jsonRequest(String title, String url, int visibleNavigateBar, int transparentStatusBar) {
        Map<String, Object> params = new HashMap<>();
        params.put("animation", 0);
        params.put("pageType", 0);
        params.put("title", title);//标题
        params.put("path", url);//页面路径
        params.put("transparentStatusBar", transparentStatusBar);
        params.put("visibleNavigateBar", visibleNavigateBar);
        return params;
    }
}
