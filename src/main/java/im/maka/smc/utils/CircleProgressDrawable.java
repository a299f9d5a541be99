/*
 * Draws a circular progress ring 40dp across with a 3dp stroke: a translucent white track under an
 * opaque white arc with round ends. Callers drive it through setLevel, which reaches onLevelChange
 * and triggers a redraw, and draw turns the current level into a sweep angle each time.
 */
package im.maka.smc.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress as a ring: a faint full circle and, over it, an arc from 12 o'clock clockwise whose
 * sweep follows the level (0..10000, as ProgressBar sets it on its progress drawable).
 */
public class CircleProgressDrawable extends Drawable {

    private static final int MAX_LEVEL = 10000;
    private static final int STROKE_DP = 3;
    private static final int SIZE_DP = 40;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mSize;

    public CircleProgressDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float stroke = STROKE_DP * density;
        mSize = Math.round(SIZE_DP * density);

        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(0x33FFFFFF);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A stroke paints half its width outside the path, so the oval is inset by half the stroke
        // on every side; without it the ring would be clipped at the bounds.
        float inset = mProgressPaint.getStrokeWidth() / 2;
        // The ring is a circle in the largest centred square: for 100x60 bounds, side is 60 and
        // left moves right by 20.
        float side = Math.min(bounds.width(), bounds.height());
        float left = bounds.left + (bounds.width() - side) / 2;
        float top = bounds.top + (bounds.height() - side) / 2;
        mOval.set(left + inset, top + inset, left + side - inset, top + side - inset);

        canvas.drawOval(mOval, mTrackPaint);
        // Level 2500 gives 360 * 2500 / 10000 = 90 degrees, a quarter ring; level 0 leaves only
        // the track.
        float sweep = 360f * getLevel() / MAX_LEVEL;
        if (sweep > 0) {
            canvas.drawArc(mOval, -90, sweep, false, mProgressPaint);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the new level changed what is drawn.
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        // The track keeps its 0x33 share of the alpha: at alpha 255 it stays 0x33, at 128 it
        // becomes 128 * 51 / 255 = 25.
        mTrackPaint.setAlpha(alpha * 0x33 / 0xFF);
        mProgressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTrackPaint.setColorFilter(colorFilter);
        mProgressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
