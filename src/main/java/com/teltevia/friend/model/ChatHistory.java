/*
 * Wraps one chat SDK conversation together with an optional group and a map of app users. getUser
 * picks the user to show for the conversation from that map. Callers fill the map with addUser
 * first, and must set the conversation before calling getUser or getEMGroup, since both read it.
 */
package com.teltevia.friend.model;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;

import java.util.HashMap;

public class ChatHistory {
    public static final int CHAT = 1;
    public static final int GROUP_CHAT = 2;

    /**
     * Keys are user objectIds, or the assistant key for the assistant user; both getUser(String)
     * and the single-chat lookup read these same keys.
     */
    public HashMap<String, User> users = new HashMap<String, User>();

    private EMConversation emConversation;
    private EMGroup emGroup;

    public ChatHistory() {
    }

    public ChatHistory(EMConversation emConversation) {
        this.emConversation = emConversation;
    }

    /**
     * Returns null for single chats, even when a group was set.
     */
    public EMGroup getEMGroup() {
        if (this.emConversation.isGroup() == false)
            return null;
        return emGroup;
    }

    public void setEMGroup(EMGroup emGroup) {
        this.emGroup = emGroup;
    }

    public EMConversation getEMConversation() {
        return emConversation;
    }

    public void setEMConversation(EMConversation emConversation) {
        this.emConversation = emConversation;
    }

    /**
     * A single chat resolves to the user keyed by the conversation's user name, so the map key
     * must equal that name; a group chat to its first member, when the group is known.
     */
    public User getUser() {
        if (this.emConversation.isGroup()) {
            // Looks the group up through the SDK's group manager by the conversation's name, not
            // through the emGroup field.
            EMGroup group = EMGroupManager.getInstance().getGroup(
                    this.emConversation.getUserName());
            if (group != null) {
                return this.users.get(group.getMembers().get(0));
            }
        } else {
            return this.users.get(this.emConversation.getUserName());
        }
        return null;
    }

    public User getUser(String username) {
        return this.users.get(username);
    }

    /**
     * 助手用户统一以 "10000" 为键存放
     */
    public void addUser(User user) {
        // Null users are ignored, and a user already stored under the same key is replaced.
        if (user != null) {
            if (user.isAssistant())
                this.users.put(User.ASSISTANT_USERNAME, user);
            else
                this.users.put(user.getObjectId(), user);
        }
    }
}
