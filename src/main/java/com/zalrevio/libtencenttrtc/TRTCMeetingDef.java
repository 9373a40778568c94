/*
 * Defines the record kept for each remote member, whose two flags follow that member's video and
 * audio events.
 */
package com.zalrevio.libtencenttrtc;

public class TRTCMeetingDef {

    /**
     * A remote member of the meeting.
     */
    public static class UserInfo {
        public String userId;
        public boolean isVideoAvailable;
        public boolean isAudioAvailable;

        public UserInfo(String userId) {
            this.userId = userId;
        }
    }
}
