/*
 * Reads every note row from the notes content provider and turns each into a NoteBody for the
 * widget. The static loadNoteBodies queries CONTENT_URI with PROJECTION and reads each column by
 * its INDEX_ constant. A null cursor or any exception yields a single placeholder note with id -1,
 * so the caller gets a non-null array. A provider with zero rows yields an empty array.
 */
package com.sonyericsson.advancedwidget.notewidget.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.advancedwidget.notewidget.NoteBody;

public class NoteStorage {
    private static final String TAG = NoteStorage.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    static final Uri CONTENT_URI = Uri.parse("content://com.sonyericsson.notes.provider.Note/notes");
    /**
     * The INDEX_ constants below are positions in this array, so reordering or inserting a column
     * here means updating them too.
     */
    static final String[] PROJECTION = {
        "_id",
        "title",
        "body",
        "doodle_path",
        "voice_path",
        "background",
        "meta_info",
        "deleted"
    };

    public static final int INDEX_ID = 0;
    public static final int INDEX_TITLE = 1;
    public static final int INDEX_BODY = 2;
    public static final int INDEX_DOODLE_PATH = 3;
    public static final int INDEX_VOICE_PATH = 4;
    public static final int INDEX_BACKGROUND = 5;
    public static final int INDEX_META_INFO = 6;
    public static final int INDEX_DELETED_INFO = 7;

    /**
     * Private and empty, since the class is used only through its static method.
     */
    private NoteStorage(Context context) {

    }

    public static NoteBody[] loadNoteBodies(Context context) {
        NoteBody[] noteBodies = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, null, null, null);
            if (cursor != null) {
                int size = cursor.getCount();
                noteBodies = new NoteBody[size];
                // The cursor starts before the first row, so this positions it on row 0; the loop
                // then advances exactly size times with moveToNext.
                cursor.moveToFirst();
                for (int i = 0; i < size; i++) {
                    int noteId = cursor.getInt(INDEX_ID);
                    String title = cursor.getString(INDEX_TITLE);
                    String body = cursor.getString(INDEX_BODY);
                    String meta = cursor.getString(INDEX_META_INFO);
                    int deleted = cursor.getInt(INDEX_DELETED_INFO);
                    String doodlePath = null;
                    if (cursor.getString(INDEX_DOODLE_PATH) != null && cursor.getString(INDEX_DOODLE_PATH).length() > 0) {
                        doodlePath = Uri.parse(cursor.getString(INDEX_DOODLE_PATH)).getPath();
                    }
                    // Only whether a voice path exists is kept, not the path itself.
                    boolean hasVoice = (cursor.getString(INDEX_VOICE_PATH) != null && cursor.getString(INDEX_VOICE_PATH).length() > 0);
                    String bgTheme = cursor.getString(INDEX_BACKGROUND);
                    noteBodies[i] = new NoteBody(noteId, title, body, doodlePath, hasVoice, bgTheme, meta, deleted);
                    cursor.moveToNext();
                }
            } else {
                noteBodies = new NoteBody[1];
                noteBodies[0] = new NoteBody(-1, "", "", "", false, "index_1", "",0);
            }
        } catch (Exception e) {
            // An exception partway through the loop discards the partially filled array and
            // returns the placeholder instead.
            noteBodies = new NoteBody[1];
            noteBodies[0] = new NoteBody(-1, "", "", "", false, "index_1", "",0);
        } finally {
            // Runs on success and failure alike, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return noteBodies;
    }
}
