/*
 * Keeps the room member list in TRTCPlayer.allUserParams in step with media state changes and with
 * names and avatars fetched from a web page. Requests to the page go through WebViewHelper, and
 * the page's JSON answer comes back through setLiveRoomUserList, which fills a cache and patches
 * the matching member. Edits to one member trigger onRefreshTRTCParams, while
 * sortAndRefreshRecyclerView reorders the whole list and reports which indices moved.
 * setTRTCParams must be called first, because both page requests read the room id from it.
 */
package com.zalrevio.libmysofttxrtc.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalrevio.libmysofttxrtc.TRTCPlayer;
import com.zalrevio.libmysofttxrtc.bean.TRTCUserParams;
import com.zalrevio.libmysofttxrtc.bean.UserInfoParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide lazy singleton. It edits TRTCPlayer.allUserParams, caches the web page's
 * member list and reports changes through Refresh.
 */
public class ManagerUserUtils {

    public static ManagerUserUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM makes that
     * initialization thread-safe.
     */
    private static class SingletonHolder {
        private static final ManagerUserUtils INSTANCE = new ManagerUserUtils();
    }

    private ManagerUserUtils() {
    }

    private TRTCUserParams mTRTCParams;
    private final TRTCUserParamsComparator trtcUserParamsComparator = new TRTCUserParamsComparator();


    //获取直播间当前所有在给个用户的姓名和头像
    public void getAllLiveRoomUserList() {
        WebViewHelper.callWebViewMethod("getLiveRoomUserList", mTRTCParams.roomId);
    }

    private List<UserInfoParams> mAllUserInfoList;

    /**
     * Searches the cached member list first; on a miss, an empty cache or an empty id it asks the
     * page for that user and returns null at once without waiting for the reply.
     */
    public UserInfoParams getLiveRoomUser(String userId) {
        if (mAllUserInfoList != null && !mAllUserInfoList.isEmpty() && !TextUtils.isEmpty(userId)) {
            for (UserInfoParams userInfoParams : mAllUserInfoList) {
                if (userId.equals(userInfoParams.getUserId())) {
                    return userInfoParams;
                }
            }
        }
        WebViewHelper.callWebViewMethod("getLiveRoomUserList", mTRTCParams.roomId, userId);
        return null;
    }


