/*
 * Stand-in for the sticker library's PaletteBar, which no registry serves; written from its
 * caller. A bar of colour swatches side by side; a touch on a swatch reports its colour.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class PaletteBar extends View {

    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.MAGENTA};
    private final Paint paint = new Paint();
    private PaletteBarListener listener;

    public interface PaletteBarListener {
        void onColorSelected(int color);
    }

    public PaletteBar(Context context) {
        super(context);
    }

    public void setListener(PaletteBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = (float) getWidth() / COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0) {
            int i = (int) (event.getX() * COLORS.length / getWidth());
            listener.onColorSelected(COLORS[Math.max(0, Math.min(COLORS.length - 1, i))]);
        }
        return true;
    }
}
