/* Stand-in for the QQ sign-in SDK (a sign-in/share service, not rebuilt): only what net.evrivio calls. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

/**
 * No real account: login completes at once with a plain result object.
 */
public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onComplete(new Object());
        return 0;
    }

    public void logout(Context context) {
    }
}
