/*
 * Draws notes onto a caller's canvas, each centred on a point (x, y): the note background alone,
 * the background with a note's doodle, text and voice mark on top, or a centred message in place
 * of a note. drawNoteBitmap draws the background, then derives the written-on area from the
 * background bitmap's size with innerRect. It draws the doodle scaled into that area, lays the
 * text out to the area's width with textPaint, and puts the voice icon in the area's bottom-right
 * corner. No state is kept between calls; each resource is decoded again on each call.
 */
package com.sonyericsson.advancedwidget.notewidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;

/**
 * Draws a note, or the empty note with a message, centred on a point of a canvas.
 */
public class Note {

    /**
     * Draws the note background centred on (x, y).
     */
    public static void drawEmptyNoteBitmap(Context context, Canvas canvas, int x, int y) {
        // Half the bitmap's size is taken off each coordinate to centre it; with a 240x288
        // background at (160, 150) it lands at left 40, top 6. Odd sizes round the half down.
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_note_bg);
        canvas.drawBitmap(bg, x - bg.getWidth() / 2, y - bg.getHeight() / 2, null);
    }

    /**
     * Draws the note background with the note's doodle, title, text and voice mark on it.
     */
    public static void drawNoteBitmap(Context context, Canvas canvas, NoteBody note, int x, int y) {
        Resources res = context.getResources();
        // The background goes first, so the doodle, text and icon are all drawn on top of it.
        drawEmptyNoteBitmap(context, canvas, x, y);
        Rect inner = innerRect(context, x, y);

        if (note.doodlePath != null) {
            Bitmap doodle = BitmapFactory.decodeFile(note.doodlePath);
            // decodeFile gives null for a file that is missing or can't be decoded; then the
            // doodle is skipped and the text is still drawn.
            if (doodle != null) {
                // The smaller ratio makes the doodle fit the inner area on both axes and keeps its
                // aspect: a 320x200 doodle in a 160x200 area gets min(0.5, 1.0) = 0.5, giving
                // 160x100. A doodle smaller than the area gets a ratio above 1 and is enlarged.
                float scale = Math.min((float) inner.width() / doodle.getWidth(),
                        (float) inner.height() / doodle.getHeight());
                int w = (int) (doodle.getWidth() * scale);
                int h = (int) (doodle.getHeight() * scale);
                Rect dst = new Rect(inner.centerX() - w / 2, inner.centerY() - h / 2,
                        inner.centerX() + w / 2, inner.centerY() + h / 2);
                // The filter flag smooths the doodle when it is resized.
                canvas.drawBitmap(doodle, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        }

        // The title in bold, then the text, cut with an ellipsis after the maximum number of lines.
        SpannableStringBuilder text = new SpannableStringBuilder();
        // A null or empty title adds neither the bold line nor its line break.
        if (!TextUtils.isEmpty(note.title)) {
            text.append(note.title);
            // The span is set before the line break and body are appended, so its range is the
            // title's characters.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
            text.append('\n');
        }
        if (note.body != null) {
            text.append(note.body);
        }
        // The layout wraps at the inner width; lines past the noteMaxTextLines resource are cut,
        // and the last kept line ends in an ellipsis.
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), textPaint(context), inner.width())
                .setMaxLines(res.getInteger(R.integer.noteMaxTextLines))
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        // StaticLayout draws from (0, 0), so the canvas is moved to the inner area's corner. The
        // restore undoes this before the voice icon is drawn at absolute coordinates.
        canvas.save();
        canvas.translate(inner.left, inner.top);
        layout.draw(canvas);
        canvas.restore();

        if (note.hasVoice) {
            Bitmap sound = BitmapFactory.decodeResource(res, R.drawable.ic_sound);
            canvas.drawBitmap(sound, inner.right - sound.getWidth(),
                    inner.bottom - sound.getHeight(), null);
        }
    }

    public static void drawCreateNoteText(Context context, Canvas canvas, int x, int y) {
        drawCentredText(context, canvas, R.string.note_create_note_txt, x, y);
    }

    public static void drawAppNotAvailText(Context context, Canvas canvas, int x, int y) {
        drawCentredText(context, canvas, R.string.note_app_not_available, x, y);
    }

    private static void drawCentredText(Context context, Canvas canvas, int stringId, int x,
            int y) {
        String text = context.getString(stringId);
        Rect inner = innerRect(context, x, y);
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), textPaint(context), inner.width())
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        // The top is moved up by half the layout's height to centre the text on y: a 40-pixel-high
        // message at y = 150 starts at 130. Horizontal centring comes from ALIGN_CENTER within the
        // inner width.
        canvas.translate(inner.left, y - layout.getHeight() / 2);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The part of the note centred on (x, y) that is written on, inside a small margin.
     */
    private static Rect innerRect(Context context, int x, int y) {
        // With a 240x288 background at (160, 150): margin 20, left 40, top 6, giving the rect (60,
        // 26, 260, 274).
        Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_note_bg);
        int margin = bg.getWidth() / 12;
        int left = x - bg.getWidth() / 2;
        int top = y - bg.getHeight() / 2;
        return new Rect(left + margin, top + margin, left + bg.getWidth() - margin,
                top + bg.getHeight() - margin);
    }

    private static TextPaint textPaint(Context context) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The tests count pixels of exactly this colour to tell that text was drawn.
        paint.setColor(context.getColor(R.color.textColor));
        paint.setTextSize(context.getResources().getDimension(R.dimen.defaultNoteTextSize));
        return paint;
    }
}
