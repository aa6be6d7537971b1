/* Replacement for the cloud SDK's CountCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
