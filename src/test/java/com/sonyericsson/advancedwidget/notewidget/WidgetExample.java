package com.sonyericsson.advancedwidget.notewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.notewidget.Utils.NoteStorage;
import com.sonyericsson.advancedwidget.notewidgetx.SemcWidget;
import com.sonyericsson.notes.provider.NoteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the home screen's part for one widget under Robolectric. Kept out of the default test run;
 * run it with
 * {@code mvn -q test -Dtest=WidgetExample -Dnotes=src/test/resources/sample-notes.tsv},
 * and {@code -DwithoutProvider=true} to run without the notes provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample {

    /** The size of a home-screen cell, in pixels. */
    static final int CELL_SIZE = 160;

    /**
     * The order must match the fields of the note lines. _id is left out because the provider
     * assigns it.
     */
    private static final String[] COLUMNS = {
        "title", "body", "doodle_path", "voice_path", "background", "meta_info", "deleted"
    };

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is true only when the system property withoutProvider is the string "true".
        if (!Boolean.getBoolean("withoutProvider")) {
            Robolectric.setupContentProvider(NoteProvider.class, NoteProvider.AUTHORITY);
            if (System.getProperty("notes") != null) {
                insertNotes(activity, Files.readAllLines(Paths.get(System.getProperty("notes"))));
            }
        }
        SemcWidget widget = new SemcWidget();
        widget.attach(activity, 1);
        widget.configure(activity);
        show(activity, widget);
        widget.onFocus();

        // The path is relative to the working directory, normally the project root under Maven.
        File png = new File("target/widget.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture((NoteFlip) widget.getContentView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        // The adapter count leaves out deleted notes, so it can be less than the number of rows.
        System.out.println("notes shown: "
                + new NoteFlip.NoteFlipAdapter(NoteStorage.loadNoteBodies(activity)).getSize());

        widget.onDefocus();
        widget.onPause();
        widget.onStop();
        widget.onDestroy();
    }

    /**
     * Inserts one note a line, its fields tab-separated in the provider's column order after _id.
     */
    static void insertNotes(Context context, List<String> lines) {
        for (String line : lines) {
            // A limit of -1 keeps trailing empty fields. Fields past the seventh are ignored, and
            // missing ones leave their columns unset.
            String[] fields = line.split("\t", -1);
            ContentValues values = new ContentValues();
            for (int i = 0; i < fields.length && i < COLUMNS.length; i++) {
                values.put(COLUMNS[i], fields[i]);
            }
            context.getContentResolver().insert(NoteProvider.CONTENT_URI, values);
        }
    }

    /**
     * Creates, starts and resumes a configured widget and lays its view out in the activity at its
     * span, then lets the notes load.
     */
    static void show(Activity activity, SemcWidget widget) throws InterruptedException {
        widget.onCreate(activity);
        widget.onStart();
        widget.onResume();
        int[] span = widget.getSpanXY();
        // A span of 2×2 lays the view out at 320×320 pixels.
        activity.addContentView(widget.getContentView(),
                new ViewGroup.LayoutParams(span[0] * CELL_SIZE, span[1] * CELL_SIZE));
        settle();
    }

    /**
     * Lets the background tasks finish and runs what they post, three times over, since a task's
     * result may start another (the loaded notes start their setup).
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks in order, so the latch opens only after every task
            // queued before it. After 10 seconds the wait gives up without an error.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Bitmap picture(NoteFlip view) {
        // createBitmap throws on a zero width or height, so the view must already be laid out by
        // show.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
