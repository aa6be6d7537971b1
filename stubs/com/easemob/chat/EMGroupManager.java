/* Replacement for the chat SDK's EMGroupManager: groups on the in-process server plus this device's local group cache (see README). */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    private static EMGroupManager instance = new EMGroupManager();
    private final Map<String, EMGroup> local = new Hashtable<String, EMGroup>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    static void reset() {
        instance = new EMGroupManager();
    }

    /** Blocking. The members are the current user (the owner) and the given usernames. */
    public EMGroup createPrivateGroup(String groupName, String desc, String[] members, boolean allowInvites)
            throws EaseMobException {
        String owner = EMChatManager.getInstance().getCurrentUser();
        if (owner == null) {
            throw new EaseMobException("not logged in");
        }
        List<String> all = new ArrayList<String>();
        all.add(owner);
        all.addAll(Arrays.asList(members));
        EMGroup group = EMChatServer.createGroup(groupName, all);
        local.put(group.getGroupId(), group);
        return group;
    }

    /** The locally cached group, or null. */
    public EMGroup getGroup(String groupId) {
        return local.get(groupId);
    }

    /** Blocking. */
    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMGroup group = EMChatServer.group(groupId);
        if (group == null) {
            throw new EaseMobException("group not found: " + groupId);
        }
        return group;
    }

    public void createOrUpdateLocalGroup(EMGroup group) {
        local.put(group.getGroupId(), group);
    }

    /** The in-process server never changes a group after its creation, so no event is ever due. */
    public void addGroupChangeListener(GroupChangeListener listener) {
    }

    /** At login the cache holds the user's groups; at logout (user null) it is emptied. */
    void loadGroups(String user) {
        local.clear();
        if (user != null) {
            for (EMGroup group : EMChatServer.groupsOf(user)) {
                local.put(group.getGroupId(), group);
            }
        }
    }
}
