/*
 * Draws a circular progress indicator: a full ring in one color and, on top of it, an arc in
 * another color whose sweep is progress out of max. The constructors chain to the three-argument
 * one, which sets a white ring, a theme-colored arc and a 3 dp stroke; setProgress clamps the
 * value and redraws.
 */
package com.velvalix.booksdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velvalix.booksdk.R;

public class RoundProgressBar extends View {

    private Paint paint;
    private int roundColor;
    private int roundProgressColor;
    private float roundWidth;
    private int max = 100;
    private int progress;
    private RectF rectF;


    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        roundColor = ContextCompat.getColor(context, android.R.color.white);
        roundProgressColor = ContextCompat.getColor(context, R.color.theme_color);
        roundWidth = dpToPx(context, 3);
        rectF = new RectF();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    /**
     * Scales by display density, e.g. 3 dp at density 2.0 gives 6 px.
     */
    static float dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Subtracting half the stroke keeps the whole ring inside the view; e.g. a 100×80 view
        // with a 6 px stroke gets radius 40 - 3 = 37.
        float radius = Math.min(centerX, centerY) - roundWidth / 2;
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundColor);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(roundProgressColor);
        rectF.left = centerX - radius;
        rectF.top = getHeight() / 2 - radius;
        rectF.right = centerX + radius;
        rectF.bottom = getHeight() / 2 + radius;
        // The arc starts at 270 degrees, the top, and sweeps clockwise; the sweep uses integer
        // division, so progress 25 of 100 gives 90 degrees and 1 of 7 gives 51.
        canvas.drawArc(rectF, 270, progress * 360 / max, false, paint);
    }

    /**
     * The color and width setters don't invalidate; a change shows on the next redraw.
     */
    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setMax(int max) {
        if (max <= 0) throw new IllegalArgumentException("max must > 0");
        this.max = max;
    }

    /**
     * Negative values throw, and values above max are stored as max.
     */
    public void setProgress(int progress) {
        if (progress < 0) throw new IllegalArgumentException("invalid progress");
        this.progress = progress > max ? max : progress;
        invalidate();
    }
}
