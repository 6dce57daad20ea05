/*
 * Shows a stack of note images that the user flips through by dragging, with buttons to create a
 * note and to open the note list. start() allocates five bitmaps and loads the note bodies in a
 * background task, while the first layout builds the component tree. Whichever of the two finishes
 * second runs setupNotes, which draws the notes off the UI thread and then sets mIsSetUp. Touches
 * pass through mFlipControl to a gesture detector whose handler drives mMode and mAnimPos, and
 * each onDraw maps mAnimPos onto the note transforms and steps the animation. When a flip ends in
 * the dragged direction, a background task moves the adapter's focus and redraws the note two
 * places away, while the five bitmaps rotate among three visible slots and two spares.
 */
package com.sonyericsson.advancedwidget.notewidget;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ra3al.advancedwidget.TouchInterceptor;
import com.sonyericsson.advancedwidget.framework.AdvWidget;
import com.sonyericsson.advancedwidget.notewidget.Utils.NoteStorage;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.SoMCImageButton;
import com.sonyericsson.uicomponents.utils.GestureDetector;

import java.util.ArrayList;

/**
 * Work stays on the UI thread except for loading and two tasks that draw into the note bitmaps.
 * mIsSetUp and mFlipToBeCompleted gate touches so that no gesture starts while one of those
 * drawing tasks can still change the adapter or the bitmaps.
 */
public class NoteFlip extends View {

    private static final String TAG =
        NoteFlip.class.getSimpleName();

    /**
     * Becomes true in setupNotes' onPostExecute once the note bitmaps are drawn. Until then onDraw
     * only shows mScreenShotBmp, and touches and key clicks are ignored; stop() clears it.
     */
    protected boolean mIsSetUp;
    /**
     * Set when the load task delivers the note bodies. It is read together with mLayoutCreated
     * under mSyncSetUp to decide which side starts setupNotes.
     */
    protected boolean mIsLoadingFinished;

    /**
     * Sum of the drag's dy since onPress; its size relative to the flip component height gives
     * mAnimPos.
     */
    private float mMovement;

    private SoMCImageButton mNewNoteButton;

    /**
     * Invisible touch area over the notes that forwards events to mGestureDetector; it leaves out
     * the button strip.
     */
    private Component mFlipControl;

    private Component mButtonComponent;

    private Image3d mFrontNote;

    private Image3d mMiddleNote;

    private Image3d mBackNote;

    /**
     * Either mFrontNote or mBackNote: the image that carries the flipping note's lift, tilt and
     * scale in setupThisDraw.
     */
    private Image3d mAnimatedNote;

    private Image3d mNoteShadow;

    private NinePatchImage mHighlightFrame;

    /**
     * Focused note position saved by defocus and restored when an adapter is created or refilled.
     * Being static, it is shared by every NoteFlip in the process.
     */
    private static int sFocusedNotePos = 0;

    /**
     * Five same-sized backing bitmaps created in start(): three shown by the front, middle and
     * back images, and two spares held in mNextNextBitmap and mPrevPrevBitmap. moveBitmaps only
     * moves references among these, so no bitmap is allocated during a flip.
     */
    private Bitmap mBitmap1;

    private Bitmap mBitmap2;

    private Bitmap mBitmap3;

    private Bitmap mBitmap4;

    private Bitmap mBitmap5;

    /**
     * Direction fixed by the first drag of a gesture; a flip counts as done only if its animation
     * ends in this same direction.
     */
    private static final int DIRECTION_INIT = -1;

    private static final int DIRECTION_UP = 1;

    private static final int DIRECTION_DOWN = 2;

    /**
     * Absolute fling speed, never below 450, that sets the per-frame step of mAnimPos.
     */
    private float mYvelocity;

    private int mDirection = DIRECTION_INIT;

    /**
     * Spare bitmap that holds, or is redrawn to hold, the note two places after the focused one.
     */
    private Bitmap mNextNextBitmap;

    /**
     * Spare bitmap for the note two places before the focused one.
     */
    private Bitmap mPrevPrevBitmap;

    /**
     * Set when a flip animation ends in mDirection and cleared when the follow-up task from
     * setupForNewFlip finishes. While it is set, touches and new presses are refused, so the
     * adapter and bitmaps are not changed mid-task.
     */
    private boolean mFlipToBeCompleted;

    private Context mContext;

    private NoteFlipAdapter mAdapter;

    private GestureDetector mGestureDetector;

    private Component mFlipComponent;

    /**
     * Static picture drawn by onDraw while mIsSetUp is false: the empty layout from the first
     * layout, or the last frame saved by defocus.
     */
    private Bitmap mScreenShotBmp;

    private AsyncTask<Void, Void, NoteBody[]> mLoadTask;

    private AsyncTask<Void, Void, Boolean> mSetUpNewFlipTask;

    /**
     * Set once by layoutNotes and never cleared, so the component tree is built only on the first
     * layout.
     */
    private boolean mLayoutCreated;

    /**
     * True while the flipping note is carried by the front image (mAnimPos up to 1), false while
     * the back image carries it.
     */
    private boolean mAnimatingInFront;

    private NinePatchImage mBackplate;

    private boolean mIsFocused;

    private SoMCImageButton mOverViewButton;

    /**
     * Lock for the mLayoutCreated and mIsLoadingFinished handshake.
     */
    private final Object mSyncSetUp = new Object();

    /**
     * True from onPress until a fling, release or long press. It lets mFlipControl keep receiving
     * events after the finger leaves its bounds.
     */
    public boolean mIsTouchActive;

    private AsyncTask<Void, Void, Boolean> mSetUpNotesTask;

    /**
     * The follow-finger modes track the drag. The animate modes step mAnimPos each frame toward
     * 1.33 (up) or toward 0 (down). MODE_NO_ACTION is the resting state.
     */
    public final static int MODE_FOLLOW_FINGER_UP = 1;

    public final static int MODE_FOLLOW_FINGER_DOWN = 2;

    public final static int MODE_NO_ACTION = 3;

    public final static int MODE_ANIMATE_FLIP_UP = 4;

    public final static int MODE_ANIMATE_FLIP_DOWN = 5;

    private final static boolean DEBUG_PRINT = false;

    /**
     * Amount of mAnimPos gained per frame per unit of fling speed. At the minimum speed of 450 the
     * step is 0.0225, so a full flip from 0 to 1.33 takes about 60 frames.
     */
    private float mAnimSpeedFactor = 0.00005F;

    /**
     * Flip progress from 0 (note resting in front) to 1.33 (note resting at the back). At 1 the
     * note passes from the front layer to the back layer.
     */
    private float mAnimPos;

