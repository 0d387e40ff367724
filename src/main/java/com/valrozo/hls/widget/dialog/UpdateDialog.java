package com.valrozo.hls.widget.dialog;

import android.app.Activity;

/**
 * 版本更新对话框。与标准对话框使用同一布局和样式（dialog_nomal_layout / nomal_dialog），
 * 因此 Builder 沿用 NomalDialog.Builder：show() 创建不可取消的对话框，
 * 取消按钮先关闭再回调，下载按钮只回调，按键交给 setOnKeyListener 设置的监听。
 */
public class UpdateDialog {

    public static class Builder extends NomalDialog.Builder {

        public Builder(Activity activity) {
            super(activity);
        }
    }
}
