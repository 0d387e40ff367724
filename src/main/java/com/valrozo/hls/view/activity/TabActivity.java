/*
 * Hosts the app's bottom tab bar, where each tab shows either a web fragment or a Weex fragment,
 * as chosen by its menu entry's webType. On start, tabs are built from bundled menu JSON, then
 * TabPersenter is asked for the server menu; requestMenu swaps it in when its code is "0".
 * Fragments are cached per tab index in two maps, and each switch hides every cached fragment in
 * one transaction before showing the target. DataChangeNotification events change the status bar,
 * close pages, force a re-login or jump to a tab. The back key exits only on a second press within
 * two seconds.
 */
package com.valrozo.hls.view.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.observer.OnDataChangeObserver;
import com.obsadex.frame.utils.SysoutUtils;
import com.obsadex.frame.utils.UtilsActivityManager;
import com.obsadex.frame.utils.UtilsCache;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.LoginInitModel;
import com.valrozo.hls.mvp.model.TabModel;
import com.valrozo.hls.mvp.presenter.TabPersenter;
import com.valrozo.hls.utils.DownLoadFileUtils;
import com.valrozo.hls.utils.MenuJsonUtils;
import com.valrozo.hls.utils.NotificationsUtils;
import com.valrozo.hls.utils.PermissionsUtil;
import com.valrozo.hls.view.fragment.WebFragment;
import com.valrozo.hls.view.fragment.WeexFragment;
import com.valrozo.hls.widget.dialog.DafaultDialog;
import com.valrozo.hls.widget.dialog.loadingdialog.LoadingDialogUtils;
import com.taobao.weex.bridge.JSCallback;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * Serves as the presenter's view callback through requestMenu, and as observer of the keys
 * registered in initView until onDestroy.
 */
public class TabActivity extends BaseFragmentActivity implements TabPersenter.TabInterface, OnDataChangeObserver {

    @ViewInject(R.id.ll_container)
    public LinearLayout mLinearLayout;
    @ViewInject(R.id.bottom_tab_layout)
    TabLayout mTabLayout;
    private TabPersenter mTabPersenter;

    @Override
    public int setLayout() {
        return R.layout.activity_tab_4;
    }


    @Override
    public void setInterfaceView() {
        initView();
    }

    /**
     * Points at the Weex fragment last shown by createAndShowWeexFragment; showing a web tab
     * leaves it unchanged.
     */
    public WeexFragment curTabView;
    private String page_type;
    private int page_index;
    /**
     * Fragment caches keyed by tab index as a string, e.g. "2" for the third tab. Entries are
     * added on first show and never removed in this class, so a fragment keeps its state across
     * tab switches.
     */
    private Map<String, WeexFragment> mMapFragments;
    private Map<String, WebFragment> mMapWebFragments;
    /**
     * Menu entries in tab order. onTabItemSelected indexes it by tab position, so it is replaced
     * together with the tabs in setLocalMenuJson and requestMenu.
     */
    private List<TabModel.MenusBean> mMenuList;
    /**
     * Used by the notification redirect in onDataChanged: a target that resolves to index 3 is
     * moved to index 4.
     */
    private final int TAG_POSITION_FOR_SHOP_CART = 3;
    private final int TAG_POSITION_FOR_MINE = 4;
    /**
     * The selection listener is attached only after setLocalMenuJson, so adding and selecting the
     * bundled tabs runs no onTabItemSelected; the start page comes from refreshCurrentTabbar
     * instead.
     */
    private void initView() {
        // custom_content_type picks which menu entry feeds the start page ("2" to "4").
        // CACHE_TAB_INDEX, default 0, picks the selected tab and the fragment cache key.
        page_type = getIntent().getStringExtra("custom_content_type");
        page_index = getIntent().getIntExtra("CACHE_TAB_INDEX", 0);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_STATUS_BAR_CHANGE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_CLOSE_ALL_PAGE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.WEEX_REFRESH_PAGE, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.CHECK_USER, this);
        DataChangeNotification.getInstance().addObserver(IssueKey.NOTIFICATION_ENTER_PAGE, this);

