/* Stand-in for the QQ sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
