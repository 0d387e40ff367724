/*
 * Shows a five-page full-screen image guide with a row of indicator dots on a first entry, and on
 * later entries forwards straight to the privacy page or the tab screen. On a first entry,
 * confirmPermission builds the pages and then the dots, and then asks for permissions. Once they
 * are granted, it copies the bundled "weexFile" assets to storage; below Android M it copies them
 * at once. onPageSelected keeps the dots in step with the pager, and on the last page it arms a
 * tap that clears the first-entry flag and opens EnterActivity. onRequestPermissionsResult copies
 * the assets again, or sends the user to settings, when request code 1 returns.
 */
package com.valrozo.hls.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsCache;
import com.valrozo.hls.R;
import com.valrozo.hls.utils.CopyAssetsForSDcardUtils;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.PermissionsUtil;
import com.valrozo.hls.view.activity.BaseActivity;
import com.valrozo.hls.view.activity.TabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

public class WelcomeGuideActivity extends BaseActivity  implements ViewPager.OnPageChangeListener {
    private List<View> viewList;
    //定义的五个指示点
    private TextView iv_point;
    /**
     * One dot per page, indexed the same way as viewList. initPoint fills it and sizes it from
     * viewList, so initViewPager must run first.
     */
    private TextView[] ivPointArray;
    //将要被添加的imageview
    private ImageView imageView;

    //存放图片的id
    private static final int[] imageIdArray = new int[]{R.mipmap.welcome_1,R.mipmap.welcome_2,R.mipmap.welcome_3,
                                                        R.mipmap.welcome_4,R.mipmap.welcome_5
                                                        };
    //指示点的容器
    @ViewInject(R.id.guide_ll_point)
    private ViewGroup vg;
    @ViewInject(R.id.guide_vp)
    private ViewPager vp;

