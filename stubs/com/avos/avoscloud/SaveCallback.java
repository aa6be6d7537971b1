/* Replacement for the cloud SDK's SaveCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
