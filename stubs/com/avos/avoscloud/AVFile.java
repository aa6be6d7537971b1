/* Replacement for the cloud SDK's AVFile: saving copies the bytes into the app's files directory,
 * served by AVFileProvider at content:// URLs (in-process stand-in, see Server). */
package com.avos.avoscloud;

import java.io.File;
import java.io.FileNotFoundException;

public class AVFile {
    final String name;
    String url;
    private String path;

    AVFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absolutePath) throws FileNotFoundException {
        if (!new File(absolutePath).isFile()) {
            throw new FileNotFoundException(absolutePath);
        }
        AVFile file = new AVFile(name, null);
        file.path = absolutePath;
        return file;
    }

    public String getUrl() {
        return url;
    }

    /** No resizing: the thumbnail is the file itself. */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return url;
    }

    void save() throws AVException {
        if (url == null) {
            url = Server.upload(name, path);
        }
    }

    public void saveInBackground(final SaveCallback callback, final ProgressCallback progress) {
        Server.background(() -> {
            save();
            return null;
        }, (r, e) -> {
            if (e == null && progress != null) {
                progress.done(100);
            }
            callback.done(e);
        });
    }
}
