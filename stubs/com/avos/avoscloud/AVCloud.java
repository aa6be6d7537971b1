/* Replacement for the cloud SDK's AVCloud: cloud functions run by the in-process Server. */
package com.avos.avoscloud;

import java.util.Map;

public class AVCloud {
    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(final String name, final Map<String, ?> params,
            FunctionCallback<T> callback) {
        AVUser me = AVUser.getCurrentUser();
        final String meId = me == null ? null : me.getObjectId();
        Server.background(() -> (T) Server.call(name, params, meId), callback::done);
    }
}
