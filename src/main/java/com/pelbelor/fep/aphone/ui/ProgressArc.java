package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon with a progress ring around it. Style -1 is idle (no ring), 0 shows the ring filled to
 * the progress (0..1). The progress may be set from any thread.
 */
public class ProgressArc extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int style = -1;
    private volatile float progress;
    private float interval;

    public ProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(0x2E, 0x9E, 0x3E));
        setLineWidthDP(2);
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    public void setProgress(float progress, boolean animate) {
        this.progress = Math.max(0, Math.min(1, progress));
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setForegroundResource(int resId) {
        setImageResource(resId);
    }

    /** The gap between the ring and the view's edge. */
    public void setIntervalDP(int dp) {
        interval = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setLineWidthDP(int dp) {
        paint.setStrokeWidth(dp * getResources().getDisplayMetrics().density);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (style != -1) {
            float inset = interval + paint.getStrokeWidth() / 2;
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(bounds, -90, 360 * progress, false, paint);
        }
    }
}
