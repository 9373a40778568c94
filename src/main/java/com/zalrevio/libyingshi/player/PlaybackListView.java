/*
 * Shows cloud or device record files in a single-choice list and reports which one is checked.
 * Taps and programmatic selection both go through performItemClick, which checks the row and
 * passes its position and item to the listener. moveNext steps on from the checked row, so a
 * player can advance through the records one by one. setRecordFiles replaces the list the adapter
 * wraps and clears the check without notifying the listener.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Single-choice list of record files. Tapping a record (or performItemClick) reports it to the
 * listener; moveNext goes on to the following record and reports position -1 after the last one.
 */
public class PlaybackListView extends ListView {
    /**
     * The adapter wraps this same list, so each change must be followed by notifyDataSetChanged.
     * setRecordFiles gets that call through clearChecked.
     */
    private final List<Object> mRecordFiles = new ArrayList<>();
    private final ArrayAdapter<Object> mAdapter;
    private OnCheckChangedListener mOnCheckChangedListener;

    public PlaybackListView(Context context) {
        this(context, null);
    }

    public PlaybackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        mAdapter = new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_single_choice, mRecordFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Replaces the text of the stock single-choice row with the record's time range.
                view.setText(label(getItem(position)));
                return view;
            }
        };
        setAdapter(mAdapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwarding taps puts them on the same path as programmatic selection, so the
                // listener fires the same way for both.
                performItemClick(position);
            }
        });
    }

    /**
     * Items that are neither SDK record type, or that lack a start or stop time, fall back to
     * String.valueOf. For example, a start of 09:00:00 and a stop of 09:15:30 show as "09:00:00 -
     * 09:15:30", with no date.
     */
    private static String label(Object item) {
        Calendar start = null, stop = null;
        if (item instanceof EZCloudRecordFile) {
            start = ((EZCloudRecordFile) item).getStartTime();
            stop = ((EZCloudRecordFile) item).getStopTime();
        } else if (item instanceof EZDeviceRecordFile) {
            start = ((EZDeviceRecordFile) item).getStartTime();
            stop = ((EZDeviceRecordFile) item).getStopTime();
        }
        if (start == null || stop == null) {
            return String.valueOf(item);
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        return format.format(start.getTime()) + " - " + format.format(stop.getTime());
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        mOnCheckChangedListener = listener;
    }

    public void setRecordFiles(List<?> recordFiles) {
        mRecordFiles.clear();
        if (recordFiles != null) {
            mRecordFiles.addAll(recordFiles);
        }
        clearChecked();
    }

    public List<Object> getRecordFiles() {
        // Returns a copy, so callers cannot change the list behind the adapter.
        return new ArrayList<>(mRecordFiles);
    }

    public boolean isNotEmpty() {
        return !mRecordFiles.isEmpty();
    }

    public void clear() {
        setRecordFiles(null);
    }

    public void clearChecked() {
        clearChoices();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Checks the record at position and reports it, as a tap does.
     */
    public void performItemClick(int position) {
        // position must be within the list, because mRecordFiles.get throws for any index out of
        // range.
        setItemChecked(position, true);
        if (mOnCheckChangedListener != null) {
            mOnCheckChangedListener.onCheckChanged(position, mRecordFiles.get(position));
        }
    }

    public void moveNext() {
        // With nothing checked, ListView reports -1, so next is 0 and playback starts from the
        // first record. On an empty list, 0 is not below 0, so the end branch runs.
        int next = getCheckedItemPosition() + 1;
        if (next < mRecordFiles.size()) {
            performItemClick(next);
        } else {
            clearChecked();
            if (mOnCheckChangedListener != null) {
                mOnCheckChangedListener.onCheckChanged(-1, null);
            }
        }
    }

    public interface OnCheckChangedListener {
        /**
         * @param position the checked record, or -1 once the last record has been played
         */
        void onCheckChanged(int position, Object item);
    }
}
