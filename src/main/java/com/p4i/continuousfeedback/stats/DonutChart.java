/*
 * Draws a ring of three consecutive arcs whose sweeps, in degrees, are set through setMeasure;
 * before any call the ring is entirely green.
 */
package com.p4i.continuousfeedback.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring chart of three arcs: green, red and yellow, given as angles in degrees that sum to 360.
 */
public class DonutChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int green = 360;
    private int red;
    private int yellow;

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMeasure(int green, int red, int yellow) {
        this.green = green;
        this.red = red;
        this.yellow = yellow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring width is a fifth of the smaller side, and the oval is inset by half of it so
        // the stroke stays inside the view: a 200x100 view gives width 20 and oval (10, 10, 190,
        // 90).
        float thickness = Math.min(getWidth(), getHeight()) / 5f;
        paint.setStrokeWidth(thickness);
        ring.set(thickness / 2, thickness / 2, getWidth() - thickness / 2, getHeight() - thickness / 2);
        // Angles run clockwise from three o'clock, so -90 starts at the top; each arc begins where
        // the previous one ended, so 180, 90, 90 covers -90..90, 90..180 and 180..270.
        float start = -90;
        start = drawArc(canvas, start, green, Color.rgb(0x2E, 0x7D, 0x32));
        start = drawArc(canvas, start, red, Color.rgb(0xC6, 0x28, 0x28));
        drawArc(canvas, start, yellow, Color.rgb(0xFB, 0xC0, 0x2D));
    }

    private float drawArc(Canvas canvas, float start, int sweep, int color) {
        paint.setColor(color);
        canvas.drawArc(ring, start, sweep, false, paint);
        return start + sweep;
    }
}
