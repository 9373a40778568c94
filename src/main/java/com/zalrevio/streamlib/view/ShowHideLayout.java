/*
 * A frame layout that stacks its children and keeps only the chosen ones visible, showing the
 * first child by default both after XML inflation and after views are added in code.
 */
package com.zalrevio.streamlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;

/**
 * 控件显示隐藏切换的布局
 */
public class ShowHideLayout extends FrameLayout {

    public ShowHideLayout(Context context) {
        this(context, null);
    }

    public ShowHideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowHideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The XML children exist here, so the first is shown and the rest become GONE.
        if (getChildCount() > 0) {
            //第一个View默认显示
            show(getChildAt(0));
        }
        super.onFinishInflate();
    }

    /**
     * 显示当前子项View,其余子项VIew隐藏
     * @param views 需要显示的View
     */
    public void show(View... views) {
        // Shows the children that are among the given views and hides every other child.
        List<View> toShowViews = Arrays.asList(views);
        // Children not passed become GONE, so a call with no views hides all of them; passed views
        // that are not children are ignored.
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            boolean toShow = toShowViews.contains(childView);
            childView.setVisibility(toShow ? VISIBLE : GONE);
        }
    }

    public void addView(View... views) {
        // One MATCH_PARENT params object is shared by every view added in this call.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        for (View view : views) {
            addView(view, lp);
        }
        // Visibility goes back to the first child even if another child was shown before.
        if (getChildCount() > 0) {
            //第一个View默认显示
            show(getChildAt(0));
        }
    }
}
