/*
 * Stand-in for the notes app's content provider, another program that is not here: a small
 * working replacement that stores the notes inserted into it in SQLite and answers queries.
 */
package com.sonyericsson.notes.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class NoteProvider extends ContentProvider {

    public static final String AUTHORITY = "com.sonyericsson.notes.provider.Note";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // No file name: the notes live in memory as long as the provider does.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " body TEXT, doodle_path TEXT, voice_path TEXT, background TEXT,"
                        + " meta_info TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query("notes", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(CONTENT_URI,
                mHelper.getWritableDatabase().insertOrThrow("notes", null, values));
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
