/* Replacement for the chat SDK's ConnectionListener (in-process, see README). */
package com.easemob.chat;

public interface ConnectionListener {
    void onConnecting(String progress);

    void onConnected();

    void onReConnected();

    void onReConnecting();

    void onDisConnected(String error);
}
