/*
 * Declares a static pickImage entry point that takes an Activity; its body does nothing.
 */
package net.evrivio.imagepicker;

import android.app.Activity;

public class ImagePicker {
    public static void pickImage(Activity activity) {
    }
}
