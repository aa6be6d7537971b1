/* Replacement for the chat SDK's EMMessage: one chat message; each side keeps its own copy (in-process, see README). */
package com.easemob.chat;

import java.util.UUID;

public class EMMessage {
    /**
     * This stub's Type has no CMD constant, which the SDK's EMMessage.Type has for command
     * messages.
     */
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE }

    public enum ChatType { Chat, GroupChat }

    public enum Direct { SEND, RECEIVE }

    public enum Status { CREATE, INPROGRESS, SUCCESS, FAIL }

    public Status status = Status.CREATE;
    public Direct direct = Direct.SEND;
    public boolean isAcked;

    private Type type;
    private ChatType chatType = ChatType.Chat;
    String from;
    private String to;
    private String msgId = UUID.randomUUID().toString();
    private long msgTime = System.currentTimeMillis();
    MessageBody body;

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    /** The recipient's copy as the server delivers it. */
    EMMessage received() {
        EMMessage copy = new EMMessage();
        copy.status = Status.SUCCESS;
        copy.direct = Direct.RECEIVE;
        copy.type = type;
        copy.chatType = chatType;
        copy.from = from;
        copy.to = to;
        copy.msgId = msgId;
        copy.msgTime = msgTime;
        copy.body = body.copy();
        return copy;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    /** The recipient: a username, or the group id for a group message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
