/*
 * Draws a two-thumb range selector and turns touches into thumb values. Values map linearly from
 * min..max onto the view's width, inset by the thumb radius at each end: xOf uses that mapping for
 * drawing, and valueOf reverses it for touches. A touch down picks one thumb into touchLeft. Each
 * down, move and up event then moves only that thumb, clamped by the other, redraws and reports to
 * the listener, and the up event also ends tracking. The setters store their value and ask for a
 * redraw, so onDraw reads whatever the fields hold at that moment.
 */
package com.ixtenix.pvmake.vseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

/**
 * A track with two thumbs that mark a range between min and max. A touch moves the nearer thumb,
 * never past the other one. Each thumb has its indicator text above it, and the two ends have
 * their tick mark labels below.
 */
public class RangeSeekBar extends View {

    /**
     * When max is not above min, xOf puts every value at the left inset.
     */
    private float min = 0, max = 1;
    /**
     * setProgress stores these as given. Only touches keep left no greater than right and within
     * min..max.
     */
    private float left = 0, right = 1;
    /**
     * Set on ACTION_DOWN and reused by the following move and up events, so one gesture drags one
     * thumb only.
     */
    private boolean touchLeft;
    private CharSequence[] tickMarks;
    private DecimalFormat indicatorFormat = new DecimalFormat("0.00");
    private String indicatorLeft, indicatorRight;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ten density-independent pixels. It is both the thumb size and the gap left at each end of
     * the track, so thumbs at min or max are drawn whole.
     */
    private final float radius;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 10 * density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    /**
     * Moves both thumbs and tells the listener, with isFromUser false.
     */
    public void setProgress(float left, float right) {
        this.left = left;
        this.right = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, left, right, false);
        }
    }

    public void setTickMarkTextArray(CharSequence[] tickMarks) {
        this.tickMarks = tickMarks;
        invalidate();
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        indicatorFormat = new DecimalFormat(pattern);
        invalidate();
    }

    public void setIndicatorTextLeft(String text) {
        indicatorLeft = text;
        invalidate();
    }

    public void setIndicatorTextRight(String text) {
        indicatorRight = text;
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Example: width 220 px, radius 10, range 0..10 and value 2.5 give fraction 0.25 and x = 10 +
     * 0.25 × 200 = 60.
     */
    private float xOf(float value) {
        float fraction = max > min ? (value - min) / (max - min) : 0;
        return radius + fraction * (getWidth() - 2 * radius);
    }

    /**
     * The inverse of xOf, with the fraction clamped to 0..1, so a touch left of the track reads as
     * min and one right of it as max. With the numbers above, x = 60 gives back 2.5.
     */
    private float valueOf(float x) {
        float fraction = (x - radius) / (getWidth() - 2 * radius);
        return min + Math.max(0, Math.min(1, fraction)) * (max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track sits at mid-height, with indicator text above the thumbs and tick labels below
        // them.
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(radius, y - 2, getWidth() - radius, y + 2, paint);
        paint.setColor(0xFF1E88E5);
        // The highlighted part spans only the distance between the two thumbs.
        canvas.drawRect(xOf(left), y - 2, xOf(right), y + 2, paint);
        canvas.drawCircle(xOf(left), y, radius, paint);
        canvas.drawCircle(xOf(right), y, radius, paint);
        paint.setColor(Color.DKGRAY);
        // Each indicator shows its text, or the thumb's value when it has none.
        canvas.drawText(indicatorLeft != null ? indicatorLeft : indicatorFormat.format(left), xOf(left), y - radius - 4, paint);
        canvas.drawText(indicatorRight != null ? indicatorRight : indicatorFormat.format(right), xOf(right), y - radius - 4, paint);
        if (tickMarks != null && tickMarks.length > 0) {
            // The label baseline sits one text size below the bottom of the thumbs.
            float below = y + radius + paint.getTextSize();
            // Only the first and last tick labels are drawn, aligned left at x 0 and right at the
            // full width so that both stay inside the view. A one-entry array shows the same label
            // at both ends.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(tickMarks[0].toString(), 0, below, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(tickMarks[tickMarks.length - 1].toString(), getWidth(), below, paint);
            // Restores the centre alignment from the constructor, which the indicator text in the
            // next onDraw relies on.
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is converted, though only down, move and up use the value.
        float value = valueOf(event.getX());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The nearer thumb is taken; when both stand together, the side of the touch decides.
            touchLeft = Math.abs(value - left) < Math.abs(value - right) || (left == right && value < left);
            if (listener != null) {
                listener.onStartTrackingTouch(this, touchLeft);
            }
        }
        // Other actions, such as ACTION_CANCEL, change nothing and send no stop callback.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (touchLeft) {
                // Example: left 2, right 5, dragged to 7, so left becomes 5, meeting the right
                // thumb but not passing it.
                left = Math.min(value, right);
            } else {
                right = Math.max(value, left);
            }
            invalidate();
            if (listener != null) {
                listener.onRangeChanged(this, left, right, true);
                if (action == MotionEvent.ACTION_UP) {
                    listener.onStopTrackingTouch(this, touchLeft);
                }
            }
        }
        // Returning true also for ACTION_DOWN is what makes Android send this view the rest of the
        // gesture.
        return true;
    }
}
