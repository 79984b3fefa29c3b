package com.velvalix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velvalix.booksdk.bean.Book;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A zoomable page image that draws its tracks: the read areas when shown, the playing track's mark,
 * the repeat selection and, in follow mode, each track's score. Tracks are in image pixels; taps are
 * handed on in the same coordinates.
 */
public class ClickReadView extends PhotoView {
    public interface ClickReadListener {
        void showVideo(String videoUrl, RectF src, float aspectRatio);

        void showGif(String gifUrl, RectF src, float aspectRatio);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Book.TrackInfo> tracks;
    private Book.TrackInfo markTrack;
    private Book.TrackInfo selectTrack;
    private boolean showArea;
    private boolean followMode;
    private int imageWidth;
    private int imageHeight;
    private ClickReadListener listener;

    public ClickReadView(Context context) {
        this(context, null);
    }

    public ClickReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The attacher reports taps as fractions of the image; the listener gets image pixels. */
    @Override
    public void setOnPhotoTapListener(final PhotoViewAttacher.OnPhotoTapListener l) {
        super.setOnPhotoTapListener(l == null ? null : new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                l.onPhotoTap(view, x * imageWidth, y * imageHeight);
            }
        });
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
        float ratio = (info.track_right - info.track_left) / Math.max(1f, info.track_bottom - info.track_top);
        if ("mp4".equals(info.extend_type)) {
            listener.showVideo(info.extend_url, toView(info), ratio);
        } else if ("gif".equals(info.extend_type)) {
            listener.showGif(info.extend_url, toView(info), ratio);
        }
    }

    /** The track's area on the screen, as the image is displayed now. */
    private RectF toView(Book.TrackInfo info) {
        RectF display = getDisplayRect();
        if (display == null || imageWidth == 0 || imageHeight == 0) {
            return new RectF();
        }
        float sx = display.width() / imageWidth;
        float sy = display.height() / imageHeight;
        return new RectF(display.left + info.track_left * sx, display.top + info.track_top * sy,
                display.left + info.track_right * sx, display.top + info.track_bottom * sy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tracks == null || imageWidth == 0) {
            return;
        }
        for (Book.TrackInfo info : tracks) {
            RectF r = toView(info);
            if (info == markTrack || info == selectTrack) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(info == selectTrack ? 0x55E8C51E : 0x552F6FD6);
                canvas.drawRect(r, paint);
            }
            if (showArea || followMode) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(followMode ? 0xFF8E44AD : 0xFF2F6FD6);
                canvas.drawRect(r, paint);
            }
            if (followMode && !TextUtils.isEmpty(info.score)) {
                int score = (int) Float.parseFloat(info.score);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(Math.max(24, r.height() / 2));
                paint.setColor(score >= 80 ? 0xFF2E9D4F : score >= 60 ? 0xFFF08A24 : Color.RED);
                canvas.drawText(String.valueOf(score), r.right + 4, r.centerY() + paint.getTextSize() / 3, paint);
            }
        }
    }
}
