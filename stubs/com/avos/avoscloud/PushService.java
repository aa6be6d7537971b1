/* Replacement for the cloud SDK's PushService: this device's channels, kept in the app's
 * SharedPreferences; Server delivers pushes for them as broadcasts (in-process stand-in). */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PushService {
    /** Every push carries an action, so no default activity is ever opened; nothing is recorded. */
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        edit(channel, true);
    }

    public static void unsubscribe(Context context, String channel) {
        edit(channel, false);
    }

    static Set<String> channels() {
        return new HashSet<>(Server.prefs().getStringSet("channels", Collections.<String>emptySet()));
    }

    private static synchronized void edit(String channel, boolean add) {
        Set<String> set = channels();
        if (add) {
            set.add(channel);
        } else {
            set.remove(channel);
        }
        Server.prefs().edit().putStringSet("channels", set).commit();
    }
}
