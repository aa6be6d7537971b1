/* Replacement for the cloud SDK's UpdatePasswordCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback {
    public abstract void done(AVException e);
}
