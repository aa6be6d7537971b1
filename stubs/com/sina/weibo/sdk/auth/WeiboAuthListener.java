/* Stand-in for the Weibo sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
