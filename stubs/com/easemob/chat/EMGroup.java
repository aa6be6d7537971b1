/* Replacement for the chat SDK's EMGroup: a private group on the in-process server (see README). */
package com.easemob.chat;

import java.util.List;

public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final List<String> members;

    EMGroup(String groupId, String groupName, List<String> members) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.members = members;
    }

    public String getGroupId() {
        return groupId;
    }

    /** The conversation key of the group, its id. */
    public String getUsername() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /** Member usernames, the owner first. */
    public List<String> getMembers() {
        return members;
    }
}
