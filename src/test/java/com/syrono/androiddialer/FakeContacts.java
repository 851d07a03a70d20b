package com.syrono.androiddialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The contacts provider under Robolectric: one phone row (id 7) for the picker, no contact for
 * any number looked up.
 */
public class FakeContacts extends ContentProvider {
    static final String PICKED_NUMBER = "+1 555-010 0";
    /** The cursor the last query returned. */
    static Cursor last;

    static void install() {
        Robolectric.buildContentProvider(FakeContacts.class).create("com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"data1"});
        if (projection == null && args != null && "7".equals(args[0])) {
            cursor.addRow(new Object[]{PICKED_NUMBER});
        }
        return last = cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
