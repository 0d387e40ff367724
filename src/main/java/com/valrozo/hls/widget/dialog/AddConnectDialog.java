/*
 * Shows the dialog_change_price layout and, on confirm, passes the current text of its dialog_des
 * view to the caller's listener before closing.
 */
package com.valrozo.hls.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valrozo.hls.R;

public class AddConnectDialog extends BaseDialog implements View.OnClickListener {
    private onClickListener listener;
    private TextView priceText;
    private Context context;


    public interface onClickListener {

        void onClickConfirm(String content);
    }

    @Override
    public void onClick(View v) {
        // Both buttons act only when a listener was given. With a null listener neither cancel nor
        // confirm closes the dialog, although the back key still does because BaseDialog leaves it
        // cancelable.
        if (v.getId() == R.id.dialog_cancel) {
            if (listener != null) {
                dismiss();
            }
        } else if (v.getId() == R.id.dialog_comfirm) {
            if (listener != null) {
                listener.onClickConfirm(priceText.getText().toString());
                dismiss();
            }
        }
    }

    public AddConnectDialog(Context context, onClickListener listener) {
        super(context, R.layout.dialog_change_price);
        this.listener = listener;
        this.context = context;
        priceText=findViewById(R.id.dialog_des);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_comfirm).setOnClickListener(this);

    }


}
