/* Stand-in for the Weibo sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * No real account: authorize completes at once with an empty Bundle, so no result is pending for
 * authorizeCallBack.
 */
public class SsoHandler {
    public SsoHandler(Activity activity, WeiboAuth auth) {
    }

    public void authorize(WeiboAuthListener listener) {
        listener.onComplete(new Bundle());
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
