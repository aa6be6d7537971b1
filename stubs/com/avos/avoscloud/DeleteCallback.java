/* Replacement for the cloud SDK's DeleteCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
