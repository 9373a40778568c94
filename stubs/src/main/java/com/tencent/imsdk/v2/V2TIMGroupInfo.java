package com.tencent.imsdk.v2;

/**
 * Stand-in for the Tencent IM SDK type com.tencent.imsdk.v2.V2TIMGroupInfo (not served for the
 * JVM): a group as the in-process stand-in server keeps it.
 */
public class V2TIMGroupInfo {
    final String groupID;
    final String groupType;
    final String groupName;
    final String owner;

    V2TIMGroupInfo(String groupID, String groupType, String groupName, String owner) {
        this.groupID = groupID;
        this.groupType = groupType;
        this.groupName = groupName;
        this.owner = owner;
    }

    /**
     * Unlike the Tencent IM class, this stub exposes the owner only.
     */
    public String getOwner() {
        return owner;
    }
}
