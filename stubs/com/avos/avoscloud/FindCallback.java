/* Replacement for the cloud SDK's FindCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> list, AVException e);
}
