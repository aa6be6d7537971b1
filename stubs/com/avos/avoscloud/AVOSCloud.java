/* Replacement for the cloud SDK's AVOSCloud: initialize binds the in-process store (Server) to the app. */
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String appId, String clientKey) {
        Server.init(context);
    }
}
