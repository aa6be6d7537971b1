/* Part of the cloud replacement: the cloud's file service. Serves the files that AVFile saved
 * (content://<app package>.avfiles/<name>); image-processing queries such as ?imageView/... are
 * answered with the stored file itself. */
package com.avos.avoscloud;

import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class AVFileProvider extends ContentProvider {

    static String url(Context context, File file) {
        return "content://" + context.getPackageName() + ".avfiles/" + file.getName();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(new File(getContext().getFilesDir(), "avfiles"), uri.getLastPathSegment());
        // The mode argument is ignored: every file, even one asked for in a write mode, is opened
        // read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