    private int mMode = MODE_NO_ACTION;

    /**
     * A widget view that shows the focused note in front of a stack of notes.
     * The notes can be flipped up or down by user interaction.
     * 
     * @param context Is the context on where this view is created from.
     * @param widget the advanced widget hosting this view
     * @param widgetId the id of the widget
     */
    public NoteFlip(Context context, AdvWidget widget, String widgetId) {
        super(context);

        mContext = context;

        // The detector reports presses, drags, flings, clicks and long presses to GestureHandler;
        // touches reach it only through mFlipControl.
        mGestureDetector =
            new GestureDetector(ViewConfiguration.get(mContext)
                    .getScaledTouchSlop(), 500, new GestureHandler());
        setFocusable(true);

        // Toggles the focus highlight built in layoutNotes and redraws so the change shows.
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mHighlightFrame.setVisible(true);
                    postInvalidate();
                } else {
                    mHighlightFrame.setVisible(false);
                    postInvalidate();
                }
            }
        });

        setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ENTER and DPAD_CENTER are consumed. The click fires on key up, so one press
                // opens the note once, and like a touch only once the notes are set up.
                boolean ret = keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;

                if (ret && event.getAction() == KeyEvent.ACTION_UP && mIsSetUp) {
                    onNoteClick(0, 0);
                }

                return ret;
            }
        });
    }

    /**
     * Lays out the notes the first time.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first layout builds the tree, so all sizes come from that layout's getWidth and
        // getHeight.
        if (!mLayoutCreated) {
            layoutNotes();
        }
    }

    /**
     * Builds the tree from the current view size and orientation: the backplate with its focus
     * frame and button strip, the three note images and the shadow, and the flip touch area. It
     * then renders an empty front note into a screenshot shown until setup, and completes its half
     * of the handshake with loadNotes.
     */
    protected void layoutNotes() {
        Resources res = mContext.getResources();
        
        boolean isPortrait = false;

        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }

        // Root of the drawn tree, placed at the view's centre; the positions given to children
        // below are offsets from a centre.
        mFlipComponent = new Component();

        mFlipComponent.setSize(getWidth(), getHeight());

        mFlipComponent.setPosition(0.5F * getWidth(), 0.5F * getHeight());

        mFlipComponent.setMargin(0.06F * getWidth()); 

        mBackplate =
            new NinePatchImage(BitmapFactory.decodeResource(mContext
                    .getResources(), R.drawable.plate));

        // The plate is 91% of the view width and 70% of its height; the highlight frame is sized
        // to match and hidden until focus.
        mBackplate.setSize(getWidth() * 0.91f, getHeight() * 0.7f);

        mHighlightFrame = new NinePatchImage(res, R.drawable.focus_highlight);
        mHighlightFrame.setContentSize(mBackplate.getWidth(), mBackplate.getHeight());

        mBackplate.addChild(mHighlightFrame);
        mHighlightFrame.setVisible(false);

        mFlipComponent.addChild(mBackplate);
        mBackplate.setPivotPoint(0.5f, 0.5f);

        // The images may already exist from start(), which gives them their bitmaps; they are
        // reused, not replaced.
        if (mFrontNote == null) {
            mFrontNote = new Image3d();
            mFrontNote.setFiltering(true);
        }

        if (mMiddleNote == null) {
            mMiddleNote = new Image3d();
            mMiddleNote.setFiltering(true);
        }

        if (mBackNote == null) {
            mBackNote = new Image3d();
            mBackNote.setFiltering(true);
        }

        Bitmap noteBackGroundBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_note_bg);
        Bitmap shadow = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.note_shadow);

        // The shadow is scaled to 95% of the note background in each dimension and stays hidden
        // until a flip lifts the front note.
        if (mNoteShadow == null) {
            mNoteShadow = new Image3d(Bitmap.createScaledBitmap(shadow,
                    (int) (noteBackGroundBitmap.getWidth() * 0.95),
                    (int) (noteBackGroundBitmap.getHeight() * 0.95), true));
            mNoteShadow.setVisible(false);
        }

        // Added in the order back note, middle note, shadow, front note, so the shadow sits just
        // under the front note in the child list.
        mFlipComponent.addChild(mBackNote);
        mFlipComponent.addChild(mMiddleNote);
        mFlipComponent.addChild(mNoteShadow);
        mFlipComponent.addChild(mFrontNote);

        if (isPortrait) {
            mFrontNote.setPivotPoint(0.5F, 0.62F);
            mMiddleNote.setPivotPoint(0.5F, 0.62F);
            mBackNote.setPivotPoint(0.5F, 0.62F);
            mNoteShadow.setPivotPoint(0.5F, 0.62F);
            mBackplate.setPosition(0, getHeight() * 0.12f);
        } else {
            mFrontNote.setPivotPoint(0.7F, 0.49F);
            mMiddleNote.setPivotPoint(0.7F, 0.49F);
            mBackNote.setPivotPoint(0.7F, 0.49F);
            mNoteShadow.setPivotPoint(0.7F, 0.49F);
            mBackplate.setPosition(0, getHeight() * 0.1F);
        }

        // Resting tilts of +5 and -5 degrees about z fan the middle and back notes out behind the
        // front one; setUpNotePositions restores the same values after each flip.
        mMiddleNote.setRotation(0, 0, 5);
        mBackNote.setRotation(0, 0, -5);

        mButtonComponent = new Component();
        mButtonComponent.setPivotPoint(0.5f, 0.5f);
        
        mBackplate.addChild(mButtonComponent);
        
        int buttonsSize = (int) mContext.getResources().getDimension(R.dimen.buttonSize);

        mNewNoteButton = new SoMCImageButton(BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_note_compose_icn), BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.ic_note_compose_pressed), ViewConfiguration.get(
                mContext).getScaledTouchSlop()) {
            @Override
            public void onClick(float x, float y) {
                // Opens the notes app's editor with the insert action to create a new note.
                final Intent intent = new Intent("android.intent.action.INSERT");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClassName("com.sonyericsson.notes",
                        "com.sonyericsson.notes.NoteEditorActivity");

                // The activity starts from a posted runnable, so it runs after the current touch
                // dispatch. A RuntimeException, such as ActivityNotFoundException when the notes
                // app is absent, is swallowed instead of crashing the widget.
                NoteFlip.this.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NoteFlip.this.mContext.startActivity(intent);
                        } catch (RuntimeException ex) {
                        }
                    }
                });
            }
        };

        mButtonComponent.addChild(mNewNoteButton);

        mOverViewButton = new SoMCImageButton(BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.ic_note_app_icn), BitmapFactory.decodeResource(
                mContext.getResources(), R.drawable.ic_note_app_pressed), ViewConfiguration.get(
                mContext).getScaledTouchSlop()) {
            @Override
            public void onClick(float x, float y) {
                // Opens the notes app's list screen, posted and guarded the same way as the
                // new-note button.
                final Intent intent = new Intent("android.intent.action.MAIN");
                intent.setClassName("com.sonyericsson.notes",
                        "com.sonyericsson.notes.NotesListActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                NoteFlip.this.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NoteFlip.this.mContext.startActivity(intent);
                        } catch (RuntimeException ex) {
                        }
                    }
                });
            }
        };

        mButtonComponent.addChild(mOverViewButton);

        // Touch area over the notes only; the button strip is kept out so that taps there reach
        // the buttons in onTouchEvent.
        mFlipControl = new Component() {
            // Hit test on the control's screen rectangle, grown by its padding on each side.
            public boolean containsTouch(float x, float y) {
                float left = mScreenX - mPadding.left;
                float top = mScreenY - mPadding.top;
                float right = mScreenX + getWidth() + mPadding.right;
                float bottom = mScreenY + getHeight() + mPadding.bottom;
                return x >= left 
                && y >= top
                && x <= right 
                && y <= bottom;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Once a gesture has started, events are forwarded even outside the rectangle, so
                // a drag that leaves the area still drives the flip.
                return (mIsTouchActive || containsTouch(x, y)) ? mGestureDetector
                        .onTouchEvent(event) : false;
            }
        };
        
        mFlipComponent.addChild(mFlipControl);

        // Portrait: a horizontal strip along the bottom of the plate, 20% of the tree height, with
        // the two buttons side by side.
        if (isPortrait) {
            mButtonComponent.setSize(mBackplate.getWidth(), mFlipComponent.getHeight() * 0.2f);
            // This offset puts the strip's bottom edge on the plate's bottom edge.
            mButtonComponent.setPosition(0.0f,
                    mBackplate.getHeight() / 2.0f - mButtonComponent.getHeight() / 2.0f);

            // Touch padding makes each button's touch area fill half the strip. For a 400 px strip
            // and 64 px buttons, (200 - 64) / 2 = 68 px goes on each side, and 68 + 64 + 68 = 200
            // px.
            float buttonLRpadding = (mButtonComponent.getWidth() / 2.0f - buttonsSize) / 2.0f;
            float buttonUDpadding = (mButtonComponent.getHeight() - buttonsSize) / 2.0f;

            mNewNoteButton.setTouchPadding(buttonLRpadding, buttonUDpadding,
                    buttonLRpadding, buttonUDpadding);
            mNewNoteButton.setPivotPoint(0.5f, 0.5f);
            // The buttons sit a quarter of the strip width left and right of centre, which is the
            // middle of each half.
            mNewNoteButton.setPosition(-mButtonComponent.getWidth() * 0.25f, 0.0f);

            mOverViewButton.setTouchPadding(buttonLRpadding, buttonUDpadding,
                    buttonLRpadding, buttonUDpadding);
            mOverViewButton.setPivotPoint(0.5f, 0.5f);
            mOverViewButton.setPosition(mButtonComponent.getWidth() * 0.25f, 0.0f);

            NinePatchImage buttonDivider =
                    new NinePatchImage(mContext.getResources(), R.drawable.ic_vert_div);

            buttonDivider.setSize(3, mButtonComponent.getHeight() * 0.7f);

            mButtonComponent.addChild(buttonDivider);
            buttonDivider.setPivotPoint(0.5f, 0.5f);
            buttonDivider.setPosition(0.0f, 0.0f);

            // The flip area takes the full width and the height left over above the strip.
            mFlipControl.setSize(getWidth(), mFlipComponent.getHeight() - mButtonComponent.getHeight());
            mFlipControl.layout(mButtonComponent, 0.5f, 0.0f, 0.5f, 1.0f);
            
        } else {
            // Landscape: a vertical strip along the plate's right edge, 25% of the tree width,
            // with the buttons stacked.
            mButtonComponent.setSize(mFlipComponent.getWidth() * 0.25f, mBackplate.getHeight());
            mButtonComponent.setPosition(mBackplate.getWidth() / 2.0f
                    - mButtonComponent.getWidth() / 2.0f, 0.0f);

            // Each button's touch area fills half of the strip height, mirroring the portrait
            // case.
            float buttonUDpadding = (mButtonComponent.getHeight() / 2.0f - buttonsSize) / 2.0f;
            float buttonLRpadding = (mButtonComponent.getWidth() - buttonsSize) / 2.0f;

            mNewNoteButton.setTouchPadding(buttonLRpadding, buttonUDpadding,
                    buttonLRpadding, buttonUDpadding);
            mNewNoteButton.setPivotPoint(0.5f, 0.5f);
            mNewNoteButton.setPosition(0.0f, -mButtonComponent.getHeight() * 0.25f);

            mOverViewButton.setTouchPadding(buttonLRpadding, buttonUDpadding,
                    buttonLRpadding, buttonUDpadding);
            mOverViewButton.setPivotPoint(0.5f, 0.5f);
            mOverViewButton.setPosition(0.0f, mButtonComponent.getHeight() * 0.25f);

            NinePatchImage buttonDivider =
                    new NinePatchImage(mContext.getResources(), R.drawable.ic_horiz_div);

            buttonDivider.setSize(3, buttonsSize);

            mButtonComponent.addChild(buttonDivider);
            buttonDivider.setSize(mButtonComponent.getWidth() * 0.8f, 3);
            buttonDivider.setPivotPoint(0.5f, 0.5f);
            buttonDivider.setPosition(0.0f, 0.0f);
            // The flip area takes the full height and the width left over beside the strip.
            mFlipControl.setSize(mFlipComponent.getWidth() - mButtonComponent.getWidth(),
                    mFlipComponent.getHeight());
            mFlipControl.layout(mButtonComponent, 0.0f, 0.36f, 1.0f, 0.5f);
        }

        // Only on the first layout: draws an empty note into mBitmap1 and renders the whole tree
        // into mScreenShotBmp, which onDraw shows until the notes are set up.
        if (mScreenShotBmp == null) {
            Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

            if (mBitmap1 == null) {
                mBitmap1 =
                        Bitmap.createBitmap(noteBackGroundBitmap.getWidth(),
                                (int) (noteBackGroundBitmap.getHeight() * 1.05F), bitmapConfig);
            }

            int xpos = (int) (mBitmap1.getWidth() * 0.5F);
            int ypos = (int) (mBitmap1.getWidth() * 0.52F);

            Canvas canvas = new Canvas(mBitmap1);
            Note.drawEmptyNoteBitmap(mContext, canvas, xpos, ypos);
            mFrontNote.setBitmap(mBitmap1);

            mScreenShotBmp =
                    Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mScreenShotBmp);

            mFlipComponent.draw(c);
        }
        
        // Handshake with the onPostExecute of loadNotes. Each side sets its own flag and checks
        // the other's under the lock, so whichever of layout and loading finishes second starts
        // setupNotes.
        synchronized(mSyncSetUp) {
            mLayoutCreated = true;
            
            if (mIsLoadingFinished) {
                setupNotes();
            }
        }
    }
    
    /**
     * Allocates the note bitmaps and starts loading the notes.
     */
    public void start() {
        // All five bitmaps share one size: the note background's width and 105% of its height.
        // Bitmaps already present are kept; stop() drops them, so a restart allocates new ones.
        Bitmap noteBackGroundBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_note_bg);
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        
        if (mBitmap1 == null) {
            mBitmap1 = Bitmap.createBitmap(noteBackGroundBitmap.getWidth(),
                    (int) (noteBackGroundBitmap.getHeight() * 1.05F), bitmapConfig);
        }
        
        if (mBitmap2 == null) {
            mBitmap2 = Bitmap.createBitmap(noteBackGroundBitmap.getWidth(),
                    (int) (noteBackGroundBitmap.getHeight() * 1.05F), bitmapConfig);
        }
        
        if (mBitmap3 == null) {
            mBitmap3 = Bitmap.createBitmap(noteBackGroundBitmap.getWidth(),
                    (int) (noteBackGroundBitmap.getHeight() * 1.05F), bitmapConfig);
        }

        if (mBitmap4 == null) {
            mBitmap4 = Bitmap.createBitmap(noteBackGroundBitmap.getWidth(),
                    (int) (noteBackGroundBitmap.getHeight() * 1.05F), bitmapConfig);
        }

        if (mBitmap5 == null) {
            mBitmap5 = Bitmap.createBitmap(noteBackGroundBitmap.getWidth(),
                    (int) (noteBackGroundBitmap.getHeight() * 1.05F), bitmapConfig);
        }
        
        // The front, middle and back images get mBitmap1, mBitmap2 and mBitmap3, and the two
        // spares take mBitmap4 and mBitmap5.
        if (mFrontNote == null) {
            mFrontNote = new Image3d(mBitmap1);
            mFrontNote.setFiltering(true);
        } else {
            mFrontNote.setBitmap(mBitmap1);
        }
        
        if (mMiddleNote == null) {
            mMiddleNote = new Image3d(mBitmap2);
            mMiddleNote.setFiltering(true);
        } else {
            mMiddleNote.setBitmap(mBitmap2);
        }
        
        if (mBackNote == null) {
            mBackNote = new Image3d(mBitmap3);
            mBackNote.setFiltering(true);
        } else {
            mBackNote.setBitmap(mBitmap3);
        }
        
        mNextNextBitmap = mBitmap4;
        mPrevPrevBitmap = mBitmap5;
        
        Bitmap shadow = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.note_shadow), (int) (noteBackGroundBitmap.getWidth() * 0.95),
                (int) (noteBackGroundBitmap.getHeight() * 0.95), true);

        // A shadow bitmap is set only if none is attached; stop() clears it, so a restart gets a
        // new one.
        if (mNoteShadow == null) {
            mNoteShadow = new Image3d(shadow);
        } else {
            if (mNoteShadow.getBitmap() == null) {
                mNoteShadow.setBitmap(shadow);
            }
        }
        // Loading runs in the background; setupNotes follows once layout is also done.
        loadNotes();
    }

    /**
     * Called when this view is focused.
     */
    public void focus() {
        // Drops any gesture state left from before focus, so the first touch starts clean; if the
        // notes are already set up, they return to their resting pose.
        mGestureDetector.reset();
        mIsFocused = true;
        if (mIsSetUp) {
            setUpNotePositions();
            invalidate();
        }
    }

    /**
     * Draws the note bitmaps in the background and marks the view as set up.
     */
    private void setupNotes() {
        // Runs off the UI thread and draws into the three visible bitmaps and both spares. Each
        // draw first checks isCancelled, so stop() can cut the work short between notes.
        mSetUpNotesTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... values) {
                setUpNotePositions();

                if (mAdapter != null) {
                    // With two or more notes all five slots are filled. The focused note goes on
                    // the front image, the one before it on the back image, the one after it on
                    // the middle image, and the notes two before and two after on the spares. With
                    // exactly two notes the wrap-around makes several slots show the same notes.
                    if (mAdapter.getSize() > 1) {
                        if (!isCancelled()) {
                            getFront();
                        }
                        if (!isCancelled()) {
                            getPrev();
                        }
                        if (!isCancelled()) {
                            getNext();
                        }
                        if (!isCancelled()) {
                            getNextNext();
                        }
                        if (!isCancelled()) {
                            getPrevPrev();
                        }
                    } else {
                        // With zero or one note only the front is drawn: setNoteBitmap shows the
                        // single note, or the create-note prompt when the list is empty.
                        setNoteBitmap(0, mFrontNote.getBitmap());
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread after the drawing, and only if the task was not cancelled;
                // it enables drawing and touches.
                mMode = MODE_NO_ACTION;
                mIsSetUp = true;
                invalidate();
            }
        };
        mSetUpNotesTask.execute();
    }

    private void loadNotes() {
        mLoadTask = new AsyncTask<Void, Void, NoteBody[]>() {
            @Override
            protected NoteBody[] doInBackground(Void... values) {
                // Returns null if cancelled before starting; otherwise NoteStorage reads the
                // bodies.
                return isCancelled() ? null : NoteStorage.loadNoteBodies(mContext);
            }

            @Override
            protected void onPostExecute(NoteBody[] result) {
                // The first load creates the adapter and restores the saved focus. Later loads
                // refill it in place, where setNoteBodies also restores the saved focus, and a
                // null result empties it.
                if (mAdapter == null) {
                    mAdapter = new NoteFlipAdapter(result);
                    mAdapter.setFocusedPos(sFocusedNotePos);
                } else {
                    if (result != null) {
                        mAdapter.setNoteBodies(result);
                    } else {
                        mAdapter.clear();
                    }
                }
                // Loading's half of the handshake started in layoutNotes.
                synchronized(mSyncSetUp) {
                    mIsLoadingFinished = true;
                    if (mLayoutCreated) {
                        setupNotes();
                    }
                }
            }
        };
        mLoadTask.execute();
    }

    /**
     * Resets the flip state when this view loses focus and saves a screenshot
     * of the view and the focused note position.
     */
    public void defocus() {
        mIsFocused = false;
        
        // Any press in progress on the buttons is dropped, so neither button is drawn pressed in
        // the screenshot below.
        mNewNoteButton.setPressed(0, 0, false);
        mOverViewButton.setPressed(0, 0, false);
        
        if (mIsSetUp) {
            // A flip caught mid-animation is resolved here at once, without waiting for the
            // frames: the bitmaps are rotated as its last frame would leave them, and a flip that
            // ends in its planned direction moves the adapter focus to match and draws the note
            // two positions on, so the focus stays in step with what is drawn.
            if (isAnimating()) {
                // An upward animation still in the front layer, or a downward one still in the
                // back layer, has not yet crossed mAnimPos 1. The layer swap it would have reached
                // at its end is done here.
                if (isAnimatingUp() == mAnimatingInFront) {
                    moveBitmaps(!isAnimatingUp());
                }
                if (isAnimatingUp() && mDirection == DIRECTION_UP) {
                    mAdapter.moveFocusedPos(true);
                    getNextNext();
                } else if (!isAnimatingUp() && mDirection == DIRECTION_DOWN) {
                    mAdapter.moveFocusedPos(false);
                    getPrevPrev();
                }
            }
            // setUpNotePositions then puts every image in its resting pose.
            mMode = MODE_NO_ACTION;
            setUpNotePositions();
        }

        if (mScreenShotBmp != null) {
            mScreenShotBmp.recycle();
            mScreenShotBmp = null;
        }

        // static image drawn while the view is not set up
        mScreenShotBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing through draw() while mIsSetUp is still true captures the current resting stack.
        Canvas c1 = new Canvas(mScreenShotBmp);
        draw(c1);

        // Saved for the next adapter; an empty or missing adapter saves 0.
        if (mAdapter != null && mAdapter.getSize() > 0) {
            sFocusedNotePos = mAdapter.getFocusedPos();
        } else {
            sFocusedNotePos = 0;
        }
    }

    /**
     * Free resources of the view.
     */
    public void stop() {
        // Cancelling stops each task's remaining draws at its next isCancelled check and keeps its
        // onPostExecute from running, so mIsSetUp and mFlipToBeCompleted are not set afterwards.
        if (mSetUpNotesTask != null) {
            mSetUpNotesTask.cancel(true);
        }

        if (mSetUpNewFlipTask != null) {
            mSetUpNewFlipTask.cancel(true);
        }

        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        // With mIsSetUp false, onDraw falls back to mScreenShotBmp and all touches go to the base
        // View.
        mIsSetUp = false;
        mIsLoadingFinished = false;
        // A cancelled follow-up never clears the flag; start() reloads the notes and their focus.
        mFlipToBeCompleted = false;
        // Bitmap references are dropped here and recreated by start().
        mFrontNote.setBitmap(null);
        mMiddleNote.setBitmap(null);
        mBackNote.setBitmap(null);

        mNextNextBitmap = null;
        mPrevPrevBitmap = null;

        mBitmap1 = null;
        mBitmap2 = null;
        mBitmap3 = null;
        mBitmap4 = null;
        mBitmap5 = null;

        if (mNoteShadow != null) {
            mNoteShadow.setBitmap(null);
        }

        // The focus position survives in sFocusedNotePos, so clearing the adapter loses only the
        // list.
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    /**
     * Rotates the five bitmaps around a ring of slots. With true, each moves one slot toward the
     * front (prevPrev to back, back to front, front to middle, middle to nextNext, nextNext to
     * prevPrev) and the front image becomes the flipping one. False is the exact inverse and hands
     * the flip to the back image. Only references move; the image objects keep their own
     * transforms.
     */
    private void moveBitmaps(boolean up) {
        if (up) {
            Bitmap tempBitmap = mNextNextBitmap;
            mNextNextBitmap = mMiddleNote.getBitmap();
            mMiddleNote.setBitmap(mFrontNote.getBitmap());
            mFrontNote.setBitmap(mBackNote.getBitmap());
            mBackNote.setBitmap(mPrevPrevBitmap);
            mPrevPrevBitmap = tempBitmap;

            // The back image was the flipping one until now, so its lift, tilt and scale are
            // cleared before it rests at the back.
            mBackNote.setPosition(0.0f, 0.0f);
            mBackNote.setRotation(0.0f, 0.0f, 0.0f);
            mBackNote.setScaling(1.0f);
            mAnimatedNote = mFrontNote;
            mNoteShadow.setVisible(true);
        } else {
            Bitmap tempBitmap = mPrevPrevBitmap;
            mPrevPrevBitmap = mBackNote.getBitmap();
            mBackNote.setBitmap(mFrontNote.getBitmap());
            mFrontNote.setBitmap(mMiddleNote.getBitmap());
            mMiddleNote.setBitmap(mNextNextBitmap);
            mNextNextBitmap = tempBitmap;

            // The front image was flipping until now, so its transform is cleared in the same way.
            mFrontNote.setPosition(0.0f, 0.0f);
            mFrontNote.setRotation(0.0f, 0.0f, 0.0f);
            mFrontNote.setScaling(1.0f);
            mAnimatedNote = mBackNote;
            mNoteShadow.setVisible(false);
        }
    }

    /**
     * Maps mAnimPos onto this frame's transforms and does nothing at rest. It is called before
     * every draw while set up, in follow-finger and animate modes alike.
     */
    private void setupThisDraw() {
        if (mMode != MODE_NO_ACTION) {
            float angle;

            // Up to 1, the angle rises as asin(mAnimPos) from 0 to π/2 on the front layer. Past 1,
            // it falls as acos(3 × (mAnimPos − 1)) on the back layer, reaching about 0.14 at 1.33.
            // Crossing 1 in either direction swaps layers once, guarded by mAnimatingInFront.
            if (mAnimPos <= 1) {
                angle = (float) Math.asin(mAnimPos);
                if (!mAnimatingInFront) {
                    moveBitmaps(true);
                    mAnimatingInFront = true;
                }
            } else {
                angle = (float) Math.acos((mAnimPos - 1f) * 3);
                if (mAnimatingInFront) {
                    moveBitmaps(false);
                    mAnimatingInFront = false;
                }                
            }

            // The lift grows with the angle. With a 400 px tall tree, mAnimPos 0.5 gives angle
            // asin(0.5) = 0.524, a lift of 200 × 0.524 / 1.759 ≈ 60 px and a tilt of about 27
            // degrees. At mAnimPos 1 the lift is about 179 px and the tilt about 80 degrees.
            mAnimatedNote.setPosition(0.0f, -(mFlipComponent.getHeight() / 2.0F
                    * (angle / 1.7592919F)));

            float zrotation = 0.0f;

            // Past 1.23 the flipping note turns about z, reaching 50 × (1.23 − 1.33) = −5 degrees
            // at the end, which is the back note's resting tilt.
            if (mAnimPos > 1.23f) {
                zrotation = 50.0f * (1.23f - mAnimPos);
            }

            mAnimatedNote.setRotation(90.0f * angle / 1.7592919F, 0,
                    zrotation);

            // z runs from 0 to 5 over the flip. With three or more notes, the image under the
            // flipping one straightens from 5 to 0, and the one below it swings from −5 to 5. At
            // mAnimPos 1 both layers give the same tilts (about 1.24 and 2.52), so the layer swap
            // does not jump.
            zrotation = 5.0f * (mAnimPos / 1.33f);
            if (mAnimatingInFront) {
                if (mAdapter.getSize() > 2) {
                    mMiddleNote.setRotation(0, 0, 5.0f - zrotation);
                    mBackNote.setRotation(0, 0, 2 * zrotation - 5.0f);
                } else {
                    // With two notes only the other note turns, from −5 to 0.
                    mBackNote.setRotation(0, 0, zrotation - 5.0f);
                }
            } else {
                if (mAdapter.getSize() > 2) {   
                    mFrontNote.setRotation(0, 0, 5.0f - zrotation);
                    mMiddleNote.setRotation(0, 0, 2 * zrotation - 5.0f);
                } else {
                    mFrontNote.setRotation(0, 0, zrotation - 5.0f);
                }
            }

            // The shadow starts moving once the angle passes 0.7. Its tilt reaches 90 degrees at
            // angle π/2, since 0.8707964 equals π/2 − 0.7.
            if (angle > 0.7f) {
                mNoteShadow.setPosition(0.0f, -(mFlipComponent.getHeight() / 2.0F
                        * ((angle - 0.7f) / 1.2634954F)));
                mNoteShadow.setRotation(90.0f * (angle - 0.7f)
                        / 0.8707964F, 0, 0);
            } else {
                mNoteShadow.setPosition(0.0f, 0.0f);
                mNoteShadow.setRotation(0, 0, 0);
            }

            // Above angle 1.2, both the note and the shadow shrink horizontally. The factor is 1.0
            // at angle 1.2, since 0.3707963 equals π/2 − 1.2, and 0.7 at angle π/2.
            if (angle > 1.2f) {
                mAnimatedNote.setScaling((float) (0.3
                        * Math.sin((Math.PI / 2 - angle)
                                / 0.3707963267948966 * Math.PI / 2.0)) + 0.7f,
                        1.0f);
                mNoteShadow.setScaling((float) (0.3
                        * Math.sin((Math.PI / 2 - angle)
                                / 0.3707963267948966 * Math.PI / 2.0)) + 0.7f,
                        1.0f);
            } else {
                mAnimatedNote.setScaling(1.0f, 1.0f);
                mNoteShadow.setScaling(1.0f, 1.0f);
            }
        }
    }

    /**
     * Advances mAnimPos by one frame step while animating; at speed 1000 each frame moves 0.05. An
     * upward run stops at 1.33 and a downward run at 0. Only a run that ends in the gesture's
     * mDirection sets mFlipToBeCompleted; one that ends the other way leaves the focused note
     * unchanged.
     */
    private void setupForNextDraw() {
    	float delta = mAnimSpeedFactor * mYvelocity;

        if (isAnimatingUp()) {
            mAnimPos += delta;
            if (mAnimPos >= 1.33f) {
                mMode = MODE_NO_ACTION;
                setUpNotePositions();
                if (mDirection == DIRECTION_UP) {
                    mFlipToBeCompleted = true;
                }
            }
        } else {
            mAnimPos -= delta;
            if (mAnimPos <= 0.0F) {
                mMode = MODE_NO_ACTION;
                setUpNotePositions();
                if (mDirection == DIRECTION_DOWN) {
                    mFlipToBeCompleted = true;
                }
            }
        }
    }

    private void setupForNewFlip() {
        // Follow-up to a finished flip. The bitmaps have already rotated, so the focus moves one
        // note in mDirection and the spare that now holds a stale note is redrawn with the note
        // two places beyond the new focus.
        mSetUpNewFlipTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... values) {
                // The task reads and changes the adapter and draws into a shared bitmap off the UI
                // thread. It must not overlap another flip, which the mFlipToBeCompleted guard in
                // onTouchEvent and onPress prevents, nor a second task that a redraw before its end
                // would start, which onDraw prevents.
                if (mDirection == DIRECTION_UP) {
                    if (!isCancelled()) {
                        mAdapter.moveFocusedPos(true);
                        getNextNext();
                    }

                } else {
                    if (!isCancelled()) {
                        mAdapter.moveFocusedPos(false);
                        getPrevPrev();
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread; clearing the flag re-enables touches.
                mFlipToBeCompleted = false;
            }
        };
        mSetUpNewFlipTask.execute();
    }

    /**
     * Chooses the flipping layer when a drag starts. An upward drag lifts the front note with its
     * shadow, and a downward drag brings the back note forward from mAnimPos 1.33, so no bitmaps
     * move until mAnimPos crosses 1.
     */
    private void setupImagesForMove(boolean up) {
        if (up) {
            mAnimatedNote = mFrontNote;
            mNoteShadow.setVisible(true);
            mAnimatingInFront = true;
        } else {
            mAnimatedNote = mBackNote;
            mNoteShadow.setVisible(false);
            mAnimatingInFront = false;
        }
    }

    /**
     * Resting pose: front flat, back at −5, middle at +5, shadow hidden. The back image shows from
     * two notes up and the middle image from three, so one note shows alone and two notes show as
     * a pair.
     */
    private void setUpNotePositions() {
        mNoteShadow.setVisible(false);
        mFrontNote.setPosition(0, 0);
        mFrontNote.setRotation(0, 0, 0);
        mFrontNote.setScaling(1.0f);

        if (mAdapter.getSize() > 1) {
            mBackNote.setVisible(true);
            mBackNote.setRotation(0.0F, 0.0F, -5.0F);
            mBackNote.setPosition(0, 0);

            mBackNote.setScaling(1.0f);

            if (mAdapter.getSize() > 2) {
                mMiddleNote.setVisible(true);
                mMiddleNote.setRotation(0.0F, 0.0F, 5.0F);
            } else {
                mMiddleNote.setVisible(false);
            }
        } else {
            mMiddleNote.setVisible(false);
            mBackNote.setVisible(false);
        }
    }

    /**
     * Each get method draws the note at a fixed offset from the focus into its slot's bitmap: −2
     * into the prevPrev spare, −1 into the back image, 0 into the front, +1 into the middle and +2
     * into the nextNext spare.
     */
    private void getPrevPrev() {
        int pos = mAdapter.getFocusedPos(-2);
        setNoteBitmap(pos, mPrevPrevBitmap);
    }

    private void getPrev() {        
        int pos = mAdapter.getFocusedPos(-1);

        setNoteBitmap(pos, mBackNote.getBitmap());
    }

    private void getFront() {
        int pos = mAdapter.getFocusedPos();

        setNoteBitmap(pos, mFrontNote.getBitmap());
    }

    private void getNext() {
        int pos = mAdapter.getFocusedPos(+1);
        setNoteBitmap(pos, mMiddleNote.getBitmap());
    }

    private void getNextNext() {
        int pos = mAdapter.getFocusedPos(+2);
        setNoteBitmap(pos, mNextNextBitmap);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame while set up: apply mAnimPos and draw the tree. Then either step and request
        // the next frame, or, once at rest, start the follow-up task if a flip is pending and no
        // earlier task is still running.
        if (mIsSetUp) {
            setupThisDraw();
            mFlipComponent.draw(canvas);
            if (isAnimating()) {
                setupForNextDraw();
                invalidate();
            } else if (mFlipToBeCompleted && (mSetUpNewFlipTask == null
                    || mSetUpNewFlipTask.getStatus() == AsyncTask.Status.FINISHED)) {
                setupForNewFlip();
            }
        } else {
            // Before setup only the saved screenshot is shown.
            if (mScreenShotBmp != null) {
                canvas.drawBitmap(mScreenShotBmp, getLeft(), getTop(), null);
            }
        }
    }

    /**
     * @return "true" if there is more than one note to flip through.
     */
    public boolean isScrollable() {
        return mAdapter.getSize() > 1;
    }

    public boolean isFollowFinger() {
        return mMode == MODE_FOLLOW_FINGER_UP || mMode == MODE_FOLLOW_FINGER_DOWN;
    }

    /**
     * @return "true" if mode is MODE_NO_ACTION.
     */
    private boolean isIdle() {
        return mMode == MODE_NO_ACTION;
    }

    public boolean isAnimating() {
        return (mMode == MODE_ANIMATE_FLIP_UP) || (mMode == MODE_ANIMATE_FLIP_DOWN);
    }

    private boolean isAnimatingUp() {
        return mMode == MODE_ANIMATE_FLIP_UP;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        // Touches go to the base View while the notes are not set up, while animating, while a
        // flip follow-up is pending, or while unfocused, so a new gesture cannot change the
        // adapter under a running task.
        if (!mIsSetUp || isAnimating() || mFlipToBeCompleted || !mIsFocused) {
            ret = super.onTouchEvent(event);
        } else {

            // The flip area gets the event first. Events it does not take go to the new-note
            // button and then the overview button, with a redraw for any change in pressed state.
            ret = mFlipControl.onTouchEvent(event);

            if (!ret) {
                if (mNewNoteButton.dispatchTouchEvent(event)) {
                    invalidate();
                    ret = true;
                } else if (mOverViewButton.dispatchTouchEvent(event)) {
                    invalidate();
                    ret = true;
                } else {
                    invalidate();
                }
            }
        }
        return ret;
    }

    /**
     * Turns gesture callbacks into flip state: a press arms tracking, drags set mAnimPos directly,
     * and a fling hands the rest of the motion to the frame animation.
     */
    protected class GestureHandler implements GestureDetector.GestureListener {
        @Override
        public void onPress(float x, float y) {
            // Tracking starts only with two or more notes and no flip follow-up pending; mMovement
            // restarts at 0.
            if (isScrollable() && !mFlipToBeCompleted) {
                mMovement = 0.0F;
                mIsTouchActive = true;
            }
        }

        @Override
        public void onDrag(float dx, float dy) {
            TouchInterceptor.stopIntercept(NoteFlip.this);

            if (isScrollable()) {
                // Negative dy is an upward drag. The first drag of a gesture from rest fixes
                // mDirection and the flipping layer; later drags keep them even if the finger
                // reverses.
                boolean isUp = dy < 0.0f;
                if (isIdle()) {
                    if (isUp) {
                        mDirection = DIRECTION_UP;
                    } else {
                        mDirection = DIRECTION_DOWN;
                    }

                    setupImagesForMove(isUp);

                    mAnimPos = 0.0f;
                    mMode = (isUp) ? MODE_FOLLOW_FINGER_UP : MODE_FOLLOW_FINGER_DOWN;
                }

                mMovement += dy;
                // For a 400 px tall tree, an upward drag of 200 px gives 0.5 and so mAnimPos 0.5,
                // and a downward drag of 200 px gives 1.33 − 0.5 = 0.83. Values are clamped to
                // 0..1.33, and while the finger is on the wrong side of its start point mAnimPos
                // is left as it is.
                float fractionMove = (Math.abs(mMovement) / mFlipComponent.getHeight());
                
                if (mDirection == DIRECTION_DOWN) {
                    if (mMovement >= 0.0f) {
                        mAnimPos = 1.33F - fractionMove;
                        if (mAnimPos < 0.0f) {
                            mAnimPos = 0.0f;
                        }
                    }
                } else {
                    if (mMovement <= 0.0f) {
                        mAnimPos = fractionMove;
                        if (mAnimPos > 1.33f) {
                            mAnimPos = 1.33f;
                        }
                    }
                }
                invalidate();
            }
        }

        @Override
        public void onFling(float vx, float vy) {
            TouchInterceptor.stopIntercept(NoteFlip.this);

            if (isFollowFinger() && isScrollable()) {
                // The fling direction, not mDirection, decides where the animation runs, so
                // flinging back cancels the flip.
                mMode = vy < 0.0F ? MODE_ANIMATE_FLIP_UP : MODE_ANIMATE_FLIP_DOWN;
                mYvelocity = Math.abs(vy);

                // Slow flings run at the floor speed of 450; for example, vy −200 keeps the upward
                // direction at speed 450. Below 10 the fling counts as a plain release: the note
                // goes on up if mAnimPos is past 0.85 and falls back down otherwise.
                if (mYvelocity < 450.0f) {
                    if (mYvelocity < 10.0f) {
                        if (mAnimPos > 0.85f) {
                            mMode = MODE_ANIMATE_FLIP_UP;
                        } else {
                            mMode = MODE_ANIMATE_FLIP_DOWN;
                        }
                    }
                    mYvelocity = 450.0f;
                }
                invalidate();
            }
            // Ends the gesture whether or not a flip started.
            mIsTouchActive = false;
        }

        @Override
        public void onClick(float x, float y) {
            onNoteClick(x, y);
        }

        @Override
        public void onRelease() {
            mIsTouchActive = false;
        }

        @Override
        public boolean onLongPress(float x, float y) {
            mIsTouchActive = false;
            return false;
        }
    }

    /**
     * Called for taps on the notes and for ENTER or DPAD_CENTER. With no notes it acts like the
     * new-note button. Otherwise it opens the focused note in the notes editor by its id; for
     * example, id 7 gives a note URI ending in /notes/7.
     */
    public void onNoteClick(float x, float y) {

        if (mAdapter.getSize() == 0) {
            mNewNoteButton.onClick(x, y);
        } else {
            final Intent intent;
            final Uri CONTENT_URI =
                    Uri.parse("content://com.sonyericsson.notes.provider.Note/notes");
            int noteId = mAdapter.getNoteBody(mAdapter.getFocusedPos()).noteId;
            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, noteId);
            intent = new Intent(Intent.ACTION_VIEW, noteUri);
            intent.setClassName("com.sonyericsson.notes", "com.sonyericsson.notes.NoteEditorActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Posted and guarded in the same way as the button handlers.
            NoteFlip.this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mContext.startActivity(intent);
                    } catch (RuntimeException ex) {
                    }
                }
            });
        }
    }

    /**
     * Clears noteBitmap to transparent and draws the note at pos into it; a null bitmap, as after
     * stop(), is skipped. An empty list, or pos past its end, draws an empty note with the
     * create-note prompt. A lone body with noteId −1 draws the app-not-available text, and a null
     * body draws an empty note. Both draw offsets come from the bitmap width: 50% and 52%.
     */
    private void setNoteBitmap(int pos, Bitmap noteBitmap) {
        if (noteBitmap != null) {
            int N = mAdapter.mNoteBodies.size();

            int xpos = (int) (noteBitmap.getWidth() * 0.5F);
            int ypos = (int) (noteBitmap.getWidth() * 0.52F);

            Canvas canvas = new Canvas(noteBitmap);
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            if (N > 0 && pos < N) {
                NoteBody body = mAdapter.mNoteBodies.get(pos);
                if (body != null) {
                    if (N==1 && body.noteId == -1) {
                        Note.drawEmptyNoteBitmap(mContext, canvas, xpos, ypos);
                        Note.drawAppNotAvailText(mContext, canvas, xpos, ypos);
                    } else {
                        Note.drawNoteBitmap(mContext, canvas, body, xpos, ypos);
                    }
                } else {
                    Note.drawEmptyNoteBitmap(mContext, canvas, xpos, ypos);
                }
            } else {
                Note.drawEmptyNoteBitmap(mContext, canvas, xpos, ypos);
                Note.drawCreateNoteText(mContext, canvas, xpos, ypos);
            }
        }
    }

    /**
     * An adapter for the note widget bodies.
     */
    public static class NoteFlipAdapter {
        public final static int NONE = -1;

        public final static int MOVE_FOCUSED_TO_TOP = 1;

        /**
         * Holds only bodies whose deleted field is 0; setNoteBitmap reads it directly.
         */
        private ArrayList<NoteBody> mNoteBodies;

        /**
         * Index into mNoteBodies; 0 when the list is empty.
         */
        private int mFocusedPos;

        public NoteFlipAdapter(NoteBody[] bodies) {
            mNoteBodies = new ArrayList<NoteBody>();

            /**
             * Copy notes that are not deleted.
             */
            if (bodies != null) {
                // A null array leaves the list empty.
                int N = bodies.length;
                for (int i = 0; i < N; i++) {
                    if (bodies[i].deleted == 0) {
                        mNoteBodies.add(bodies[i]);
                    }
                }
            }
        }

        /**
         * An index past the end, as after notes were deleted, falls back to the first note.
         */
        public void setFocusedPos(int pos) {
            if (pos < mNoteBodies.size()) {
                mFocusedPos = pos;
            } else {
                mFocusedPos = 0;
            }
        }

        /**
         * @return the current focused position.
         */
        public int getFocusedPos() {
            return mFocusedPos;
        }

        /**
         * @return the size of the adapter
         */
        public int getSize() {
            return mNoteBodies.size();
        }

        /**
         * Steps the focus one place with wrap-around: with four notes, up from 3 gives 0 and down
         * from 0 gives 3.
         */
        public void moveFocusedPos(boolean moveUp) {           
            int N = mNoteBodies.size();
            int pos = mFocusedPos;
            if (moveUp) {
                pos++;
                if (pos > N - 1) { 
                    pos = 0;
                } 
            } else {
                pos--;
                if (pos < 0) {
                    pos = N -1;
                }
            }

            mFocusedPos = pos;
        }

        /**
         * @return the position at the given offset from the focused
         *         position, wrapped around the list.
         */
        public int getFocusedPos(int move) {
            int pos;
            int N = mNoteBodies.size();

            // Java's % keeps the sign of the left operand, so negative results are shifted up by
            // N. With three notes and focus 0, offset −2 gives −2 % 3 = −2 and then 1, and offset
            // +2 gives 2. With one note every offset gives 0, and an empty list also gives 0.
            if (N > 0) {
                pos = (mFocusedPos + move) % N;
                
                if (pos < 0) {
                    return (N + pos);
                }
            } else {
                pos = 0;
            }

            return pos;
        }

        /**
         * Remove all data.
         */
        public void clear() {
            mFocusedPos = 0;
            mNoteBodies.clear();
        }

        /**
         * Refills the list with the same deleted filter as the constructor, then restores the
         * saved focus, clamped by setFocusedPos; loadNotes only passes a non-null array here.
         */
        public void setNoteBodies(NoteBody[] noteBodies) {
            mNoteBodies.clear();
            int N = noteBodies.length;
            for (int i = 0; i < N; i++) {
                if (noteBodies[i].deleted == 0) {
                    mNoteBodies.add(noteBodies[i]);
                }
            }
            setFocusedPos(sFocusedNotePos);
        }

        /**
         * Throws IndexOutOfBoundsException for a pos outside the list, as ArrayList.get does.
         */
        public NoteBody getNoteBody(int pos) {
            return mNoteBodies.get(pos);
        }
    }

}
