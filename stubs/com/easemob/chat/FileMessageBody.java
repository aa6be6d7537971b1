/* Replacement for the chat SDK's FileMessageBody: a file on this device plus its copy on the in-process server (see README). */
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
    String localUrl;
    String remoteUrl;
    EMCallBack downloadCallback;

    FileMessageBody(File file) {
        localUrl = file.getPath();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    /** "file://" URL of the server's copy, set once the message is sent. */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    /** The in-process server's files need no share secret. */
    public String getSecret() {
        return "";
    }

    /** Received files are stored before the message is delivered, so this callback is never due. */
    public void setDownloadCallback(EMCallBack callback) {
        downloadCallback = callback;
    }
}
