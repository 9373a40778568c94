/*
 * Shows one camera's recordings for a chosen day on two ViewPager pages: cloud recordings on page
 * 0 and device recordings on page 1, each with its own date button, count label and selected date.
 * Picking a date, binding the player or opening an empty page runs searchRecordFile. It asks
 * EZOpenSDK for that whole day on an io thread, sorts the results newest first and hands them to
 * the matching PlaybackListView on the main thread. Checking an item in either list starts its
 * playback in the bound PlayerView and clears the check in the other list. bindViews must come
 * before any search, because each search reads the device serial and camera number from the
 * PlayerView's start params.
 */
package com.zalrevio.libyingshi.player;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrevio.libyingshi.R;
import com.zalrevio.streamlib.player.PlayerContainer;
import com.zalrevio.streamlib.player.IControllerCallback;
import com.zalrevio.libyingshi.bean.StartParams;
import com.zalrevio.libyingshi.view.CalendarSheet;
import com.zalrevio.streamlib.view.CheckedImageView;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCloudRecordFile;
import com.videogo.openapi.bean.EZDeviceRecordFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The page shown at the moment, held in isCloud, decides which list the public getters,
 * setItemChecked and onPlaybackPlayFinish act on.
 */
public class PortraitPlaybackListView extends RelativeLayout implements IPlayerController {

    private TextView mBtnCloudDate;
    private TextView mBtnDeviceDate;
    private CheckedImageView mBtnSwitch;
    private TextView mTvCloudCount;
    private TextView mTvDeviceCount;

    private ViewPager mViewPager;
    private PlaybackListView mCloudPlaybackListView;
    private PlaybackListView mDevicePlaybackListView;

    private TextView mBtnBackRealPlay;

    /**
     * Each sheet is created on the first tap of its button and then reused, so its date listener
     * is set only once.
     */
    private CalendarSheet mCloudCalendarSheet;
    private CalendarSheet mDeviceCalendarSheet;

    /**
     * Day searched for cloud recordings, starting at today. The month is zero-based as in
     * Calendar, which is why the button shows month + 1.
     */
    private int mCloudYear;
    private int mCloudMonth;
    private int mCloudDay;

    /**
     * Same for device recordings, kept apart from the cloud date so each page remembers its own
     * day.
     */
    private int mDeviceYear;
    private int mDeviceMonth;
    private int mDeviceDay;

    /** 是否选中云回放 */
    private boolean isCloud = true;

    /**
     * Told through onPlaybackAllFinish when either list reports a negative check position.
     */
    private IControllerCallback mControllerCallback;

    /**
     * Both stay null until bindViews. The date buttons and the check listeners do nothing while
     * mPlayerView is null.
     */
    private PlayerContainer mPlayerContainer;
    private PlayerView mPlayerView;