    public boolean setLiveRoomUserList(String s) {
        List<UserInfoParams> list = null;
        try {
            Gson gson = new Gson();
            // 指定 List<UserInfoParams> 的类型
            Type listType = new TypeToken<List<UserInfoParams>>() {
            }.getType();
            list = gson.fromJson(s, listType);
            // A list of one entry is not cached, so a single-user reply never replaces the full
            // roster; it only patches that member below.
            if (list != null && list.size() > 1) {
                mAllUserInfoList = list;
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON leaves list null, so the method returns false and changes nothing.
            e.printStackTrace();
        }
        // Only the first entry is applied to the member list, even when a whole roster was
        // received.
        if (list != null && !list.isEmpty()) {
            setUserInfo(list.get(0));
            return true;
        }
        return false;

    }

    /**
     * Ids with no entry in allUserParams are ignored and no refresh is sent.
     */
    private synchronized void setUserInfo(UserInfoParams userInfoParams) {
        TRTCUserParams trtcUserParams = getUserParams(userInfoParams.getUserId());
        if (trtcUserParams != null) {
            trtcUserParams.setUserName(userInfoParams.getUserName());
            trtcUserParams.setUserAvatar(userInfoParams.getAvatar());
            if (refreshCallback != null) {
                refreshCallback.onRefreshTRTCParams(trtcUserParams);
            }
        }

    }

    public void setTRTCParams(TRTCUserParams trtcParams) {
        this.mTRTCParams = trtcParams;
    }

    /**
     * 处理 TRTCParams
     */

    public synchronized void addTRTCParams(String userId, boolean audioAvailable, boolean videoAvailable, boolean camera, String userName, String userAvatar) {
        TRTCUserParams params = new TRTCUserParams();
        params.userId = userId;
        params.setAudioAvailable(audioAvailable);
        params.setVideoAvailable(videoAvailable);
        params.setCamera(camera);
        // The new member is appended, so the current size is the index it will take; sorting later
        // compares against this value.
        params.setOldPosition(TRTCPlayer.allUserParams.size());
        params.setUserAvatar(userAvatar);
        params.setUserName(userName);
        // The lookup runs even when a name was passed and may send a page request on a cache miss;
        // page data replaces name and avatar only when userName is empty.
        UserInfoParams info = getLiveRoomUser(userId);
        if (info != null && TextUtils.isEmpty(userName)) {
            params.setUserAvatar(info.getAvatar());
            params.setUserName(info.getUserName());
        }

        // No check for an existing userId is made; adding the same id twice yields two entries.
        TRTCPlayer.allUserParams.add(params);
    }

    // 排序刷新
    public synchronized void sortAndRefreshRecyclerView(int firstPosition) {
        Log.d("TRTCCloudImplListener\uff1a", "" + firstPosition);
        // Lists of two or fewer members are left unsorted and no refresh is sent.
        if (TRTCPlayer.allUserParams.size() <= 2) return;
        // Collections.sort is stable, so members the comparator finds equal keep their current
        // relative order.
        Collections.sort(TRTCPlayer.allUserParams, trtcUserParamsComparator);
        List<Integer> changePosition = new ArrayList<>();
        // Example: A,B,C,D at old positions 0 to 3 sorted into A,C,B,D gives changed indices 1 and
        // 2; any move changes at least two indices, which the check below relies on.
        for (int i = 0; i < TRTCPlayer.allUserParams.size(); i++) {
            // 检测新位置和原始位置之间是否有变动
            if (TRTCPlayer.allUserParams.get(i).getOldPosition() != i) {
                changePosition.add(i);
            }
        }
        // Positions are reset only after the comparison, so the next call measures moves from this
        // order.
        for (int i = 0; i < TRTCPlayer.allUserParams.size(); i++) {
            TRTCUserParams params = TRTCPlayer.allUserParams.get(i);
            params.setOldPosition(i);
        }
        // firstPosition is only logged and passed to the listener unchanged.
        if (refreshCallback != null && changePosition.size() >= 2) {
            refreshCallback.onRefreshPosition(firstPosition, changePosition);
        }
    }


    public void addTRTCParams(String userId) {
        addTRTCParams(userId, false, false, false, "", "");
    }

    public synchronized void setAudio(String userId, boolean audioAvailable) {
        TRTCUserParams trtcUserParams = getUserParams(userId);
        if (trtcUserParams != null) {
            trtcUserParams.setAudioAvailable(audioAvailable);

            if (refreshCallback != null) {
                refreshCallback.onRefreshTRTCParams(trtcUserParams);
            }
        }
    }

    public synchronized void setVideo(String userId, boolean videoAvailable) {
        TRTCUserParams trtcUserParams = getUserParams(userId);
        if (trtcUserParams != null) {
            trtcUserParams.setVideoAvailable(videoAvailable);
            if (refreshCallback != null) {
                refreshCallback.onRefreshTRTCParams(trtcUserParams);
            }
        }
    }

    public synchronized void setCamera(String userId, boolean camera) {
        TRTCUserParams trtcUserParams = getUserParams(userId);
        if (trtcUserParams != null) {
            trtcUserParams.setCamera(camera);
            if (refreshCallback != null) {
                refreshCallback.onRefreshTRTCParams(trtcUserParams);
            }
        }
    }

    public synchronized void set(int index, TRTCUserParams params) {
        TRTCPlayer.allUserParams.set(index, params);
    }

    public synchronized TRTCUserParams get(int index) {
        return TRTCPlayer.allUserParams.get(index);
    }

    public synchronized int size() {
        return TRTCPlayer.allUserParams.size();
    }

    /**
     * Linear search returning the first entry with that id; an empty id gives null.
     */
    public synchronized TRTCUserParams getUserParams(String userId) {
        if (TextUtils.isEmpty(userId)) return null;
        for (int i = 0; i < TRTCPlayer.allUserParams.size(); i++) {
            if (userId.equals(TRTCPlayer.allUserParams.get(i).userId)) {
                return TRTCPlayer.allUserParams.get(i);
            }
        }
        return null;
    }

    /**
     * One listener at a time; setting a new one replaces it, and callbacks run on the thread that
     * called the manager method.
     */
    Refresh refreshCallback;

    public void setRefreshCallback(Refresh callback) {
        this.refreshCallback = callback;
    }

    public interface Refresh {
        // 刷新 RecyclerView 中小于完全显示位置的项的回调方法
        void onRefreshPosition(int startPosition, List<Integer> changePositions);

        // 刷新 RecyclerView 某一项的数据的回调方法
        void onRefreshTRTCParams(TRTCUserParams params);
    }
}
