package com.teltevia.friend.utils;

import android.app.ActionBar;
import android.os.Build;

/**
 * Meizu SmartBar support through reflection; on other devices there is no SmartBar and the calls
 * do nothing.
 */
public class SmartBarUtils {

    public static boolean hasSmartBar() {
        try {
            return (Boolean) Build.class.getMethod("hasSmartBar").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setActionBarTabsShowAtBottom(ActionBar actionBar, boolean showAtBottom) {
        try {
            actionBar.getClass().getMethod("setTabsShowAtBottom", boolean.class).invoke(actionBar, showAtBottom);
        } catch (Exception e) {
        }
    }
}
