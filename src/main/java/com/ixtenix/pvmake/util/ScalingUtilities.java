package com.ixtenix.pvmake.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Fits pictures to the video's frame size.
 */
public class ScalingUtilities {

    /**
     * Returns a width x height bitmap filled by the picture, scaled to cover it and centre-cropped.
     */
    public static Bitmap scaleCenterCrop(Bitmap picture, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scale = Math.max((float) width / picture.getWidth(), (float) height / picture.getHeight());
        drawCentred(new Canvas(out), picture, scale, width, height);
        return out;
    }

    /**
     * Returns a width x height bitmap with the cropped bitmap as its backdrop and the whole picture
     * scaled to fit inside it, centred.
     */
    public static Bitmap ConvetrSameSizeNew(Context context, Bitmap picture, Bitmap cropped, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        drawCentred(canvas, cropped, Math.min((float) width / cropped.getWidth(), (float) height / cropped.getHeight()), width, height);
        drawCentred(canvas, picture, Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight()), width, height);
        return out;
    }

    private static void drawCentred(Canvas canvas, Bitmap picture, float scale, int width, int height) {
        float w = picture.getWidth() * scale;
        float h = picture.getHeight() * scale;
        float left = (width - w) / 2;
        float top = (height - h) / 2;
        canvas.drawBitmap(picture, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
