/*
 * Shows a single-button notice on the shared dialog_dafult layout. The cancel button is hidden,
 * and confirm calls the listener and then closes the dialog.
 */
package com.valrozo.hls.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valrozo.hls.R;

public class CheckNetworkDialog extends BaseDialog implements View.OnClickListener {
    private onClickListener listener;
    private Context context;


    public interface onClickListener {

        void onClickConfirm();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_cancel) {
            if (listener != null) {
                dismiss();
            }
        } else if (v.getId() == R.id.dialog_comfirm) {
            // With a null listener, confirm neither calls back nor closes, leaving the back key as
            // the only way out.
            if (listener != null) {
                listener.onClickConfirm();
                dismiss();
            }
        }
    }

    public CheckNetworkDialog(Context context, String des, onClickListener listener) {
        super(context, R.layout.dialog_dafult);
        this.listener = listener;
        this.context = context;
        // A null or empty des leaves the layout's own text in place.
        if (!TextUtils.isEmpty(des)) {
            TextView dialog_des = findViewById(R.id.dialog_des);
            dialog_des.setText(des);
        }

        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);

        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_comfirm).setOnClickListener(this);

    }

}
