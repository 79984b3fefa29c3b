/*
 * Maps values linearly between [min, max] and the view's width, leaving half the view's height as
 * padding at each end so the thumbs fit. A touch down picks the thumb to move, each move sets its
 * value through the same setters that code uses, and up or cancel hides the time readout. The
 * setters clamp and notify, and the end's lower bound depends on start, so start should be set
 * before end.
 */
package com.velvalix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-B bar: a start and an end thumb on a range, kept at least a minimum distance apart. Each
 * value set, by code or by dragging, is reported to the listener; -1 leaves a thumb unset.
 */
public class RangeSeekBar extends View {
    public interface RangeSeekBarListener {
        void showAbTime();

        void hideAbTime();

        void onStartChanged(int start);

        void onEndChanged(int end);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RangeSeekBarListener listener;
    private int min;
    private int max = 100;
    private int minDistance;
    private int start = -1;
    private int end = -1;
    private boolean draggingStart;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeSeekBarChangeListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setMinDistance(int minDistance) {
        this.minDistance = minDistance;
    }

    public void setNormalizedMinValue(int value) {
        // A negative value unsets the thumb; any other value is kept in [min, max - minDistance],
        // so with 0 to 100 and distance 5, 98 becomes 95.
        start = value < 0 ? -1 : Math.max(min, Math.min(value, max - minDistance));
        if (listener != null) {
            listener.onStartChanged(start);
        }
        invalidate();
    }

    public void setNormalizedMaxValue(int value) {
        // Kept at least minDistance past start and at most max; with start unset (-1) the lower
        // bound is minDistance - 1.
        end = value < 0 ? -1 : Math.min(max, Math.max(value, start + minDistance));
        if (listener != null) {
            listener.onEndChanged(end);
        }
        invalidate();
    }

    private float toX(int value) {
        float pad = getHeight() / 2f;
        // The range size is kept at least 1 so an empty range doesn't divide by zero.
        return pad + (getWidth() - 2 * pad) * (value - min) / Math.max(1, max - min);
    }

    private int toValue(float x) {
        float pad = getHeight() / 2f;
        // Truncated and not clamped here, so a touch in either pad gives a value outside the
        // range, which the setters then clamp.
        return min + (int) ((x - pad) / Math.max(1, getWidth() - 2 * pad) * (max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start thumb is taken when no end is set or when it is strictly nearer; ties
                // go to the end. With start 20 and end 60, a touch at 35 moves start.
                draggingStart = end < 0 || Math.abs(value - start) < Math.abs(value - end);
                if (listener != null) {
                    listener.showAbTime();
                }
                // Returning true keeps the move and up events coming; a down alone moves no thumb.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingStart) {
                    // Start stops minDistance short of a set end, so dragging it past end doesn't
                    // push end along.
                    setNormalizedMinValue(end < 0 ? value : Math.min(value, end - minDistance));
                } else {
                    setNormalizedMaxValue(value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.hideAbTime();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(4);
        paint.setColor(0xFFCCCCCC);
        canvas.drawLine(toX(min), y, toX(max), y, paint);
        paint.setColor(0xFF2F6FD6);
        if (start >= 0 && end >= 0) {
            canvas.drawLine(toX(start), y, toX(end), y, paint);
        }
        if (start >= 0) {
            // Each thumb's radius is 0.8 of half the view's height, just inside the padding.
            canvas.drawCircle(toX(start), y, y * 0.8f, paint);
        }
        if (end >= 0) {
            paint.setColor(0xFFD63A2F);
            canvas.drawCircle(toX(end), y, y * 0.8f, paint);
        }
    }
}