    /**
     * Cleared on detach, which cancels any search still running and dismisses its loading dialog.
     * Cleared rather than disposed, so searches after the view is attached again still run.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    public PortraitPlaybackListView(@NonNull Context context) {
        this(context, null);
    }

    public PortraitPlaybackListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public PortraitPlaybackListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true makes the layout's children children of this view, so
        // the findViewById calls in initView find them.
        LayoutInflater.from(context).inflate(R.layout.layout_portrait_playback_list_view, this, true);
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDisposable != null) {
            mDisposable.clear();
        }
        super.onDetachedFromWindow();
    }

    private void initView() {
        mBtnCloudDate = findViewById(R.id.btn_cloud_date);
        mBtnDeviceDate = findViewById(R.id.btn_device_date);
        mBtnSwitch = findViewById(R.id.btn_switch);
        mTvCloudCount = findViewById(R.id.tv_cloud_count);
        mTvDeviceCount = findViewById(R.id.tv_device_count);
        mViewPager = findViewById(R.id.view_pager);
        mBtnBackRealPlay = findViewById(R.id.btn_back_real_play);
        // The two lists are built in code rather than taken from the layout, and the pager adapter
        // serves them as its two pages.
        mCloudPlaybackListView = new PlaybackListView(getContext());
        mDevicePlaybackListView = new PlaybackListView(getContext());

        // Both dates start at today, so the first search from bindViews covers today's cloud
        // recordings.
        Calendar calendar = Calendar.getInstance();
        mCloudYear = mDeviceYear = calendar.get(Calendar.YEAR);
        mCloudMonth = mDeviceMonth = calendar.get(Calendar.MONTH);
        mCloudDay = mDeviceDay = calendar.get(Calendar.DAY_OF_MONTH);

        setListener();
    }

    private void setListener() {
        mBtnCloudDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a player is bound, since a search reads the player's start params.
                if (mPlayerView == null) return;
                if (mCloudCalendarSheet == null) {
                    mCloudCalendarSheet = new CalendarSheet(getContext());
                    mCloudCalendarSheet.setOnCalendarDateClickListener(new CalendarSheet.OnCalendarDateClickListener() {
                        @Override
                        public void onCalendarDateClick(int year, int month, int dayOfMonth) {
                            mCloudYear = year;
                            mCloudMonth = month;
                            mCloudDay = dayOfMonth;
                            // For example, picking 5 March gives month 2 and the text "03-05".
                            mBtnCloudDate.setText(String.format(Locale.US, "%02d-%02d", month + 1, dayOfMonth));
                            searchRecordFile(true);
                        }
                    });
                }
                mCloudCalendarSheet.show();
            }
        });

        mBtnDeviceDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView == null) return;
                if (mDeviceCalendarSheet == null) {
                    mDeviceCalendarSheet = new CalendarSheet(getContext());
                    mDeviceCalendarSheet.setOnCalendarDateClickListener(new CalendarSheet.OnCalendarDateClickListener() {
                        @Override
                        public void onCalendarDateClick(int year, int month, int dayOfMonth) {
                            mDeviceYear = year;
                            mDeviceMonth = month;
                            mDeviceDay = dayOfMonth;
                            mBtnDeviceDate.setText(String.format(Locale.US, "%02d-%02d", month + 1, dayOfMonth));
                            searchRecordFile(false);
                        }
                    });
                }
                mDeviceCalendarSheet.show();
            }
        });

        mBtnSwitch.setOnCheckedChangeListener(new CheckedImageView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckedImageView view, boolean isChecked) {
                // A checked switch stands for the device page (index 1), an unchecked one for the
                // cloud page (index 0).
                mViewPager.setCurrentItem(isChecked ? 1 : 0, true);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // isCloud follows the page whether it was changed by swiping or by the switch, and
                // the setChecked calls bring the switch back in line after a swipe.
                isCloud = position == 0;
                if (isCloud) {
                    mBtnSwitch.setChecked(false);
                    mBtnCloudDate.setVisibility(VISIBLE);
                    mBtnDeviceDate.setVisibility(INVISIBLE);

                    // A page that already has records keeps them. An empty page is searched with
                    // withViewPager true, which keeps the result from starting playback on its
                    // own.
                    if (mCloudPlaybackListView.isNotEmpty()) {
                        mTvCloudCount.setVisibility(VISIBLE);
                    } else {
                        searchRecordFile(true, true);
                    }
                    mTvDeviceCount.setVisibility(INVISIBLE);
                } else {
                    mBtnSwitch.setChecked(true);
                    mBtnCloudDate.setVisibility(INVISIBLE);
                    mBtnDeviceDate.setVisibility(VISIBLE);

                    mTvCloudCount.setVisibility(INVISIBLE);
                    if (mDevicePlaybackListView.isNotEmpty()) {
                        mTvDeviceCount.setVisibility(VISIBLE);
                    } else {
                        searchRecordFile(false, true);
                    }
                }
            }
        });

        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Identity is enough here because instantiateItem returns the page view itself as
                // the key object.
                return object == view;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each of the two fixed list views is added to the pager only once and afterwards
                // only made visible again, so its records and checked item survive paging.
                PlaybackListView item = position == 0 ? mCloudPlaybackListView : mDevicePlaybackListView;
                if (container.indexOfChild(item) < 0) {
                    container.addView(item);
                } else {
                    item.setVisibility(VISIBLE);
                }
                return item;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                PlaybackListView item = position == 0 ? mCloudPlaybackListView : mDevicePlaybackListView;
                // The view is hidden instead of removed, so instantiateItem can show the same
                // instance again without rebuilding it.
                item.setVisibility(GONE);
            }
        });

        mCloudPlaybackListView.setOnCheckChangedListener(new PlaybackListView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(int position, Object record) {
                if (mPlayerView != null) {
                    // A negative position is passed on to the callback as the end of all playback.
                    // Otherwise the chosen cloud record starts, the back-to-live button appears
                    // and the container is shown.
                    if (position < 0) {
                        if (mControllerCallback != null) {
                            mControllerCallback.onPlaybackAllFinish();
                        }
                    } else {
                        mPlayerView.startPlayback((EZCloudRecordFile) record);
                        mBtnBackRealPlay.setVisibility(VISIBLE);
                        mPlayerContainer.show();
                    }
                    // Clearing the device list keeps a selection to one list at a time.
                    mDevicePlaybackListView.clearChecked();
                }
            }
        });

        mDevicePlaybackListView.setOnCheckChangedListener(new PlaybackListView.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(int position, Object record) {
                if (mPlayerView != null) {
                    if (position < 0) {
                        if (mControllerCallback != null) {
                            mControllerCallback.onPlaybackAllFinish();
                        }
                    } else {
                        // The device list holds the results of a device search, so its records are
                        // cast to EZDeviceRecordFile.
                        mPlayerView.startPlayback((EZDeviceRecordFile) record);
                        mBtnBackRealPlay.setVisibility(VISIBLE);
                        mPlayerContainer.show();
                    }
                    mCloudPlaybackListView.clearChecked();
                }
            }
        });

        mBtnBackRealPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerView != null) {
                    mPlayerView.startRealPlay();
                    // clearChecked also hides the back-to-live button, since live view is playing
                    // again.
                    clearChecked();
                }
            }
        });
    }

    @Override
    public void bindViews(PlayerContainer container, PlayerView playerView) {
        mPlayerContainer = container;
        mPlayerView = playerView;
        // Binding runs a cloud search for the current cloud date straight away.
        searchRecordFile(true);
    }

    private void searchRecordFile(boolean cloud) {
        searchRecordFile(cloud, false);
    }

    /**
     * The parameter isCloud hides the field of the same name. Inside the Observable and the
     * Observer it is this parameter, so results go to the list the search was started for, even if
     * the page has changed in the meantime.
     */
    private void searchRecordFile(final boolean isCloud, final boolean withViewPager) {
        Observable.create(new ObservableOnSubscribe<List<?>>() {
            @Override
            public void subscribe(ObservableEmitter<List<?>> emitter) throws Exception {
                Calendar startTime = Calendar.getInstance();
                Calendar endTime = Calendar.getInstance();
                StartParams startParams = mPlayerView.getStartParams();
                List<?> recordFiles;
                if (isCloud) {
                    // The range covers the whole chosen day, from 00:00:00 to 23:59:59 in the
                    // default time zone.
                    startTime.set(mCloudYear, mCloudMonth, mCloudDay, 0, 0, 0);
                    endTime.set(mCloudYear, mCloudMonth, mCloudDay, 23, 59, 59);
                    recordFiles = EZOpenSDK.getInstance().searchRecordFileFromCloud(
                            startParams.getDeviceSerial(), startParams.getCameraNo(), startTime, endTime);
                } else {
                    startTime.set(mDeviceYear, mDeviceMonth, mDeviceDay, 0, 0, 0);
                    endTime.set(mDeviceYear, mDeviceMonth, mDeviceDay, 23, 59, 59);
                    recordFiles = EZOpenSDK.getInstance().searchRecordFileFromDevice(
                            startParams.getDeviceSerial(), startParams.getCameraNo(), startTime, endTime);
                }
                // Newest recordings first
                Collections.sort(recordFiles, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Comparing o2 to o1 gives descending start times: a 10:00 recording sorts
                        // before an 08:00 one. Pairs of mixed or other types compare as equal, and
                        // the stable Collections.sort leaves them in their order.
                        if (o1 instanceof EZCloudRecordFile && o2 instanceof EZCloudRecordFile) {
                            return ((EZCloudRecordFile) o2).getStartTime().compareTo(((EZCloudRecordFile) o1).getStartTime());
                        } else if (o1 instanceof EZDeviceRecordFile && o2 instanceof EZDeviceRecordFile) {
                            return ((EZDeviceRecordFile) o2).getStartTime().compareTo(((EZDeviceRecordFile) o1).getStartTime());
                        }
                        return 0;
                    }
                });
                // A search emits exactly one list and then completes.
                emitter.onNext(recordFiles);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<?>>() {

                    private QMUITipDialog mDialog;

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is added before the dialog is shown, so a clear on
                        // detach also cancels a search that is still running.
                        mDisposable.add(d);
                        mDialog = new QMUITipDialog.Builder(getContext())
                                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                                .setTipWord("加载中")
                                .create();
                        // Back and outside touches cannot close the dialog; only completion, error
                        // or the clear on detach can.
                        mDialog.setCancelable(false);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                        // A cancelled search gets neither onComplete nor onError, so the dialog is
                        // dismissed with it too.
                        mDisposable.add(Disposables.fromAction(new Action() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                            }
                        }));
                    }

