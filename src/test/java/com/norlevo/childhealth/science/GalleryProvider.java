package com.norlevo.childhealth.science;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * The phone's MediaStore as PictureSelector's gallery reads it: the JPEG files in the app's cache
 * dir "DCIM" are images 1, 2, ... (newest last), readable through their content Uris.
 */
public class GalleryProvider extends ContentProvider {
    /**
     * Key under which the paged query bundle carries its SQL limit text, such as one ending in
     * "offset 0".
     */
    private static final String SQL_LIMIT = "android:query-arg-sql-limit";

    /**
     * Returns an empty array when the folder is missing. Sorting makes ids stable across calls:
     * File compares by path text, so "IMG_0.jpg" is id 1 and "IMG_1.jpg" is id 2.
     */
    private File[] photos() {
        File[] files = new File(getContext().getCacheDir(), "DCIM").listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Only the first page, with offset 0 or no limit at all, reaches the file listing. Any later
     * offset gets an empty cursor with the asked-for columns, which ends the paging.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        // One page holds every photo; the gallery asks on with an offset until a page is empty.
        String limit = queryArgs == null ? null : queryArgs.getString(SQL_LIMIT);
        if (limit != null && !limit.endsWith("offset 0")) {
            return new MatrixCursor(projection);
        }
        // ContentProvider's default turns the bundle back into the selection-style call below.
        return super.query(uri, projection, queryArgs, signal);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Any other path answers an empty cursor that still has the requested columns.
        if (!uri.getPath().equals("/external/file")) {
            return cursor;
        }
        File[] photos = photos();
        // Walks backwards so the last file in path order is the first row. With three files, the
        // rows carry ids 3, 2, 1.
        for (int i = photos.length - 1; i >= 0; i--) {
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = column(projection[c], i + 1, photos[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Each requested column name gets one value here, and a name not listed gets 0. Width and
     * height are always 300 whatever the file holds. Dates are in seconds, as lastModified's
     * milliseconds divided by 1000.
     */
    private static Object column(String name, int id, File photo) {
        switch (name) {
            case "_id":
                return id;
            case "_data":
                return photo.getPath();
            case "mime_type":
                return "image/jpeg";
            case "width":
            case "height":
                return 300;
            case "_size":
                return photo.length();
            case "_display_name":
                return photo.getName();
            case "bucket_id":
                return 1;
            case "bucket_display_name":
                return "Camera";
            case "date_added":
            case "date_modified":
                return photo.lastModified() / 1000;
            default:
                return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri's last segment is the id, so "…/2" opens photos()[1]. A non-numeric segment
        // throws NumberFormatException, and an id past the list throws
        // ArrayIndexOutOfBoundsException.
        return ParcelFileDescriptor.open(photos()[Integer.parseInt(uri.getLastPathSegment()) - 1], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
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

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
