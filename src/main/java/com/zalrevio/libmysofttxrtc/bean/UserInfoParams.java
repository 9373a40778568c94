/*
 * Read-only record of one member's ID, name and avatar; the class offers getters only.
 */
package com.zalrevio.libmysofttxrtc.bean;

/**
 * One member's name and avatar as the page answers getLiveRoomUserList.
 */
public class UserInfoParams {
    private String userId;
    private String userName;
    private String avatar;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }
}