                    @Override
                    public void onNext(List<?> recordFiles) {
                        // This is the search's own flag, not the current page.
                        if (isCloud) {
                            mCloudPlaybackListView.setRecordFiles(recordFiles);
                            if (recordFiles.isEmpty()) {
                                mTvCloudCount.setVisibility(INVISIBLE);
                            } else {
                                mTvCloudCount.setVisibility(VISIBLE);
                                // The count is shown with its number in black through
                                // Html.fromHtml; for 12 files the label reads 共12个录像.
                                String content = String.format(Locale.US, "共<font color=\"#000000\">%d</font>个录像", recordFiles.size());
                                mTvCloudCount.setText(Html.fromHtml(content));
                                // If playback is already running and this search came from a date
                                // pick or bindViews, the newest recording is checked and clicked,
                                // so playback moves to the new day's first item. A search from a
                                // page switch never does this.
                                if (mPlayerView.isPlayback() && mPlayerView.isPlaying() && !withViewPager) {
                                    mCloudPlaybackListView.setItemChecked(0, true);
                                    mCloudPlaybackListView.performItemClick(0);
                                }
                            }
                        } else {
                            mDevicePlaybackListView.setRecordFiles(recordFiles);
                            if (recordFiles.isEmpty()) {
                                mTvDeviceCount.setVisibility(INVISIBLE);
                            } else {
                                mTvDeviceCount.setVisibility(VISIBLE);
                                String content = String.format(Locale.US, "共<font color=\"#000000\">%d</font>个录像", recordFiles.size());
                                mTvDeviceCount.setText(Html.fromHtml(content));
                                if (mPlayerView.isPlayback() && mPlayerView.isPlaying() && !withViewPager) {
                                    mDevicePlaybackListView.setItemChecked(0, true);
                                    mDevicePlaybackListView.performItemClick(0);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is logged and the list for that search is emptied. The dialog
                        // is closed here because onComplete does not follow an error.
                        Timber.e(e);
                        if (isCloud) {
                            mCloudPlaybackListView.clear();
                        } else {
                            mDevicePlaybackListView.clear();
                        }
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                    }
                });
    }

