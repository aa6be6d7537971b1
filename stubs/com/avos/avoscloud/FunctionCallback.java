/* Replacement for the cloud SDK's FunctionCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T object, AVException e);
}
