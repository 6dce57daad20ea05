/*
 * Tests the note widget under Robolectric with native drawing. Each test fills the in-memory notes
 * provider, adds widgets through WidgetExample.show, feeds them touch and key events timed by a
 * fake clock, and reads which activity each tap started. withNotes has to run before addWidget,
 * because the notes are loaded while the widget is being shown. mWidgets and the static focused
 * position are shared across the run, and tearDown puts them back.
 */
package com.sonyericsson.advancedwidget.notewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.notewidget.Utils.NoteStorage;
import com.sonyericsson.advancedwidget.notewidgetx.SemcWidget;
import com.sonyericsson.notes.provider.NoteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the widget does, each through SemcWidget and NoteFlip driven as WidgetExample drives
 * them, then the rules that it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteWidgetTest {

    /**
     * The in-memory provider numbers the rows 1, 2, 3 in the order they are inserted, so NOTES_URI
     * + 2 means the second line passed to withNotes.
     */
    private static final String NOTES_URI = "content://com.sonyericsson.notes.provider.Note/notes/";

    private Activity mActivity;

    /**
     * tearDown destroys each widget listed here. A test that destroys a widget itself also removes
     * it, so it is not destroyed twice.
     */
    private final List<SemcWidget> mWidgets = new ArrayList<SemcWidget>();

    /**
     * This is the fake event clock. It only grows, and touch is the only method that advances it
     * between gestures; the widget's fling speed comes from these times.
     */
    private long mTime;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The instance count and the remembered note are static: each test leaves them as found. */
    @After
    public void tearDown() throws Exception {
        for (SemcWidget widget : mWidgets) {
            widget.onDestroy();
        }
        // Set back to 0 so that the next test starts on the first note rather than where this one
        // left off.
        Field focused = NoteFlip.class.getDeclaredField("sFocusedNotePos");
        focused.setAccessible(true);
        focused.setInt(null, 0);
    }

    @Test
    public void configureAcceptsTwoWidgetsAndRefusesMore() throws Exception {
        assertNotNull(addWidget().getConfig(false));
        addWidget();
        SemcWidget third = new SemcWidget();
        third.attach(mActivity, 3);
        // With two widgets already live, the third one is refused. It shows the limit toast and
        // saves no config, so getConfig(false) gives null.
        assertEquals(-1, third.configure(mActivity));
        assertEquals(mActivity.getString(R.string.note_max_nbr_txt),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, third.getConfig(false));
    }

    @Test
    public void drawsTheFrontNoteOrItsPlaceholder() throws Exception {
        // No provider has been registered yet, so this picture shows the widget with no notes app
        // to read from.
        Bitmap notAvailable = pictureOfNewWidget();
        withNotes();
        Bitmap createNote = pictureOfNewWidget();
        // Each withNotes call registers a fresh, empty provider, so Alpha and Beta are each the
        // only note and each has id 1; the two pictures differ only by their text.
        withNotes("Alpha\tthe first note");
        Bitmap alpha = pictureOfNewWidget();
        withNotes("Beta\tthe second note");
        Bitmap beta = pictureOfNewWidget();

        assertFalse(alpha.sameAs(beta));
        assertFalse(createNote.sameAs(notAvailable));
        assertTrue(textPixels(createNote) > 0);
        assertTrue(textPixels(notAvailable) > 0);
    }

    @Test
    public void readsEachRowAndFallsBackToOnePlaceholder() {
        // With no provider, the loader returns a single placeholder with id -1.
        NoteBody[] none = NoteStorage.loadNoteBodies(mActivity);
        assertEquals(1, none.length);
        assertEquals(-1, none[0].noteId);

        withNotes("Doodle\tdrawn\tfile:///sdcard/doodle.png\t\tindex_2\tmeta\t0",
                "Voice\tspoken\t\t/sdcard/voice.amr\tindex_1\t\t1");
        NoteBody[] notes = NoteStorage.loadNoteBodies(mActivity);
        assertEquals(2, notes.length);
        assertEquals(1, notes[0].noteId);
        assertEquals("Doodle", notes[0].title);
        assertEquals("drawn", notes[0].body);
        assertEquals("/sdcard/doodle.png", notes[0].doodlePath);
        assertFalse(notes[0].hasVoice);
        assertEquals(0, notes[0].deleted);
        assertEquals(null, notes[1].doodlePath);
        assertTrue(notes[1].hasVoice);
        assertEquals(1, notes[1].deleted);
    }

    @Test
    public void flingsFlipThroughTheNotesAndWrap() throws Exception {
        withNotes("A\ta", "B\tb", "C\tc");
        NoteFlip view = view(addWidget());
        // A downward drag from the first note wraps back to the last note, 3. Upward drags then
        // step forward: 3 to 1, then 1 to 2.
        fling(view, 100);
        assertEquals(NOTES_URI + 3, tap(view).getDataString());
        fling(view, -100);
        assertEquals(NOTES_URI + 1, tap(view).getDataString());
        fling(view, -100);
        assertEquals(NOTES_URI + 2, tap(view).getDataString());
    }

    @Test
    public void tapAndEnterOpenTheFocusedNote() throws Exception {
        withNotes("A\ta", "B\tb");
        NoteFlip view = view(addWidget());
        Intent tapped = tap(view);
        assertEquals(Intent.ACTION_VIEW, tapped.getAction());
        assertEquals(NOTES_URI + 1, tapped.getDataString());
        assertEquals("com.sonyericsson.notes.NoteEditorActivity",
                tapped.getComponent().getClassName());

        // A full press, down then up, opens the focused note as a tap does.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(NOTES_URI + 1, startedActivity().getDataString());

        // Before the notes have loaded, a key press opens nothing.
        SemcWidget loading = new SemcWidget();
        // The widget is created and started but never settled, so the note-loading task's result
        // has not been delivered when the key arrives.
        loading.attach(mActivity, 2);
        loading.onCreate(mActivity);
        loading.onStart();
        mWidgets.add(loading);
        view(loading).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(null, startedActivity());
    }

    @Test
    public void newNoteButtonStartsTheEditor() throws Exception {
        withNotes("A\ta");
        Intent intent = click(view(addWidget()), 87, 278);
        // This literal is the value of Intent.ACTION_INSERT.
        assertEquals("android.intent.action.INSERT", intent.getAction());
        assertEquals("com.sonyericsson.notes.NoteEditorActivity",
                intent.getComponent().getClassName());
    }

    @Test
    public void allNotesButtonStartsTheList() throws Exception {
        withNotes("A\ta");
        Intent intent = click(view(addWidget()), 233, 278);
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("com.sonyericsson.notes.NotesListActivity",
                intent.getComponent().getClassName());
    }

    @Test
    public void defocusKeepsTheFocusedNoteForTheNextView() throws Exception {
        withNotes("A\ta", "B\tb", "C\tc");
        SemcWidget widget = addWidget();
        fling(view(widget), -100);
        // The focused position is static. After defocus, the next widget to be added opens on note
        // 2 rather than note 1.
        widget.onDefocus();
        assertEquals(NOTES_URI + 2, tap(view(addWidget())).getDataString());
    }

    @Test
    public void restartShowsNewNotesAndDestroyFreesAPlace() throws Exception {
        withNotes();
        SemcWidget widget = addWidget();
        widget.onStop();
        // The note goes into the provider while the widget is stopped. It only shows after onStart
        // reloads the notes and settle delivers them, so the tap opens it instead of creating a
        // note.
        WidgetExample.insertNotes(mActivity, Arrays.asList("Later\tadded while stopped"));
        widget.onStart();
        WidgetExample.settle();
        assertEquals(NOTES_URI + 1, tap(view(widget)).getDataString());

        addWidget();
        SemcWidget third = new SemcWidget();
        third.attach(mActivity, 3);
        assertEquals(-1, third.configure(mActivity));
        // Destroying one of the two live widgets frees a place, and the same third widget is then
        // accepted.
        widget.onDestroy();
        mWidgets.remove(widget);
        assertEquals(1, third.configure(mActivity));
    }

    @Test
    public void adapterLeavesOutDeletedNotesAndWrapsAround() {
        // Note 2 is deleted, so it is left out: the size is 3, and index 2 holds note 4. Offsets
        // wrap around, so from 0, -1 gives 2 and -2 gives 1. From 2, +1 gives 0 and +2 gives 1.
        NoteFlip.NoteFlipAdapter adapter = new NoteFlip.NoteFlipAdapter(new NoteBody[] {
            note(1, 0), note(2, 1), note(3, 0), note(4, 0)
        });
        assertEquals(3, adapter.getSize());
        assertEquals(4, adapter.getNoteBody(2).noteId);
        assertEquals(2, adapter.getFocusedPos(-1));
        assertEquals(1, adapter.getFocusedPos(-2));
        adapter.setFocusedPos(2);
        assertEquals(0, adapter.getFocusedPos(+1));
        assertEquals(1, adapter.getFocusedPos(+2));
        adapter.moveFocusedPos(true);
        assertEquals(0, adapter.getFocusedPos());
        adapter.moveFocusedPos(false);
        assertEquals(2, adapter.getFocusedPos());

        adapter.setNoteBodies(new NoteBody[] {note(5, 1), note(6, 0)});
        assertEquals(1, adapter.getSize());
        assertEquals(6, adapter.getNoteBody(0).noteId);
        // With only one note left, setting position 3 reads back as 0.
        adapter.setFocusedPos(3);
        assertEquals(0, adapter.getFocusedPos());
    }

    @Test
    public void oneNoteDoesNotFlipAndNoNoteTapCreatesOne() throws Exception {
        withNotes("A\ta");
        NoteFlip view = view(addWidget());
        // With a single note, a fling leaves note 1 in front.
        fling(view, -100);
        assertEquals(NOTES_URI + 1, tap(view).getDataString());

        withNotes();
        // With no notes, the tap inserts a new note instead of opening one.
        assertEquals("android.intent.action.INSERT", tap(view(addWidget())).getAction());
    }

    @Test
    public void slowReleaseSettlesByPositionAndReverseFlingSettlesBack() throws Exception {
        withNotes("A\ta", "B\tb", "C\tc");
        NoteFlip view = view(addWidget());
        // The held pause leaves almost no speed at release, so how far the note was dragged
        // decides the result: 200 pixels up stays on note 1, while 300 moves on to note 2.
        slowDrag(view, -200);
        assertEquals(NOTES_URI + 1, tap(view).getDataString());
        slowDrag(view, -300);
        assertEquals(NOTES_URI + 2, tap(view).getDataString());

        touch(view, MotionEvent.ACTION_DOWN, 160, 150);
        touch(view, MotionEvent.ACTION_MOVE, 160, 50);
        mTime += 1000;
        // After a quick move up, the finger comes back down in steps of 30 pixels every 20 ms, a
        // fling against the drag, and the flip settles back on note 2.
        for (int y = 50; y <= 140; y += 30) {
            touch(view, MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(view, MotionEvent.ACTION_UP, 160, 140);
        animate(view);
        assertEquals(NOTES_URI + 2, tap(view).getDataString());
    }

    @Test
    public void defocusEndsARunningFlipWithTheFrontNoteFocused() throws Exception {
        withNotes("A\ta", "B\tb", "C\tc", "D\td");
        // Up from A ends on B; the next widget starts on B, and down from it ends on A.
        for (float dy : new float[] {-100, 100}) {
            SemcWidget widget = addWidget();
            NoteFlip view = view(widget);
            touch(view, MotionEvent.ACTION_DOWN, 160, 150);
            touch(view, MotionEvent.ACTION_MOVE, 160, 150 + dy);
            touch(view, MotionEvent.ACTION_UP, 160, 150 + dy);
            Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
            // Three frames start the flip but do not finish it; the defocus has to end it.
            for (int i = 0; i < 3; i++) {
                view.draw(canvas);
            }
            assertTrue(view.isAnimating());
            widget.onDefocus();
            // The defocused view must look exactly like a fresh widget, which opens on the stored
            // focused note.
            assertTrue(WidgetExample.picture(view).sameAs(pictureOfNewWidget()));
            widget.onFocus();
            assertEquals(NOTES_URI + (dy < 0 ? 2 : 1), tap(view).getDataString());
            widget.onDestroy();
            mWidgets.remove(widget);
        }
    }

    @Test
    public void idsOfRJavaNameTheResourcesOfTheSameNames() throws Exception {
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // Each field's id must resolve to a resource of the class's type and the field's name;
            // 27 fields are expected in all.
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), mActivity.getResources().getResourceTypeName(id));
                assertEquals(field.getName(), mActivity.getResources().getResourceEntryName(id));
                count++;
            }
        }
        assertEquals(27, count);
    }

    private static NoteBody note(int id, int deleted) {
        return new NoteBody(id, "t", "b", null, false, "index_1", "", deleted);
    }

    private void withNotes(String... lines) {
        // Each call replaces the previous provider with a new one whose database starts empty,
        // dropping earlier notes.
        Robolectric.setupContentProvider(NoteProvider.class, NoteProvider.AUTHORITY);
        WidgetExample.insertNotes(mActivity, Arrays.asList(lines));
    }

    /** Adds a focused widget as the home screen does. */
    SemcWidget addWidget() throws InterruptedException {
        SemcWidget widget = new SemcWidget();
        // The id is one more than the number of live widgets tracked here.
        widget.attach(mActivity, mWidgets.size() + 1);
        assertEquals(1, widget.configure(mActivity));
        // show loads the notes before onFocus is called and before any touch is sent.
        WidgetExample.show(mActivity, widget);
        widget.onFocus();
        mWidgets.add(widget);
        return widget;
    }

    private Bitmap pictureOfNewWidget() throws InterruptedException {
        SemcWidget widget = addWidget();
        Bitmap picture = WidgetExample.picture(view(widget));
        widget.onDestroy();
        mWidgets.remove(widget);
        return picture;
    }

    /** Counts the pixels drawn in the note text's colour. */
    private int textPixels(Bitmap picture) {
        int color = mActivity.getColor(R.color.textColor);
        int count = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                // Only exact matches are counted; antialiased edges in blended colours are not.
                count += picture.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    static NoteFlip view(SemcWidget widget) {
        return (NoteFlip) widget.getContentView();
    }

    /** Sends a touch 20 ms after the last one, or a second after it for a new gesture. */
    void touch(View view, int action, float x, float y) {
        // The second's gap keeps one gesture's speed from mixing with the last gesture's. Within a
        // gesture, fling(-100) moves 25 pixels every 20 ms, which is 1250 pixels a second.
        mTime += action == MotionEvent.ACTION_DOWN ? 1000 : 20;
        view.dispatchTouchEvent(MotionEvent.obtain(0, mTime, action, x, y, 0));
    }

    /** Drags from the middle of the stack by dy in a quick move, then runs the flip to its end. */
    void fling(NoteFlip view, float dy) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, 160, 150);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 160, 150 + dy * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, 160, 150 + dy);
        animate(view);
    }

    /** Drags by dy, holds still and lifts: a fling too slow to count. */
    void slowDrag(NoteFlip view, float dy) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, 160, 150);
        touch(view, MotionEvent.ACTION_MOVE, 160, 150 + dy);
        mTime += 1000;
        // A second move to the same point a second later brings the speed at release near zero.
        touch(view, MotionEvent.ACTION_MOVE, 160, 150 + dy);
        touch(view, MotionEvent.ACTION_UP, 160, 150 + dy);
        animate(view);
    }

    /**
     * Draws frames until the flip ends, one more to start its follow-up and another before that
     * ends, and lets it finish.
     */
    static void animate(NoteFlip view) throws InterruptedException {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        // do-while draws at least one frame even if no flip has started.
        do {
            view.draw(canvas);
        } while (view.isAnimating());
        view.draw(canvas);
        view.draw(canvas);
        WidgetExample.settle();
    }

    Intent tap(View view) {
        return click(view, 160, 150);
    }

    Intent click(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        return startedActivity();
    }

    Intent startedActivity() {
        // Idling the main looper runs posted clicks first. getNextStartedActivity gives null when
        // nothing was started, and the loading case relies on that.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }
}
