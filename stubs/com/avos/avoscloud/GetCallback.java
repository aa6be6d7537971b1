/* Replacement for the cloud SDK's GetCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
