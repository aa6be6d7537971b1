/*
 * Carries one conversation's username and its group flag; the no-argument constructor leaves
 * username empty rather than null, and isGroup false.
 */
package com.teltevia.friend.bus;

public class UpdateChatHistoryEvent {

    public String username = "";
    public boolean isGroup = false;


    public UpdateChatHistoryEvent() {
    }

    public UpdateChatHistoryEvent(String username, boolean isGroup) {
        this.username = username;
        this.isGroup = isGroup;
    }

    public String getUsername() {
        return username;
    }

    public boolean isGroup() {
        return isGroup;
    }

}
