/* Replacement for the chat SDK's EMConversation: one user's messages with a peer or group, kept by the in-process server; the older ones stay "in the DB" until loaded (see README). */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String userName;
    private final boolean group;
    /** All messages, oldest first; those from index start on are loaded in memory. */
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int start;
    private int unread;

    EMConversation(String userName, boolean group) {
        this.userName = userName;
        this.group = group;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean getIsGroup() {
        return group;
    }

    public synchronized int getMsgCount() {
        return messages.size() - start;
    }

    public synchronized EMMessage getMessage(int position) {
        return messages.get(start + position);
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Adds the message locally; it is sent by EMChatManager.sendMessage. */
    public synchronized void addMessage(EMMessage message) {
        messages.add(message);
    }

    synchronized void receive(EMMessage message) {
        messages.add(message);
        unread++;
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized void resetUnsetMsgCount() {
        unread = 0;
    }

    /** Loads up to count messages older than startMsgId in front of the loaded ones and returns them. */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int count) {
        int end = messages.indexOf(getMessage(startMsgId));
        int from = Math.max(0, end - count);
        if (end < 0 || from >= start) {
            return new ArrayList<EMMessage>();
        }
        List<EMMessage> loaded = new ArrayList<EMMessage>(messages.subList(from, Math.min(end, start)));
        start = from;
        return loaded;
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int count) {
        return loadMoreMsgFromDB(startMsgId, count);
    }

    /** At login only the latest 20 messages are in memory. */
    synchronized void unloadOld() {
        start = Math.max(0, messages.size() - 20);
    }
}
