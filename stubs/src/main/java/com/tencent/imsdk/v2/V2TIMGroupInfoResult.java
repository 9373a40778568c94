package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK type com.tencent.imsdk.v2.V2TIMGroupInfoResult (not served for
 * the JVM): one group's answer to getGroupsInfo; the info is null when the group does not exist.
 */
public class V2TIMGroupInfoResult {
    private final V2TIMGroupInfo groupInfo;

    V2TIMGroupInfoResult(V2TIMGroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * Unlike the SDK's result, no result code or message comes with it here.
     */
    public V2TIMGroupInfo getGroupInfo() {
        return groupInfo;
    }
}
