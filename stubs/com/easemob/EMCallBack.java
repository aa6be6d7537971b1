/* Replacement for the chat SDK's EMCallBack: result of an asynchronous chat call (in-process, see README). */
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
