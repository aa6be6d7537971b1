/* Replacement for the cloud SDK's SignUpCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
