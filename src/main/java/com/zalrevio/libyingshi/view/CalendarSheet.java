/*
 * A dialog with no title that holds only a CalendarView, pinned to the bottom of the screen at
 * full width. Days after the moment the sheet is built cannot be chosen. Choosing a day first
 * dismisses the dialog and then hands the year, month and day to the listener set through
 * setOnCalendarDateClickListener.
 */
package com.zalrevio.libyingshi.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CalendarView;

/**
 * Bottom sheet with a calendar up to today; picking a day reports it (month from 0) and closes.
 */
public class CalendarSheet extends Dialog {
    private OnCalendarDateClickListener mListener;

    public CalendarSheet(Context context) {
        super(context);
        // Window features have to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CalendarView calendarView = new CalendarView(context);
        // The limit is fixed when the sheet is built, so a sheet kept open past midnight still
        // stops at the day it was created.
        calendarView.setMaxDate(System.currentTimeMillis());
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // The sheet closes before the listener runs; with no listener set, choosing a day
                // only closes the sheet.
                dismiss();
                if (mListener != null) {
                    mListener.onCalendarDateClick(year, month, dayOfMonth);
                }
            }
        });
        setContentView(calendarView);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width with the height of the content, which together with BOTTOM gravity makes
            // the dialog sit like a sheet.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setOnCalendarDateClickListener(OnCalendarDateClickListener listener) {
        mListener = listener;
    }

    public interface OnCalendarDateClickListener {
        void onCalendarDateClick(int year, int month, int dayOfMonth);
    }
}
