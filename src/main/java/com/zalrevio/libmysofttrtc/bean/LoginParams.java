/*
 * Carries the SDK app id, user id and user signature needed to log in, and checks that each is
 * present.
 */
package com.zalrevio.libmysofttrtc.bean;

import android.text.TextUtils;
import android.util.Pair;

public class LoginParams {
    private Integer sdkAppId;
    private String userId;
    private String userSig;

    public Integer getSdkAppId() {
        return sdkAppId;
    }

    public void setSdkAppId(Integer sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }

    /**
     * Checks the fields in the order app id, user id, signature and returns false with the first
     * missing field's message; when all are present it returns true with an empty message.
     */
    public Pair<Boolean, String> checkArgs() {
        if (sdkAppId == null) {
            return new Pair<>(false, "sdkAppId不能为空");
        }
        if (TextUtils.isEmpty(userId)) {
            return new Pair<>(false, "userId不能为空");
        }
        if (TextUtils.isEmpty(userSig)) {
            return new Pair<>(false, "userSig不能为空");
        }
        return new Pair<>(true, "");
    }
}
