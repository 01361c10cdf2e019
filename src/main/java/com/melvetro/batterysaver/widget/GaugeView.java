/*
 * Draws a half-dial gauge. The constructor reads maxValue from the layout attributes, defaulting
 * to 100, setTargetValue stores a value and requests a redraw, and onDraw paints a grey upper
 * semicircle resting on the bottom edge and an orange needle from its centre.
 */
package com.melvetro.batterysaver.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mobileplus.battery.samsung.R;

/**
 * A half-dial gauge: a scale arc from 0 to the layout's maxValue and a needle at the target value.
 */
public class GaugeView extends View {
    private final float maxValue;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float targetValue = 0;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeView);
        maxValue = a.getFloat(R.styleable.GaugeView_maxValue, 100);
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setTargetValue(float value) {
        targetValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius fits both half the width and the full height, less 4 px so the 6 px stroke
        // stays inside.
        float radius = Math.min(getWidth() / 2f, getHeight()) - 4;
        float cx = getWidth() / 2f;
        float cy = getHeight() - 2;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(6);
        paint.setColor(Color.LTGRAY);
        // Starting at 180 degrees (left) and sweeping 180 clockwise draws the upper half.
        canvas.drawArc(arcBounds, 180, 180, false, paint);

        // The fraction is clamped to 0..1, so 0 points left (pi) and maxValue or more points right
        // (0); 25 of 100 gives 0.75 pi, up and to the left. The y offset is subtracted because
        // screen y grows downward.
        double angle = Math.PI * (1 - Math.max(0, Math.min(targetValue / maxValue, 1)));
        paint.setStrokeWidth(4);
        paint.setColor(Color.rgb(255, 87, 34));
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(angle)),
                cy - (float) (radius * Math.sin(angle)), paint);
    }
}
