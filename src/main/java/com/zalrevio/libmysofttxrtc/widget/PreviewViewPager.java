/*
 * Extends ViewPager with a switch that turns off swipe paging while still letting the pages' own
 * views get their taps. With canScroll false, onInterceptTouchEvent never takes the gesture from
 * children. onTouchEvent then claims only ACTION_DOWN, so no drag reaches the pager's paging code.
 */
package com.zalrevio.libmysofttxrtc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class PreviewViewPager extends ViewPager {
    private boolean canScroll = true;
    public PreviewViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(canScroll) {
            return super.onTouchEvent(ev);
        } else {
            // Claiming the down keeps the gesture here when no child takes it, but the moves that
            // follow are dropped instead of turning pages.
            return ev.getAction() == MotionEvent.ACTION_DOWN;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(canScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }


    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }
    public boolean getCanScroll() {
        return this.canScroll;
    }
}
