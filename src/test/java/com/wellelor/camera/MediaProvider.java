/*
 * Answers content requests for the photo tests from static fields that the tests fill. A query on
 * the media store authority returns one DATA row per path in images. A query on any other
 * authority returns one DISPLAY_NAME row holding the shared file's name, and openFile opens that
 * file read-only. update records each ContentValues in updates and reports one row changed. All
 * three fields persist between tests unless a test resets them.
 */
package com.wellelor.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's providers for the photo tests: the media store's image rows, and another app's
 * shared image, which has a display name and no file path.
 */
public class MediaProvider extends ContentProvider {
    public static final List<String> images = new ArrayList<>();
    public static final List<ContentValues> updates = new ArrayList<>();
    public static File shared;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : images) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
        // shared must be set before a query on any other authority reaches this line.
        cursor.addRow(new Object[] {shared.getName()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        updates.add(values);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
