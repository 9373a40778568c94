/*
 * Shows a two-button confirmation dialog from a custom layout, with its text and click listeners
 * supplied beforehand through chained setters. The setters only store values; onCreate, which
 * Android runs when the dialog is first shown, reads them once to fill the layout and wire the
 * buttons, so they must be called before show().
 */
package com.zalrevio.libmysofttxrtc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrevio.libmysofttxrtc.R;

public class ConfirmDialog extends AlertDialog {
    private CharSequence content;
    private CharSequence cancelText;
    private DialogInterface.OnClickListener onCancelListener;
    private CharSequence confirmText;
    private DialogInterface.OnClickListener onConfirmListener;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setContent(CharSequence content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setOnCancelListener(DialogInterface.OnClickListener onCancelListener) {
        return setOnCancelListener(null, onCancelListener);
    }

    /**
     * A null or empty text keeps the label defined in the layout; the same rule holds for the
     * content and confirm text.
     */
    public ConfirmDialog setOnCancelListener(CharSequence text, DialogInterface.OnClickListener onCancelListener) {
        this.cancelText = text;
        this.onCancelListener = onCancelListener;
        return this;
    }

    public ConfirmDialog setOnConfirmListener(DialogInterface.OnClickListener onConfirmListener) {
        return setOnConfirmListener(null, onConfirmListener);
    }

    public ConfirmDialog setOnConfirmListener(CharSequence text, DialogInterface.OnClickListener onConfirmListener) {
        this.confirmText = text;
        this.onConfirmListener = onConfirmListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.txrtc_confirm_tip);
        // Neither the back key nor an outside tap can close the dialog, and the button handlers
        // below do not dismiss it either, so a listener has to call dismiss on the dialog it
        // receives.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            // A transparent window background lets the layout's own shape and colors show instead
            // of the default dialog frame.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_cancel = findViewById(R.id.tv_cancel);
        TextView tv_confirm = findViewById(R.id.tv_confirm);

        if (!TextUtils.isEmpty(content))
            tv_content.setText(content);
        if (!TextUtils.isEmpty(cancelText))
            tv_cancel.setText(cancelText);
        // Reports BUTTON_NEGATIVE as the which argument; with no listener set, the tap is ignored.
        tv_cancel.setOnClickListener(v -> {
            if (onCancelListener != null) {
                onCancelListener.onClick(this, BUTTON_NEGATIVE);
            }
        });

        if (!TextUtils.isEmpty(confirmText))
            tv_confirm.setText(confirmText);
        tv_confirm.setOnClickListener(v -> {
            if (onConfirmListener != null) {
                onConfirmListener.onClick(this, BUTTON_POSITIVE);
            }
        });
    }
}
