/*
 * Supplies a fixed two-page pager: position 0 inflates the home layout and any other position the
 * video layout. Each created view is added to pageViews so callers can fetch it through
 * getPageView.
 */
package com.zalrevio.libmysofttxrtc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.zalrevio.libmysofttxrtc.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> pageViews;

    public ViewPagerAdapter() {
        pageViews = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The page objects are the views themselves, so comparing identity is enough.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        View view = null;
        switch (position) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.txrtc_viewpager_page_home, container, false);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.txrtc_viewpager_page_viedo, container, false);
                break;
        }
        container.addView(view);
        // Views are appended in the order they are created, not by position, and destroyItem does
        // not remove entries. So an index here follows creation order, and a page rebuilt after
        // being destroyed adds a second entry.
        pageViews.add(view);
        return view;
    }

    public View getPageView(int index) {
        if (pageViews != null && index >= 0 && index < pageViews.size()) {
            return pageViews.get(index);
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
