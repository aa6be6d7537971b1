/* Stand-in for the Weibo sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
