/* Replacement for the cloud SDK's AVInstallation: this device's row in _Installation (in-process stand-in). */
package com.avos.avoscloud;

@AVClassName("_Installation")
public class AVInstallation extends AVObject {
    static AVInstallation current;

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            current = new AVInstallation();
        }
        return current;
    }
}
