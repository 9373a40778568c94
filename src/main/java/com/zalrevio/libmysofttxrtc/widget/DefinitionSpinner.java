/*
 * Shows the selected text in an inflated layout and, when tapped, opens a popup list of the stored
 * items laid over the spinner itself. A tap fires callback.onShow and hides the spinner while the
 * popup is open. Dismissing restores the spinner and fires onDismiss. Picking a row reports its
 * index through onItemSelected, copies its text into the label and dismisses. setItems only
 * replaces the list; the label changes only through setSelection or a pick.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalrevio.libmysofttxrtc.R;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class DefinitionSpinner extends LinearLayout {
    private final TextView tvSelected;
    private final List<String> items = new ArrayList<>();
    private Callback callback;

    public DefinitionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.txrtc_definition_spinner, this);
        tvSelected = findViewById(R.id.tv_selected);
        setOnClickListener(v -> {
            // onShow fires before the empty check inside showSpinner, so it is called even when no
            // popup appears.
            if (Objects.nonNull(callback)) {
                callback.onShow();
            }
            showSpinner(context, v);
        });
    }

    public DefinitionSpinner(Context context) {
        this(context, null);
    }

    public DefinitionSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void showSpinner(Context context, View v) {
        if (items.isEmpty()) {
            return;
        }
        // The popup takes the spinner's current width, and its height wraps the rows.
        PopupWindow popupWindow = new PopupWindow(getWidth(), LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(() -> {
            if (Objects.nonNull(callback)) {
                callback.onDismiss();
            }
            v.setVisibility(VISIBLE);
        });

        // 设置contentView布局
        QMUILinearLayout llContent = new QMUILinearLayout(context);
        llContent.setOrientation(VERTICAL);
        llContent.setBackgroundColor(Color.parseColor("#80333333"));
        llContent.setPadding(0, QMUIDisplayHelper.dp2px(context, 10), 0, QMUIDisplayHelper.dp2px(context, 10));
        llContent.setRadius(QMUIDisplayHelper.dp2px(context, 10));
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            String item = items.get(index);
            TextView textView = (TextView) inflater.inflate(R.layout.txrtc_definition_item, llContent, false);
            textView.setText(item);
            // Highlights every row whose text equals the label's current text, so duplicate
            // entries are all highlighted together.
            textView.setTextColor(item.contentEquals(tvSelected.getText()) ? Color.parseColor("#EBBC01") : Color.WHITE);
            llContent.addView(textView);
            textView.setOnClickListener(view -> {
                if (Objects.nonNull(callback)) {
                    // The index is the row's position in items at the moment the popup was built.
                    callback.onItemSelected(index);
                }
                tvSelected.setText(item);
                popupWindow.dismiss();
            });
        }

        popupWindow.setContentView(llContent);
        // A y offset of minus the spinner's height puts the popup's top at the spinner's top,
        // covering it. The spinner is then set GONE until the dismiss listener makes it visible
        // again.
        popupWindow.showAsDropDown(v, 0, -v.getHeight());
        v.setVisibility(GONE);
    }

    public void setItems(@NonNull Collection<String> items) {
        this.items.clear();
        // Copies the elements, so later changes to the passed collection do not reach this list.
        this.items.addAll(items);
    }

    public void setSelection(int index) {
        // Clamps the index into range: with 3 items, 5 becomes 2 and -1 becomes 0. With no items
        // the clamp still gives 0, and get throws IndexOutOfBoundsException.
        tvSelected.setText(items.get(Math.max(0, Math.min(items.size() - 1, index))));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onItemSelected(int index);

        void onShow();

        void onDismiss();
    }
}
