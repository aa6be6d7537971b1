/* Replacement for the chat SDK's OnMessageNotifyListener: the text of a new-message notification (in-process, see README). */
package com.easemob.chat;

public interface OnMessageNotifyListener {
    String onNewMessageNotify(EMMessage message);
}
