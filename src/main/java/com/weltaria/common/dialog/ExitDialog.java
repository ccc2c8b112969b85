/*
 * Shows a fixed-size, centred, dimmed confirmation dialog whose yes button runs a caller-supplied
 * click handler and whose no button just dismisses it. It also forwards each start and stop of the
 * dialog to an optional ExitDialogListener. Both listeners should be set before the dialog is
 * first shown, because onCreate wires the buttons only once.
 */
package com.weltaria.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.weltaria.common.R;
import com.weltaria.common.utils.CommonUtil;

public class ExitDialog extends Dialog {

    private ExitDialogListener listener;
    private View.OnClickListener positiveListener;

    public ExitDialog(Context context, boolean cancelable,
                      DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ExitDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ExitDialog(Context context) {
        super(context);
    }

    public void setListener(ExitDialogListener listener) {
        this.listener = listener;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView(getContext());
    }

    /**
     * requestWindowFeature must run before setContentView, or Android throws. The window is sized
     * to 280 by 170 dp, converted to pixels by dip2px, and an amount of 0.8 darkens the content
     * behind it.
     */
    private void initView(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dbt_exit_dialog);
        setCancelable(true);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = CommonUtil.dip2px(context, 280);
        params.height = CommonUtil.dip2px(context, 170);
        params.dimAmount = 0.8f;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);

        // With no positiveListener the yes button gets no handler, so tapping it does nothing;
        // calling setPositiveListener after creation has no effect.
        if (positiveListener != null) {
            findViewById(R.id.dbt_exit_submityes_btn).setOnClickListener(positiveListener);
        }
        findViewById(R.id.dbt_exit_submitno_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        // onStart and onStop fire each time the dialog becomes visible or hidden, so the listener
        // may be called more than once per instance.
        super.onStart();
        if (listener != null) {
            listener.onDialogStart();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (listener != null) {
            listener.onDialogStop();
        }
    }

    @Override
    public void show() {
        super.show();
    }
    @Override
    public void cancel() {
        super.cancel();
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
