/* Replacement for the cloud SDK's AVAnalytics: a plain stand-in that records nothing. */
package com.avos.avoscloud;

import android.content.Intent;

public class AVAnalytics {
    public static void trackAppOpened(Intent intent) {
    }
}
