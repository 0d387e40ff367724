/*
 * Asks for a new price. It shows a title and the allowed range, and on confirm passes the raw
 * EditText string to the listener before closing. The text isn't checked against the range or for
 * being empty.
 */
package com.valrozo.hls.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrozo.hls.R;

public class ChangePriceDialog extends BaseDialog implements View.OnClickListener {
    private onClickListener listener;
    private TextView low_high_price;
    private TextView titleText;
    private EditText priceText;
    private Context context;


    public interface onClickListener {

        void onClickConfirm(String content);
    }

    @Override
    public void onClick(View v) {
        // Neither button does anything when the listener is null, so only the back key can close
        // the dialog then.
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

    public ChangePriceDialog(Context context, String title, String lowPrice, String highPrice, onClickListener listener) {
        super(context, R.layout.dialog_change_price);
        this.listener = listener;
        this.context = context;
        priceText=findViewById(R.id.dialog_des);
        low_high_price=findViewById(R.id.low_high_price);
       TextView titleText= findViewById(R.id.dialog_title);
        titleText.setText(title);
        low_high_price.setText("最高￥"+highPrice+" －　最低￥"+lowPrice);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_comfirm).setOnClickListener(this);

    }

}
