/*
 * Acts as the device contacts provider in tests. insert keeps every ContentValues in the static
 * rows list and returns the URI with the row's one-based count appended. query answers any request
 * with one row holding 42 and lookup42. rows is static so that tests can read it after the app
 * writes. onCreate clears it so that each registration starts empty.
 */
package ch.nth.android.apload.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts provider for the tests: keeps the inserted rows, and answers the lookup
 * of a raw contact's contact id and lookup key.
 */
public class FakeContactsProvider extends ContentProvider {

    public static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // E.g. the third insert returns the URI with 3 appended.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The cursor uses the caller's projection, so it must have exactly two columns, contact id
        // first and lookup key second, to take this row.
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(new Object[]{42L, "lookup42"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
