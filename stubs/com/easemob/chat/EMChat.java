/* Replacement for the chat SDK's EMChat: start-up of the in-process chat (see README). */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();
    Context context;

    public static EMChat getInstance() {
        return instance;
    }

    /** Starts from a clean state: an empty server and nobody logged in. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        EMChatServer.reset();
        EMChatManager.reset();
        EMGroupManager.reset();
    }

    /** The UI is ready: new-message broadcasts held back until now are sent. */
    public void setAppInited() {
        EMChatManager.getInstance().appInited();
    }
}
