/* Replacement for the cloud SDK's LogInCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
