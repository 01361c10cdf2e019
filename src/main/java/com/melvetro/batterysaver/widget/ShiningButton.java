/*
 * Draws a translucent white band over the button's normal face, moving left to right every 1.5
 * seconds; each draw schedules the next animation frame, so it keeps redrawing while shown.
 */
package com.melvetro.batterysaver.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a light, translucent band sweeping across its face again and again.
 */
public class ShiningButton extends Button {
    private static final long SWEEP_MILLIS = 1500;
    private final Paint bandPaint = new Paint();

    public ShiningButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(Color.argb(70, 255, 255, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float band = getWidth() / 5f;
        // x runs from -band, just off the left, to the width; at width 200 the band is 40, and at
        // 750 ms x is 0.5 * 240 - 40 = 80.
        float x = (getDrawingTime() % SWEEP_MILLIS) / (float) SWEEP_MILLIS * (getWidth() + band) - band;
        canvas.drawRect(x, 0, x + band, getHeight(), bandPaint);
        postInvalidateOnAnimation();
    }
}
