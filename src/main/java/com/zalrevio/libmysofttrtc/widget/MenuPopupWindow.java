/*
 * Builds a full-width popup anchored to the bottom of the screen that holds a row of toggle items,
 * each with an icon, a loading spinner and a label. The constructor creates the items and records
 * them in itemMap by index. Callers later address an item by index to flip its checked look, swap
 * its icon for a spinner, or hide it. A tap on an item's icon goes to a single OnItemClickListener
 * along with the menu, the index and the Item, so the caller decides whether to toggle or start
 * loading.
 */
package com.zalrevio.libmysofttrtc.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalrevio.libmysofttrtc.R;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class MenuPopupWindow extends PopupWindow {

    public static final int INDEX_MARK = 0;
    public static final int INDEX_PUBLIC = 1;
    public static final int INDEX_CAMERA = 2;

    /**
     * Always holds INDEX_MARK; INDEX_PUBLIC and INDEX_CAMERA are added only when the constructor
     * gets isMaster true, so the index-based setters silently do nothing for those two on other
     * menus.
     */
    private final Map<Integer, Item> itemMap = new HashMap<>();

    private OnItemClickListener onItemClickListener;

    public MenuPopupWindow(@NonNull Context context, boolean isMaster) {
        // Width is the full screen width in pixels and height wraps the content; focusable lets a
        // touch outside or the back key close the popup.
        super(QMUIDisplayHelper.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);

        setFocusable(true);
        setAnimationStyle(R.style.TRTC_Animation_Menu);

        QMUILinearLayout container = new QMUILinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(0xFFFFFFFF);
        // rounded corners everywhere except the bottom side
        container.setRadius(QMUIDisplayHelper.dp2px(context, 12), 3);
        // The bottom padding (66dp) is much larger than the top (32dp), so the icons sit well
        // above the screen's bottom edge.
        container.setPadding(
                QMUIDisplayHelper.dp2px(context, 20), QMUIDisplayHelper.dp2px(context, 32),
                QMUIDisplayHelper.dp2px(context, 20), QMUIDisplayHelper.dp2px(context, 66)
        );
        setContentView(container);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(QMUIDisplayHelper.dp2px(context, 8), 0, QMUIDisplayHelper.dp2px(context, 8), 0);
        // With weight 1 every item gets an equal share of the leftover row width, so two or three
        // items spread evenly.
        layoutParams.weight = 1f;

        // The mark item starts checked, so it shows its first icon and text pair.
        Item markItem = buildItem(INDEX_MARK, true, context,
                R.drawable.trtc_menu_mark_disable, "关闭标记",
                R.drawable.trtc_menu_mark, "标记"
                );
        container.addView(markItem.parent, layoutParams);
        itemMap.put(INDEX_MARK, markItem);
        // The mark item is built and checked first and hidden afterwards; callers must use
        // showItem to reveal it.
        markItem.parent.setVisibility(View.GONE);

        if (isMaster) {
            Item publicItem = buildItem(INDEX_PUBLIC, false, context,
                    R.drawable.trtc_menu_private, "设为公开",
                    R.drawable.trtc_menu_public, "设为私密"
            );
            container.addView(publicItem.parent, layoutParams);
            itemMap.put(INDEX_PUBLIC, publicItem);

            Item cameraItem = buildItem(INDEX_CAMERA, false, context,
                    R.drawable.trtc_menu_camera, "切换摄像头",
                    R.drawable.trtc_menu_camera, "切换摄像头"
            );
            container.addView(cameraItem.parent, layoutParams);
            itemMap.put(INDEX_CAMERA, cameraItem);
        }
    }

    /**
     * icon1/text1 are shown when the item is checked and icon2/text2 when it is not; this is the
     * reverse of the Item constructor's parameter names, because the pairs are passed in as the
     * checked and unchecked pairs.
     */
    private Item buildItem(int index, boolean checked, Context context,
                           int icon1, String text1,
                           int icon2, String text2) {
        View parent = LayoutInflater.from(context).inflate(R.layout.trtc_menu_item, null);
        ImageView icon = parent.findViewById(R.id.icon);
        QMUILoadingView loadingView = parent.findViewById(R.id.loading);
        TextView text = parent.findViewById(R.id.text);

        Item item = new Item(parent, icon, loadingView, text, icon1, text1, icon2, text2);
        item.setChecked(checked);
        // Only the icon is clickable, not the whole cell; while showLoading hides the icon the
        // item cannot be tapped.
        item.icon.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onItemClick(this, index, item);
        });

        return item;
    }

    /**
     * Shows the popup at the bottom of the window that holds the given view, with no offset.
     */
    public void show(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Unknown indexes, such as INDEX_PUBLIC on a non-master menu, are ignored because the map
     * lookup returns null.
     */
    public void setChecked(int index, boolean checked) {
        Item item = itemMap.get(index);
        if (item != null) item.setChecked(checked);
    }

    public void showLoading(int index, boolean loading) {
        Item item = itemMap.get(index);
        if (item != null) item.showLoading(loading);
    }

    /**
     * Hiding uses GONE, so the remaining weighted items share the freed width.
     */
    public void showItem(int index, boolean show) {
        Item item = itemMap.get(index);
        if (item != null) item.parent.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public interface OnItemClickListener {
        void onItemClick(MenuPopupWindow menu, int index, Item item);
    }

    /**
     * Holds one menu cell's views and its two icon and text pairs, and keeps the checked flag used
     * by toggle.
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

        private Item(View parent, ImageView icon, QMUILoadingView loadingView, TextView text,
                     int iconResId, String textContent,
                     int checkedIconResId, String checkedTextContent) {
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
            // A hidden item ignores changes and keeps its previous checked value, so calls made
            // while it is GONE are lost rather than applied when it is shown again.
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

        /**
         * Toggling a hidden item does nothing, because it passes through the same visibility
         * check.
         */
        public void toggle() {
            setChecked(!isChecked());
        }

        public void showLoading(boolean show) {
            if (parent.getVisibility() != View.VISIBLE) {
                Timber.i("item is gone");
                return;
            }
            // The icon and spinner swap places; they are never both visible after this runs.
            if (show) {
                icon.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
