package com.sonyericsson.advancedwidget.notewidget;

/**
 * One note as read from the notes content provider.
 */
public class NoteBody {

    /**
     * This is -1 in the single placeholder that NoteStorage.loadNoteBodies returns when it reads
     * no rows, as the tests check.
     */
    public final int noteId;

    public final String title;

    public final String body;

    /**
     * The path of the note's doodle image, or null when it has none.
     */
    public final String doodlePath;

    /**
     * This is true for a row with a voice path, as the tests check.
     */
    public final boolean hasVoice;

    public final String bgTheme;

    public final String meta;

    /**
     * Not 0 when the note is deleted.
     */
    public final int deleted;

    public NoteBody(int noteId, String title, String body, String doodlePath, boolean hasVoice,
            String bgTheme, String meta, int deleted) {
        this.noteId = noteId;
        this.title = title;
        this.body = body;
        this.doodlePath = doodlePath;
        this.hasVoice = hasVoice;
        this.bgTheme = bgTheme;
        this.meta = meta;
        this.deleted = deleted;
    }
}
