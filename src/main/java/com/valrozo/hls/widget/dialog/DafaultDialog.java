/*
 * Shows a confirm/cancel prompt on the dialog_dafult layout with an optional message. Confirm
 * calls the listener and then closes; cancel only closes. The second constructor can hide the
 * cancel button together with the dialog_line view, turning the prompt into a single-button
 * notice.
 */
package com.valrozo.hls.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrozo.hls.R;

public class DafaultDialog extends BaseDialog implements View.OnClickListener {
    private onClickListener listener;
    private Context context;


    public interface onClickListener {

        void onClickConfirm();
    }

    @Override
    public void onClick(View v) {
        // Both branches require a listener. With null, neither button closes the dialog, and the
        // back key is the only way out.
        if (v.getId() == R.id.dialog_cancel) {
            if (listener != null) {
                dismiss();
            }
        } else if (v.getId() == R.id.dialog_comfirm) {
            if (listener != null) {
                listener.onClickConfirm();
                dismiss();
            }
        }
    }

    public DafaultDialog(Context context, String des, onClickListener listener) {
        super(context, R.layout.dialog_dafult);
        this.listener = listener;
        this.context = context;
        // The message replaces the layout's text only when des is non-empty.
        if (!TextUtils.isEmpty(des)) {
            TextView dialog_des = findViewById(R.id.dialog_des);
            dialog_des.setText(des);
        }

        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_comfirm).setOnClickListener(this);

    }
    public DafaultDialog(Context context,boolean isHide, String des, onClickListener listener) {
        super(context, R.layout.dialog_dafult);
        this.listener = listener;
        this.context = context;
        if (!TextUtils.isEmpty(des)) {
            TextView dialog_des = findViewById(R.id.dialog_des);
            dialog_des.setText(des);
        }
        // Hides the dialog_line view together with the cancel button, so only confirm remains.
        if (isHide) {
            Button cancel = findViewById(R.id.dialog_cancel);
            cancel.setVisibility(View.GONE);
            findViewById(R.id.dialog_line).setVisibility(View.GONE);
        }

        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_comfirm).setOnClickListener(this);

    }
}
