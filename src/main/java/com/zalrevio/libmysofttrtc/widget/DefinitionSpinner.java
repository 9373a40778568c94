/*
 * Shows the current choice as text and, when tapped, opens a popup listing the items in place of
 * itself. The host supplies items with setItems and sets the shown text with setSelection. It
 * hears about show, pick and dismiss through Callback.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrevio.libmysofttrtc.R;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefinitionSpinner extends LinearLayout {
    private final List<String> items = new ArrayList<>();
    private final TextView tvSelected;
    private Callback callback;

    public DefinitionSpinner(Context context) {
        this(context, null);
    }

    public DefinitionSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefinitionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.trtc_definition_spinner, this);
        tvSelected = findViewById(R.id.tv_selected);
        // onShow fires before the popup is built, so with no items it fires although no popup
        // appears and no onDismiss follows.
        setOnClickListener(v -> {
            if (callback != null) {
                callback.onShow();
            }
            showSpinner(context, v);
        });
    }

    private void showSpinner(Context context, View anchor) {
        if (items.isEmpty()) {
            return;
        }
        PopupWindow popupWindow = new PopupWindow(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(() -> {
            if (callback != null) {
                callback.onDismiss();
            }
            // Restores the spinner that was hidden when the popup opened; this also runs after an
            // item pick, since the pick dismisses the popup.
            anchor.setVisibility(VISIBLE);
        });
        QMUILinearLayout container = new QMUILinearLayout(context);
        container.setOrientation(VERTICAL);
        container.setBackgroundColor(Color.parseColor("#80333333"));
        container.setPadding(0, QMUIDisplayHelper.dp2px(context, 10), 0, QMUIDisplayHelper.dp2px(context, 10));
        container.setRadius(QMUIDisplayHelper.dp2px(context, 10));
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            TextView tvDefinition = (TextView) inflater.inflate(R.layout.trtc_definition_item, container, false);
            tvDefinition.setText(item);
            // The entry whose text equals the shown text is drawn in the highlight colour, the
            // rest in white.
            tvDefinition.setTextColor(item.contentEquals(tvSelected.getText()) ? Color.parseColor("#EBBC01") : Color.WHITE);
            container.addView(tvDefinition);
            int position = i;
            tvDefinition.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onItemSelected(position);
                }
                tvSelected.setText(item);
                popupWindow.dismiss();
            });
        }
        popupWindow.setContentView(container);
        // A y offset of minus the anchor's height puts the popup's top at the spinner's top, so
        // the list covers the spinner, which is then hidden.
        popupWindow.showAsDropDown(anchor, 0, -anchor.getHeight());
        anchor.setVisibility(GONE);
    }

    public void setItems(Collection<String> items) {
        this.items.clear();
        // Copies the collection without changing the shown text, so call setSelection afterwards
        // to show one of the new items.
        this.items.addAll(items);
    }

    public void setSelection(int index) {
        // Clamps the index into range, e.g. with four items 7 shows the last and -2 the first; the
        // list must be non-empty, since get(0) throws otherwise.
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