    public void setControllerCallback(IControllerCallback controllerCallback) {
        mControllerCallback = controllerCallback;
    }

    /**
     * Moves to the next item only in the list of the page shown now, not necessarily the list that
     * was playing.
     */
    public void onPlaybackPlayFinish() {
        if (isCloud) {
            mCloudPlaybackListView.moveNext();
        } else {
            mDevicePlaybackListView.moveNext();
        }
    }

    /**
     * Returns the records of the page shown now, chosen through isCloud.
     */
    public List<Object> getRecordFiles() {
        return isCloud ? mCloudPlaybackListView.getRecordFiles() : mDevicePlaybackListView.getRecordFiles();
    }

    public int getCheckedItemPosition() {
        return isCloud ? mCloudPlaybackListView.getCheckedItemPosition() : mDevicePlaybackListView.getCheckedItemPosition();
    }

    public String getSelectDateString() {
        String date = isCloud ? mBtnCloudDate.getText().toString() : mBtnDeviceDate.getText().toString();
        // The suffix 录像 is added only when the text lacks it, so "03-05" becomes "03-05录像" and
        // repeated calls never double it.
        return date.contains("录像") ? date : date + "录像";
    }

    public void setItemChecked(int position, boolean checked) {
        if (isCloud) {
            mCloudPlaybackListView.setItemChecked(position, checked);
        } else {
            mDevicePlaybackListView.setItemChecked(position, checked);
        }
    }

    /**
     * Clears the selections in both lists and hides the back-to-live button.
     */
    public void clearChecked() {
        mCloudPlaybackListView.clearChecked();
        mDevicePlaybackListView.clearChecked();
        mBtnBackRealPlay.setVisibility(GONE);
    }

}
