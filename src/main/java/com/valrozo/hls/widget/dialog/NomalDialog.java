/*
 * Builds a general-purpose dialog through a Builder. The setters store the title, message,
 * optional custom title and content views, button texts, button listeners and a key listener.
 * create(boolean) turns them into a new NomalDialog styled nomal_dialog with the
 * dialog_nomal_layout layout, sizes and positions its window, and remembers it in mDialog for
 * show() and dismiss(). Setters must run before create, except the key listener, which is read at
 * each key event.
 */
package com.valrozo.hls.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrozo.hls.R;

/**
 * 自定义标准对话框
 */
public class NomalDialog extends Dialog {


    public NomalDialog(Context context) {
        super(context);
    }

    /**
     * create(boolean) uses this constructor with R.style.nomal_dialog.
     */
    public NomalDialog(Context context, int theme) {
        super(context, theme);
    }


    /**
     * One Builder can create several dialogs. Each create makes a fresh NomalDialog and replaces
     * mDialog, so dismiss() reaches only the latest one.
     */
    public static class Builder {
        private Context context;
        private NomalDialog mDialog;
        private CharSequence title;
        private CharSequence message;
        private View titleView;
        private View contentView;
        private CharSequence positiveButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private CharSequence negativeButtonText;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private DialogInterface.OnKeyListener onKeyListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 设置对话框标题
         */
        public Builder setTitle(int title) {
            // The resource string is resolved immediately with the Builder's context.
            this.title = context.getText(title);
            return this;
        }

        /**
         * 设置对话框标题
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * 设置对话框内容
         */
        public Builder setMessage(int message) {
            this.message = context.getText(message);
            return this;
        }

        /**
         * 设置对话框内容
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * 设置对话框标题样式
         */
        public Builder setTitleView(View v) {
            titleView = v;
            return this;
        }

        /**
         * 设置对话框内容样式
         */
        public Builder setContentView(View v) {
            contentView = v;
            return this;
        }

        /**
         * 设置对话框确定按钮
         */
        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = context.getText(text);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 设置对话框确定按钮
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * 设置对话框取消按钮
         */
        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = context.getText(text);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 设置对话框取消按钮
         */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Returns void, so it ends a call chain. The wrapper installed in create reads this field
         * on every key event, so a listener set after create still takes effect.
         */
        public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.onKeyListener = listener;
        }

        /**
         * Passing true lets the back key and outside taps close the dialog. The no-argument show()
         * uses false.
         */
        public Builder show(boolean cancel) {
            create(cancel).show();
            return this;
        }

        public Builder show() {
            create(false).show();
            return this;
        }

        /**
         * Needs a prior create or show, because mDialog is assigned only in create(boolean).
         */
        public Builder dismiss() {
            mDialog.dismiss();
            return this;
        }

        /**
         * The dialog is created and kept in mDialog, but not shown or returned.
         */
        public void create() {
            create(false);
        }

        /**
         * 创建对话框
         */
        public NomalDialog create(boolean isCancle) {
            // A plain title takes priority over titleView, and a message over contentView. A
            // custom view replaces everything in its container. Because a View can have only one
            // parent, creating again with the same titleView or contentView while the earlier
            // dialog still holds it makes addView throw.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 实例化Dialog
            final NomalDialog dialog = mDialog = new NomalDialog(context, R.style.nomal_dialog);
            // 获取dialog的主布局
            View layout = inflater.inflate(R.layout.dialog_nomal_layout, null);
            // dialog添加主布局
            mDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // false blocks both the back key and outside taps; true allows both.
            if (!isCancle) {
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
            } else {
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.setCancelable(true);
            }

            //获取屏幕宽度和高度
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Window window = mDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // With LEFT gravity, lp.x is an offset from the left edge of the screen.
            window.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // The margin is truncated to whole pixels before doubling. With margin_30 at 45.5px, x
            // is 45 and the width on a 1080-wide screen is 1080 − 90 = 990, leaving 45px on each
            // side.
            lp.x = (int) context.getResources().getDimension(R.dimen.margin_30);
            // 设置窗口宽度为屏幕宽度减去两侧边距
            lp.width = display.getWidth() - (int) context.getResources().getDimension(R.dimen.margin_30) * 2;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // 设置窗口高度为包裹内容
            window.setAttributes(lp);
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (onKeyListener != null) {
                        onKeyListener.onKey(dialog, keyCode, event);
                    }
                    // Always returns false, so the user listener's own result is ignored. The
                    // dialog's normal key handling, such as back closing a cancelable dialog,
                    // still runs.
                    return false;
                }
            });
            // 设置Dialog按钮
            if (positiveButtonText != null) {
                ((TextView) layout.findViewById(R.id.dialog_nomal_positive_button)).setText(positiveButtonText);
                // A button with text but no listener is shown but does nothing when tapped. The
                // positive button doesn't close the dialog itself, so its listener has to dismiss
                // if needed.
                if (positiveButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.dialog_nomal_positive_button)).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // 去除按钮区域
                layout.findViewById(R.id.dialog_nomal_positive_button).setVisibility(View.GONE);
            }
            if (negativeButtonText != null) {
                ((TextView) layout.findViewById(R.id.dialog_nomal_negative_button)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.dialog_nomal_negative_button)).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Closes the dialog before the listener runs, so the listener
                                    // receives an already dismissed dialog.
                                    dialog.dismiss();
                                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // A null text hides that button. With neither text set and the non-cancelable
                // show(), the dialog can only be closed through dismiss().
                layout.findViewById(R.id.dialog_nomal_negative_button).setVisibility(View.GONE);
            }
            // 设置标题
            if (title != null) {
                ((TextView) layout.findViewById(R.id.dialog_nomal_title_text)).setText(title);
                ((TextView) layout.findViewById(R.id.dialog_nomal_title_text)).setVisibility(View.VISIBLE);
            } else if (titleView != null) {
                // 使用自定义标题布局
                ((LinearLayout) layout.findViewById(R.id.dialog_nomal_title_container)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_nomal_title_container)).addView(titleView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // 设置内容
            if (message != null) {
                ((TextView) layout.findViewById(R.id.dialog_nomal_message_text)).setText(message);
            } else if (contentView != null) {
                // 使用自定义内容布局
                ((LinearLayout) layout.findViewById(R.id.dialog_nomal_content_container)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_nomal_content_container)).addView(contentView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }

            mDialog.setContentView(layout);
            // The returned dialog isn't shown yet. show() and show(boolean) call show on it.
            return mDialog;
        }
    }


}
