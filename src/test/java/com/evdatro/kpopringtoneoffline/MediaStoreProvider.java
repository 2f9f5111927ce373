/*
 * Keeps MediaStore rows in memory for the tests. insert stores a copy of each row and hands back
 * the uri with the row's 1-based position appended, and getType maps such an id back to the row to
 * return its MIME type. Query, update and delete do nothing.
 */
package com.evdatro.kpopringtoneoffline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's MediaStore, as far as the tests need it: entries are kept and typed. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Package-private so tests can read the inserted rows straight from the list.
     */
    final List<ContentValues> entries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        entries.add(new ContentValues(values));
        // The id is the list size after adding, so the first insert gets id 1; getType subtracts 1
        // to find it again.
        return ContentUris.withAppendedId(uri, entries.size());
    }

    @Override
    public String getType(Uri uri) {
        int index = (int) ContentUris.parseId(uri) - 1;
        // An id of 0, a negative one or one past the last row gives null rather than an exception.
        return index >= 0 && index < entries.size() ? entries.get(index).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
