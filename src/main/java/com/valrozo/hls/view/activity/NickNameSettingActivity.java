/*
 * Edits the user's nickname. The field is pre-filled from the "nickName" extra, and the save
 * button sends a non-empty name through UserCenterUploadPersenter. The presenter's
 * onChangeNickNameCall result decides whether the new name is broadcast and the screen closes. The
 * clear button empties the field and the back button simply finishes.
 */
package com.valrozo.hls.view.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsadex.frame.observer.DataChangeNotification;
import com.obsadex.frame.observer.IssueKey;
import com.obsadex.frame.utils.UtilsToast;
import com.valrozo.hls.R;
import com.valrozo.hls.mvp.model.SettingItemModel;
import com.valrozo.hls.mvp.model.UserCenterInfoModel;
import com.valrozo.hls.mvp.presenter.UserCenterUploadPersenter;

import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class NickNameSettingActivity extends BaseActivity implements View.OnClickListener, UserCenterUploadPersenter.UserCenterCallBack {

	@ViewInject(R.id.navigation_back)
	RelativeLayout navigation_back;
	@ViewInject(R.id.navigation_title)
	TextView navigation_title;
	@ViewInject(R.id.nickname_delete)
	LinearLayout nickname_delete;
	@ViewInject(R.id.nickname_edit)
	EditText nickname_edit;
	@ViewInject(R.id.save)
	Button save;

	private String extraNickName;
	private static final int MAX_LENGTH = 10;

	/**
	 * FLAG_ACTIVITY_SINGLE_TOP reuses an instance that is already on top of the stack instead of
	 * creating a second one.
	 */
	public static void startAct(Context context, String nickName) {
		Intent intent = new Intent();
		intent.setClass(context, NickNameSettingActivity.class);
		intent.putExtra("nickName", nickName);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	@Override
	public int setLayout() {
		return R.layout.activity_nickname_4;
	}
	@Override
	public void setInterfaceView() {
		// Requests dark status-bar icons on a light bar together with immersive mode.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE);
		getIntentMessage();
		initViewSetMessage();

		initViewSetMessage();
		//返回按钮
		navigation_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 一键删除
		nickname_delete.setOnClickListener(this);
		// 保存
		save.setOnClickListener(this);


		/**
		 * 编辑框监听
		 */
		nickname_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if(!TextUtils.isEmpty(s)){
					int len = s.length();
					if(len > MAX_LENGTH){
					}
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		// The activity listens for both the clear and save buttons, so the click is routed by view
		// id.
		if(v.getId() == R.id.nickname_delete){
			nickname_edit.setText("");
		}else if(v.getId() == R.id.save){ //保存

			String newName = nickname_edit.getText().toString();
			// Only an empty field is rejected; a name made only of spaces passes and is sent as
			// typed.
			if (!TextUtils.isEmpty(newName)) {
				// A new presenter is created for each save, with this activity receiving its
				// callbacks.
				UserCenterUploadPersenter centerPresenter = new UserCenterUploadPersenter(this);
				centerPresenter.changeNickName( newName);
			}else {
				UtilsToast.showToast("请输入昵称");
			}
		}
	}


	private void getIntentMessage() {
		extraNickName = getIntent().getStringExtra("nickName");
		// A missing extra gives null, which setText shows as an empty field.
		nickname_edit.setText(extraNickName);

	}

	private void initViewSetMessage() {
		navigation_title.setText(getResources().getString(R.string.usercenter_change_nickname));
	}


	@Override
	public void onChangeNickNameCall(int statusCode, String message, String newName) {
		// The message is shown for any status. On 0, WEEX_CHANGE_NICKNAME_SUCCESS carries the new
		// name to observers before the screen closes; any other status leaves the screen open so
		// the user can retry.
		UtilsToast.showToast(message);
		if(statusCode  == 0){
			DataChangeNotification.getInstance().notifyDataChanged(IssueKey.WEEX_CHANGE_NICKNAME_SUCCESS, newName);
			finish();
		}
	}

	@Override
	public void onUploadImageIconCall(int statusCode, String message, String headImg) {

	}

	@Override
	public void onUserCenterInfoError() {

	}

	@Override
	public void requestUserCenterInfo(UserCenterInfoModel data) {

	}

	@Override
	public void onReturnSettingItemCall(List<SettingItemModel.SettingItemDetails> data) {

	}

	@Override
	public void onSettingItemError() {

	}
}
