/* Replacement for the chat SDK's OnNotificationClickListener: the intent a new-message notification opens (in-process, see README). */
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {
    Intent onNotificationClick(EMMessage message);
}
