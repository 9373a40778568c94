/*
 * Builds a full-width bottom popup that holds a horizontal row of tappable menu items. Each item
 * is an icon with a label, and a loading spinner can take the icon's place. The constructor
 * creates each item through buildItem and stores it in itemMap under its index constant. The
 * public setters look items up by that index and do nothing for an index with no entry. An item
 * switches between two icon-and-label pairs on setChecked, but only while its row view is visible,
 * so a hidden item must be shown with showItem before its state can change. A tap on an icon goes
 * to the single OnItemClickListener, along with the item's index and the Item itself.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrevio.libmysofttxrtc.R;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class MenuPopupWindow extends PopupWindow {

    /**
     * These are the keys into itemMap and the index reported to the listener; items are added to
     * the row in this same order.
     */
    public static final int INDEX_MARK = 0;
    public static final int INDEX_PUBLIC = 1;
    public static final int INDEX_CAMERA = 2;

    /**
     * Holds only the items built for this window: INDEX_MARK always, and INDEX_PUBLIC and
     * INDEX_CAMERA only when the constructor was given isAnchor true.
     */
    private final Map<Integer, Item> itemMap = new HashMap<>();

    /**
     * Read when a tap happens, not when an item is built, so a listener set after construction
     * still reaches every item.
     */
    private OnItemClickListener onItemClickListener;

    public MenuPopupWindow(Context context, boolean isAnchor) {
        // The width is the whole screen width in pixels, and the height wraps the row.
        super(QMUIDisplayHelper.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.TRTC_Animation_Menu);
        QMUILinearLayout contentView = new QMUILinearLayout(context);
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        contentView.setBackgroundColor(Color.WHITE);
        // hide side 3: the rounded corners are only drawn on the top
        contentView.setRadius(QMUIDisplayHelper.dp2px(context, 12), 3);
        contentView.setPadding(QMUIDisplayHelper.dp2px(context, 20), QMUIDisplayHelper.dp2px(context, 32), QMUIDisplayHelper.dp2px(context, 20), QMUIDisplayHelper.dp2px(context, 66));
        setContentView(contentView);

        // One params object is shared by all items: weight 1 with a wrap-content width splits the
        // row's spare width evenly, with 8dp on each side of every item.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(QMUIDisplayHelper.dp2px(context, 8), 0, QMUIDisplayHelper.dp2px(context, 8), 0);
        params.weight = 1;

        Item item = buildItem(INDEX_MARK, true, context, R.drawable.txrtc_menu_mark_disable, "关闭标记", R.drawable.txrtc_menu_mark, "标记");
        contentView.addView(item.parent, params);
        itemMap.put(INDEX_MARK, item);
        // The mark item starts hidden, so setChecked and showLoading on it are ignored until
        // showItem(INDEX_MARK, true) is called; buildItem was asked to give it its checked pair.
        item.parent.setVisibility(View.GONE);

        // Public and camera items exist only for the anchor. Otherwise their indexes have no
        // entry and every call on them does nothing.
        if (isAnchor) {
            item = buildItem(INDEX_PUBLIC, false, context, R.drawable.txrtc_menu_private, "设为公开", R.drawable.txrtc_menu_public, "设为私密");
            contentView.addView(item.parent, params);
            itemMap.put(INDEX_PUBLIC, item);

            item = buildItem(INDEX_CAMERA, false, context, R.drawable.txrtc_menu_camera, "切换摄像头", R.drawable.txrtc_menu_camera, "切换摄像头");
            contentView.addView(item.parent, params);
            itemMap.put(INDEX_CAMERA, item);
        }
    }

    /**
     * Inflates one item view without a parent, so the caller must add item.parent to the row.
     * useCheckContent is the starting checked state. iconRes and text are the unchecked pair, and
     * checkedIconRes and checkedText are the checked pair. The camera item passes the same pair
     * twice, so toggling it changes only the flag.
     */
    private Item buildItem(int index, boolean useCheckContent, Context context, int iconRes, String text, int checkedIconRes, String checkedText) {
        View parent = LayoutInflater.from(context).inflate(R.layout.txrtc_menu_item, null);
        ImageView icon = parent.findViewById(R.id.icon);
        QMUILoadingView loadingView = parent.findViewById(R.id.loading);
        TextView txt = parent.findViewById(R.id.text);
        Item item = new Item(parent, icon, loadingView, txt, iconRes, text, checkedIconRes, checkedText);
        item.setChecked(useCheckContent);
        // Only the icon is clickable, not the label or the whole cell. The listener receives this
        // item so it can call toggle or showLoading on it.
        item.icon.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(MenuPopupWindow.this, index, item);
            }
        });
        return item;
    }

    public void show(View anchor) {
        // Gravity.BOTTOM with zero offsets pins the window to the bottom of the screen; the anchor
        // only supplies the window to attach to.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * An unknown index, or an item that is not visible, leaves the state unchanged without any
     * error.
     */
    public void setChecked(int index, boolean checked) {
        Item item = itemMap.get(index);
        if (item != null) {
            item.setChecked(checked);
        }
    }

    public void showLoading(int index, boolean show) {
        Item item = itemMap.get(index);
        if (item != null) {
            item.showLoading(show);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden item gives its share of the row to the others.
     */
    public void showItem(int index, boolean show) {
        Item item = itemMap.get(index);
        if (item != null) {
            item.parent.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view of one menu cell, its two display pairs and its current checked flag.
     */
    public static class Item {
        private final View parent;
        private final ImageView icon;
        private final QMUILoadingView loadingView;
        private final TextView text;
        private final int iconResId;
        private final String textContent;
        private final int checkedIconResId;
        private final String checkedTextContent;
        private boolean checked;

        private Item(View parent, ImageView icon, QMUILoadingView loadingView, TextView text, int iconResId, String textContent, int checkedIconResId, String checkedTextContent) {
            this.parent = parent;
            this.icon = icon;
            this.loadingView = loadingView;
            this.text = text;
            this.iconResId = iconResId;
            this.textContent = textContent;
            this.checkedIconResId = checkedIconResId;
            this.checkedTextContent = checkedTextContent;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            // A gone item keeps its old flag and look, and the call is only logged. Because toggle
            // goes through here, toggling a gone item does nothing as well.
            if (parent.getVisibility() != View.VISIBLE) {
                Timber.i("item is gone");
                return;
            }
            this.checked = checked;
            if (checked) {
                icon.setImageResource(checkedIconResId);
                text.setText(checkedTextContent);
            } else {
                icon.setImageResource(iconResId);
                text.setText(textContent);
            }
        }

        public void toggle() {
            setChecked(!isChecked());
        }

        /**
         * Swaps the icon for the spinner in the same place. The checked flag and label are
         * untouched, so hiding the spinner brings back whichever icon setChecked last set.
         */
        public void showLoading(boolean show) {
            if (parent.getVisibility() != View.VISIBLE) {
                Timber.i("item is gone");
                return;
            }
            if (show) {
                icon.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the icon's click listener on the UI thread.
     */
    public interface OnItemClickListener {
        void onItemClick(MenuPopupWindow menuPopupWindow, int index, Item item);
    }
}
