/*
 * The screen sets this view's state through the setters, and each setter redraws. onDraw maps
 * every track from page fractions onto the image's current display rect, so marks follow zoom and
 * pan. drawTrack also hands mp4 and gif tracks to the listener with their area on screen and their
 * pixel aspect ratio, which needs setImageSize to have been given the image's real size.
 */
package com.velvalix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.velvalix.booksdk.bean.Book;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * A zoomable page image that draws its tracks: the read areas when shown, the playing track's mark,
 * the repeat selection and, in follow mode, each track's score. Tracks are given in fractions of the
 * page's width and height, as the PhotoView reports taps.
 */
public class ClickReadView extends PhotoView {
    public interface ClickReadListener {
        void showVideo(String videoUrl, RectF src, float aspectRatio);

        void showGif(String gifUrl, RectF src, float aspectRatio);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tracks are compared by reference, so markTrack and selectTrack must be objects from this
     * list to be filled.
     */
    private List<Book.TrackInfo> tracks;
    private Book.TrackInfo markTrack;
    private Book.TrackInfo selectTrack;
    private boolean showArea;
    private boolean followMode;
    /**
     * The image's pixel size, used only for the aspect ratio of video and gif areas.
     */
    private int imageWidth;
    private int imageHeight;
    private ClickReadListener listener;

    public ClickReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoCallback(ClickReadListener listener) {
        this.listener = listener;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setTrackInfo(List<Book.TrackInfo> tracks) {
        this.tracks = tracks;
        invalidate();
    }

    public void showClickArea() {
        showArea = true;
        invalidate();
    }

    public void hideClickArea() {
        showArea = false;
        invalidate();
    }

    public void selectTrack(Book.TrackInfo info) {
        selectTrack = info;
        invalidate();
    }

    public void clearSelectRect() {
        selectTrack = null;
        invalidate();
    }

    public void clearMark() {
        markTrack = null;
        invalidate();
    }

    public void startFollowMode() {
        followMode = true;
        invalidate();
    }

    public void stopFollowMode() {
        followMode = false;
        invalidate();
    }

    /** Marks the track; an mp4 or gif track also opens its video or gif over its area. */
    public void drawTrack(Book.TrackInfo info) {
        markTrack = info;
        invalidate();
        if (listener == null || TextUtils.isEmpty(info.extend_url)) {
            return;
        }
        // Fractions times image pixels give the area's true width over height: 0.4 of 800 over 0.1
        // of 1000 is 320/100 = 3.2. The height is kept at least 1 so a flat track doesn't divide
        // by zero.
        float ratio = (info.track_right - info.track_left) * imageWidth
                / Math.max(1f, (info.track_bottom - info.track_top) * imageHeight);
        if ("mp4".equals(info.extend_type)) {
            listener.showVideo(info.extend_url, toView(info), ratio);
        } else if ("gif".equals(info.extend_type)) {
            listener.showGif(info.extend_url, toView(info), ratio);
        }
    }

    /** The track's area on the screen, as the image is displayed now. */
    private RectF toView(Book.TrackInfo info) {
        // getDisplayRect is where the image is drawn after zoom and pan; with no image it is null
        // and an empty rect is returned.
        RectF display = getDisplayRect();
        if (display == null) {
            return new RectF();
        }
        // Example: for a display rect at (0, 100), 1000 wide and 1500 tall, track_left 0.1 and
        // track_top 0.2 give a top-left corner of (100, 400).
        return new RectF(display.left + info.track_left * display.width(), display.top + info.track_top * display.height(),
                display.left + info.track_right * display.width(), display.top + info.track_bottom * display.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing extra is drawn until both tracks and an image are set.
        if (tracks == null || getDrawable() == null) {
            return;
        }
        for (Book.TrackInfo info : tracks) {
            RectF r = toView(info);
            if (info == markTrack || info == selectTrack) {
                paint.setStyle(Paint.Style.FILL);
                // A track that is both marked and selected is filled in the selection colour.
                paint.setColor(info == selectTrack ? 0x55E8C51E : 0x552F6FD6);
                canvas.drawRect(r, paint);
            }
            // Every track is outlined while areas are shown or in follow mode, with a different
            // colour in follow mode.
            if (showArea || followMode) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(followMode ? 0xFF8E44AD : 0xFF2F6FD6);
                canvas.drawRect(r, paint);
            }
            if (followMode && !TextUtils.isEmpty(info.score)) {
                // The score is truncated to a whole number, so "79.6" shows 79 and takes the
                // middle colour; 80 and up, 60 to 79, and below 60 each have their own colour.
                int score = (int) Float.parseFloat(info.score);
                paint.setStyle(Paint.Style.FILL);
                // Half the area's height, but at least 24 pixels; the text sits just right of the
                // area, near its vertical centre.
                paint.setTextSize(Math.max(24, r.height() / 2));
                paint.setColor(score >= 80 ? 0xFF2E9D4F : score >= 60 ? 0xFFF08A24 : Color.RED);
                canvas.drawText(String.valueOf(score), r.right + 4, r.centerY() + paint.getTextSize() / 3, paint);
            }
        }
    }
}