        mMapFragments = new HashMap<>();
        mMapWebFragments = new HashMap<>();
        setLocalMenuJson();
        requestMessage();
        tabSelectedListener();

        if(!NotificationsUtils.isNotificationEnabled(this)) {
            NotificationsUtils.showAlertToOpenPush(this);
        }


    }

    /**
     * Shows the loading dialog that requestMenu dismisses, then starts the menu and version
     * requests. The presenter reports back through this activity's TabInterface methods.
     */
    private void requestMessage() {
        LoadingDialogUtils.showLoading(activity, "加载中");
        mTabPersenter = new TabPersenter();
        mTabPersenter.setmTabInterface(this);
        mTabPersenter.requestMenuMessage();
        mTabPersenter.requestCheckVersion(activity);
    }

    private void checkPermissions(){
        PermissionsUtil.checkAndRequestPermissions(activity, new PermissionsUtil.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted() {
                //所有权限都已经获取到了
                SysoutUtils.out("------------所有权限都已经获取到了跳转");
            }

            @Override
            public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

                SysoutUtils.out("===========================================onPermissionsDenied");
            }
        });
    }

    private void tabSelectedListener() {
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                onTabItemSelected(position, tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }


            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //连续重复点击第一个tab超过10次打开扫码页
                if (tab.getPosition() == 0) {
                    // The tap that first selects tab 0 goes to onTabSelected, so the capture
                    // activity opens on the eleventh reselection, when the count reaches 11.
                    // Switching to another tab does not reset the count; only reselecting a
                    // different tab does.
                    nCountOfEggs++;
                    if (nCountOfEggs > 10) {
                        nCountOfEggs = 0;
                        Intent intent = new Intent(activity, WeChatCaptureActivity.class);
                        startActivity(intent);
                    }
                } else {
                    nCountOfEggs = 0;
                }
            }
        });

    }

    /**
     * Always opens the entry as a web fragment, whatever its webType, cached under index, and then
     * selects the tab at index. The entry shown and the tab selected can therefore come from
     * different positions.
     */
    private void refreshCurrentTabbar(TabModel.MenusBean menusBean, int index) {
        initWebFragment(menusBean.getUrl(), menusBean.getName(), index);
        selectTabbar(index);
    }

    /**
     * Out-of-range indexes are ignored. Selecting the tab that is already selected fires only
     * onTabReselected, so no fragment switch happens then.
     */
    public void selectTabbar(int index) {
        if(index < mTabLayout.getTabCount()) {
            TabLayout.Tab tab = mTabLayout.getTabAt(index);
            if(tab != null) {
                tab.select();
            }
        }
    }

    //点击了底部tab
    private void onTabItemSelected(int position, TabLayout.Tab tab) {
        // Requires mMenuList to hold an entry for every tab position. Type "2" first sets status
        // bar flags: statusBar 0 gives dark icons on a light bar, and any other value lays content
        // behind the status bar. Type "3" shows nothing new, so the previous fragment stays
        // visible.
        TabModel.MenusBean menusBean = mMenuList.get(position);
        if ("1".equals(menusBean.getWebType())) {
            initWebFragment(menusBean.getUrl(), menusBean.getName(), position);
        } else if ("2".equals(menusBean.getWebType())) {
            if (menusBean.getStatusBar() == 0) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
            createAndShowWeexFragment(menusBean.getUrl(), position);
        } else if ("3".equals(menusBean.getWebType())) {
            SysoutUtils.out("type为3的时候自定义native界面");
        }
        // Every tab is repainted on every switch, and its icon is decoded again from disk; with 5
        // tabs that makes 5 file reads per tap. The custom view set by getTabView is required
        // here.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            tabLayoutOnClickListener(mTabLayout.getTabAt(i), i);
            View tabView = mTabLayout.getTabAt(i).getCustomView();
            ImageView imageView = (ImageView) tabView.findViewById(R.id.tab_content_image);
            TextView textView = (TextView) tabView.findViewById(R.id.tab_content_text);
            if (i == tab.getPosition()) {
                imageView.setImageBitmap(getLoacalBitmap(mMenuList.get(i).getOptHashKey()));//选中的图片地址
                textView.setTextColor(getResources().getColor(R.color.color_tab_select));//选中状态的字体颜色
            } else {
                imageView.setImageBitmap(getLoacalBitmap(mMenuList.get(i).getNotOptHashKey()));//没选中的图片地址
                textView.setTextColor(getResources().getColor(R.color.color_tab));//没选中状态的字体颜色

            }
        }
    }

    /**
     * Counts consecutive reselections of tab 0. It is reset after opening the capture activity, on
     * reselecting another tab, and after requestMenu rebuilds the bar.
     */
    private int nCountOfEggs = 0;
    private void tabLayoutOnClickListener(TabLayout.Tab tab, final int position){
        if (tab == null) {
            return;
        }
    }

    //渲染底部tab
    public View getTabView(TabModel.MenusBean menusBean, int position) {
        // Position 0 is drawn selected because the first tab added to an empty TabLayout becomes
        // the selected one. The icon file names come from the menu entry and are resolved by
        // getLoacalBitmap.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_tab_view_4, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_content_image);
        TextView textView = (TextView) view.findViewById(R.id.tab_content_text);
        if (position == 0) {
            imageView.setImageBitmap(getLoacalBitmap(menusBean.getOptHashKey()));//选中的图片地址
            textView.setTextColor(getResources().getColor(R.color.color_tab_select));//选中状态的字体颜色
        } else {
            imageView.setImageBitmap(getLoacalBitmap(menusBean.getNotOptHashKey()));//没选中的图片地址
            textView.setTextColor(getResources().getColor(R.color.color_tab));
        }
        textView.setText(menusBean.getName());
        return view;
    }


    //读取静态json数据
    public void setLocalMenuJson() {
        // Integer.valueOf throws NumberFormatException when the code is not numeric. A code other
        // than 0 leaves the bar without tabs until requestMenu succeeds.
        TabModel mTabChangshengModel = new Gson().fromJson(MenuJsonUtils.menuJson, TabModel.class);
        int mCode = Integer.valueOf(mTabChangshengModel.getmCode());
        if (mCode == 0) {
            mMenuList = mTabChangshengModel.getMenus();
            for (int i = 0; i < mTabChangshengModel.getMenus().size(); i++) {
                mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(mTabChangshengModel.getMenus().get(i), i)));
            }
            // Types "2", "3" and "4" use menu entries 1, 2 and 3, while page_index still picks the
            // tab and the cache key. For example, type "3" with index 0 loads entry 2's URL into
            // web fragment "0" and selects tab 0. Any other type uses the entry at page_index,
            // which must be below the menu size.
            if ("2".equals(page_type)) {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(1), page_index);
            } else if ("3".equals(page_type)) {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(2), page_index);
            } else if ("4".equals(page_type)) {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(3), page_index);
            } else {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(page_index), page_index);
            }
        }
    }

    @Override
    public void requestMenu(final TabModel mTabChangshengModel) {
        // Replaces the bundled tabs with the server's menu when its code is 0; any other code keeps
        // them. The tab listener is already registered here, so adding the first tab selects it and
        // runs onTabItemSelected(0).
        LoadingDialogUtils.dismissLoading();
        if ("0".equals(mTabChangshengModel.getmCode())) {
            // Only the tabs are cleared; the cached fragments stay. Because the keys are tab
            // indexes, a fragment built from the old menu is reused for the same index later.
            mTabLayout.removeAllTabs();
            mMenuList = mTabChangshengModel.getMenus();
            for (int i = 0; i < mTabChangshengModel.getMenus().size(); i++) {
                mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(mTabChangshengModel.getMenus().get(i), i)));
            }
            // Same type-to-entry mapping as setLocalMenuJson, applied to the server menu.
            if ("2".equals(page_type)) {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(1), page_index);
            } else if ("3".equals(page_type)) {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(2), page_index);
            } else if ("4".equals(page_type)) {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(3), page_index);
            } else {
                refreshCurrentTabbar(mTabChangshengModel.getMenus().get(page_index), page_index);
            }
            // Rebuilding the bar reselects its tab; that is no user tap, so the easter egg restarts.
            nCountOfEggs = 0;
        }
    }

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show it.
     */
    private long clickTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the web tab's page shows its zoomed image ("0"), back goes back in the page.
            if ("0".equals(UtilsCache.getInstance().getString("isShowScaleImage"))) {
                DataChangeNotification.getInstance().notifyDataChanged(IssueKey.BACK);
            } else {
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // A second press within 2000 ms exits. For example, presses at t=5000 and t=6500 are 1500
        // apart, so all activities finish and the process stops; a press at t=7600 would only show
        // the toast again.
        if (System.currentTimeMillis() - clickTime > 2000) {
            UtilsToast.showToast("再按一次后退键退出应用程序");
            clickTime = System.currentTimeMillis();
        } else {
            finish();
            UtilsActivityManager.instance().finishActivities();
            System.exit(0);
        }
    }

    /**
     * Reads the file at IMAGE_SDCARD_TAB_ICON + url. A missing or unreadable file returns null,
     * and decodeStream also returns null for data it cannot decode; either way the ImageView is
     * left empty.
     */
    public static Bitmap getLoacalBitmap(String url) {
        try (FileInputStream fis = new FileInputStream(DownLoadFileUtils.IMAGE_SDCARD_TAB_ICON + url)) {
            return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSCallback curCallback;
    private void createAndShowWeexFragment(String url, int position) {
        // Cache key is the tab position. A new fragment is added to home_container and cached,
        // while a reused one only gets onActivityResume on its Weex instance.
        String key = Integer.toString(position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        WeexFragment weexFragment = mMapFragments.get(key);
        if (weexFragment == null) {
            weexFragment = WeexFragment.newInstance(url);
            transaction.add(R.id.home_container, weexFragment);
            mMapFragments.put(key, weexFragment);
        } else {
            weexFragment.mWxsdkInstance.onActivityResume();
        }

        curTabView = weexFragment;
        // This hides every cached Weex and web fragment, including the one about to be shown; the
        // show() that follows in the same transaction makes it visible again.
        hideFragment(transaction);
        hideWebFragment(transaction);
        transaction.show(weexFragment);
        // commitAllowingStateLoss lets the switch run even after state has been saved, at the cost
        // of losing the change if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    //创建webFragment
    private void initWebFragment(String url, String title, int position) {
        // Unlike the Weex path, a reused web fragment gets no resume call, and curTabView is not
        // changed.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();//开启事务
        String key = Integer.toString(position);
        WebFragment webFragment = mMapWebFragments.get(key);
        if (webFragment == null) {
            webFragment = WebFragment.newInstance(url, title);
            transaction.add(R.id.home_container, webFragment);
            mMapWebFragments.put(key, webFragment);
        }
        hideWebFragment(transaction);
        hideFragment(transaction);
        transaction.show(webFragment);
        transaction.commitAllowingStateLoss();


    }

    /**
     * Only queues hide operations on the given transaction; the caller commits it.
     */
    private void hideFragment(FragmentTransaction transaction) {
        for (Map.Entry<String, WeexFragment> entry : mMapFragments.entrySet()) {
            WeexFragment weexFragment = entry.getValue();
            if (weexFragment != null) {
                transaction.hide(weexFragment);
            }
        }
    }

    private void hideWebFragment(FragmentTransaction transaction) {
        for (Map.Entry<String, WebFragment> entry : mMapWebFragments.entrySet()) {
            WebFragment webFragment = entry.getValue();
            if (webFragment != null) {
                transaction.hide(webFragment);
            }
        }
    }



    @Override
    public void onDataChanged(IssueKey key, Object data) {
        // data must be an Integer. 0 clears the light flag and keeps content within stable insets,
        // 1 turns on dark status bar icons, and any other value changes nothing.
        if (IssueKey.WEEX_STATUS_BAR_CHANGE.equals(key)) {
            int statusBarColor = (int) data;
            if (statusBarColor == 0) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else if (statusBarColor == 1) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }else if (IssueKey.WEEX_CLOSE_ALL_PAGE.equals(key)){
            UtilsActivityManager.instance().finishActivities();
        } else if (IssueKey.CHECK_USER.equals(key)) {
            // Shows the message passed as data in a dialog. Confirming is the only path back to
            // the login screen in this handler.
            new DafaultDialog(activity, true, (String) data, new DafaultDialog.onClickListener() {
                @Override
                public void onClickConfirm() {
                    //清空导致被踢下线的设备的用户信息
                    LoginInitModel.getInstance().setAppId("");
                    UtilsCache.getInstance().clear();
                    UtilsActivityManager.instance().finishActivities();
                    // Written after clear() so the flag survives; writing it before would be
                    // erased.
                    UtilsCache.getInstance().putBoolean("is_first_enter_page",false);
                    startActivity(new Intent(activity,LoginActivity.class));
                    finish();
                }
            }).show();
        }else if (IssueKey.NOTIFICATION_ENTER_PAGE.equals(key)) {
            // data is a page type string that becomes a zero-based tab index: "2" selects tab 1,
            // and "4" gives 3, which the shop-cart rule moves to 4. The resulting index must name
            // an existing tab. page_type is also overwritten with this value.
            page_type = (String) data;
            int cur_index = Integer.valueOf(page_type);
            cur_index = cur_index - 1;

            if(cur_index == TAG_POSITION_FOR_SHOP_CART) {//Shop Cart --- Posiion:3
                cur_index = TAG_POSITION_FOR_MINE;
            }


            mTabLayout.getTabAt(cur_index).select();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the install screen returns RESULT_OK, this app's launch activity is started again.
        if(requestCode==TabPersenter.INSTALL_ACTION&&resultCode==RESULT_OK){
             Intent UpIntent =  getPackageManager().getLaunchIntentForPackage("com.valrozo.hls");
            startActivity(UpIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the registrations made in initView, so notifications stop reaching this activity
        // once it is destroyed.
        DataChangeNotification.getInstance().removeObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1, each denied storage or internet permission opens its own settings
        // prompt; if both are denied, two prompts open.
        if(requestCode == 1) {
            // An empty result, as happens when the request is interrupted, is ignored.
            if (permissions.length <= 0) {
                return;
            }
            //给权限跳转到设置
            for (int i = 0; i < permissions.length; i++) {
                String manifest = permissions[i];
                int permission = grantResults[i];
                if (manifest.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (permission != PermissionChecker.PERMISSION_GRANTED) {
                        PermissionsUtil.enterSetting(this,"在设置-应用-" + getString(R.string.app_name) + "-权限中开启存储空间权限，以正常使用App功能");
                    }
                } else if (manifest.equals(Manifest.permission.INTERNET)) {
                    if (permission != PermissionChecker.PERMISSION_GRANTED) {
                        //没有内网访问权限
                        PermissionsUtil.enterSetting(this, "在设置-应用-" + getString(R.string.app_name) + "-权限中开启网络访问权限，以正常使用App功能");
                    }
                }
            }
        }

    }
}
