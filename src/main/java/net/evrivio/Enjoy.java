/*
 * Declares a static findViews hook that takes an Activity; its body does nothing.
 */
package net.evrivio;

import android.app.Activity;

public class Enjoy {
    public static void findViews(Activity activity) {
    }
}
