/* Replacement for the cloud SDK's ProgressCallback (in-process stand-in, see Server). */
package com.avos.avoscloud;

public abstract class ProgressCallback {
    public abstract void done(Integer percentDone);
}
