/* Replacement for the chat SDK's MessageBody: the content of a message (in-process, see README). */
package com.easemob.chat;

public abstract class MessageBody implements Cloneable {
    MessageBody copy() {
        try {
            return (MessageBody) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