    @Override
    public void setInterfaceView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_FULLSCREEN hides the status bar for as long as this screen is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // A first run builds the guide; once its last page was tapped, later launches redirect.
        if (UtilsCache.getInstance().getBoolean("is_first_enter_page", true)) {
            confirmPermission();
        } else {
            // isFirstEnterPage starts another activity and finishes this one, so on this path the
            // pager and dots are never built.
            isFirstEnterPage();
        }
    }

    @Override
    public int setLayout() {
        return R.layout.activity_welcome_guide;
    }

    /**
     * Builds a map with the same keys that BaseActivity.finish reads back: animation and pageType
     * 0, an empty title, and both bar flags set to 1. Only the path comes from the caller.
     */
    private Map<String, Object> jsonRequest(String url) {
        Map<String, Object> model = new HashMap<>();
        model.put("animation", 0);
        model.put("pageType", 0);
        model.put("title", "");
        model.put("path", url);
        model.put("transparentStatusBar",1);//透明状态栏
        model.put("visibleNavigateBar",1);//是否显示导航栏
        return model;
    }

    //根据是否已同意隐私策略决定跳转的页面
    private void isFirstEnterPage(){
        // The default of false means a missing value counts as not yet agreed, so the privacy page
        // is shown.
        boolean isEnter = UtilsCache.getInstance().getBoolean("is_allow_privacy",false);
        if (!isEnter){//用于判断是否显示隐私策略
            startActivity(new Intent(activity, PrivacyActivity.class));
        }else {
            startActivity(new Intent(activity, TabActivity.class));
        }
        // This goes through BaseActivity.finish, which may also launch a pending activity.
        finish();
    }

    private void confirmPermission() {
        // Order matters here. initPoint reads viewList.size(), and viewList only exists after
        // initViewPager, so swapping the two calls would throw a NullPointerException.
        initViewPager();
        initPoint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SysoutUtils.out("--------------------------------");
            // The guide is already on screen when the prompt appears. The assets are copied only
            // in the granted callback; a denial just logs.
            PermissionsUtil.checkAndRequestPermissions(activity, new PermissionsUtil.PermissionCallbacks() {
                @Override
                public void onPermissionsGranted() {
                    SysoutUtils.out("------------所有权限都已经获取到跳转");
                    saveLocalWeexFile();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {//此处写获取权限失败后的操作
                    SysoutUtils.out("===========================================onPermissionsDenied");
                }
            });
        } else {
            SysoutUtils.out("===========================================");
            saveLocalWeexFile();
        }
    }


    /**
     * 把assets/weexFile文件夹中的内容拷贝到sdcard上的weexFile目录
     */
    private void saveLocalWeexFile() {
        CopyAssetsForSDcardUtils.copyAssets(context, "weexFile",DownLoadFileUtils.WEEXFILE_SDCARD_MADER);
    }

    //创建指示点
    private void initPoint() {
        // Gives one dot per page, which is five with the current imageIdArray.
        ivPointArray = new TextView[viewList.size()];
        //循环取得小点图片
        for (int i = 0; i < viewList.size(); i++) {
            //小圆点的布局参数
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(25, 25);
            //设置小圆点左右之间的间隔
            layoutParams.setMargins(10, 0, 10, 0);
            // Each dot is a 25x25 px TextView with 10 px margins on each side, so all that shows
            // of it is its background drawable.
            iv_point = new TextView(this);
            iv_point.setLayoutParams(layoutParams);

            //得到每个小圆点的引用，用于滑动页面时，（onPageSelected方法中）更改它的图片
            ivPointArray[i] = iv_point;
            //默认第一页被选中
            if (i == 0) {
                // Dot 0 starts selected to match the pager's initial page 0.
                ivPointArray[i].setBackgroundResource(R.drawable.welcome_circle_dafult_selector);
            } else {
                ivPointArray[i].setBackgroundResource(R.drawable.welcome_circle_dafult_no_selector);
            }
            // Dots are added in page order, so child i of vg stands for page i.
            vg.addView(ivPointArray[i]);
        }

    }


    //初始化数据
    private void initViewPager() {
        viewList = new ArrayList<>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //循环创建View并加入到ArrayList里面
        for (int i = 0; i < imageIdArray.length; i++) {
            // The imageView field is overwritten on each pass. After the loop it holds the view
            // for the last page, which onPageSelected relies on for the final tap.
            imageView = new ImageView(this);
            imageView.setLayoutParams(mParams);
            // The image is set as a background, so it is stretched to the MATCH_PARENT size rather
            // than scaled as a src.
            imageView.setBackgroundResource(imageIdArray[i]);
            viewList.add(imageView);
        }
        vp.setAdapter(new ViewPaperAdapter(viewList));
        // setOnPageChangeListener replaces any earlier listener, and this activity receives the
        // callbacks.
        vp.setOnPageChangeListener(this);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Whatever position is, the loop leaves only that dot marked selected and all the others marked
     * unselected.
     */
    @Override
    public void onPageSelected(int position) {
        //循环设置当前页的标记图
        for (int j = 0; j < imageIdArray.length; j++) {
            ivPointArray[position].setBackgroundResource(R.drawable.welcome_circle_dafult_selector);
            if (position != j) {
                ivPointArray[j].setBackgroundResource(R.drawable.welcome_circle_dafult_no_selector);
            }
        }
        // With five images the last index is 4. Selecting page 4 attaches the click to imageView,
        // which is page 4's view because it was the last one created.
        if (position == imageIdArray.length - 1) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is written before leaving, so the next launch takes the
                    // isFirstEnterPage branch in setInterfaceView.
                    UtilsCache.getInstance().putBoolean("is_first_enter_page", false);
                    startActivity(new Intent(activity, EnterActivity.class));
                    finish();
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //自定义Adapter
    class ViewPaperAdapter extends PagerAdapter {
        /**
         * This holds the same list object the activity built; the constructor stores the reference
         * as is.
         */
        private List<View> viewList;

        public ViewPaperAdapter(List<View> viewlist) {
            this.viewList = viewlist;
        }

        @Override
        public int getCount() {
            // A null list is treated as zero pages.
            if (viewList != null) {
                return viewList.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are the prebuilt views, not new ones. The same object is added and returned,
            // so the identity check in isViewFromObject matches.
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is looked up by position in the same list; the object argument is not used.
            container.removeView(viewList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //只是做一次权限申请后的返回标识
        if (requestCode == 1) {
            if (permissions.length <= 0) {
                return;
            }
            // permissions and grantResults are parallel arrays, read at the same index.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        saveLocalWeexFile();//如果允许了存储空间权限，则去拷贝一次assets文件
                    }else{
                        // A storage denial leads the user toward system settings, with a message
                        // that includes the app name.
                        PermissionsUtil.enterSetting(this,"在设置-应用-"+getString(R.string.app_name)+"-权限中开启存储空间权限，以正常使用App功能");
                    }
                } else if (permission.equals(Manifest.permission.INTERNET)) {
                    // For INTERNET only a denial needs action; a grant does nothing here.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        PermissionsUtil.enterSetting(this,"在设置-应用-"+getString(R.string.app_name)+"-权限中开启网络访问权限，以正常使用App功能");
                    }
                }
            }
        }
    }
}
