/*
 * Draws a filled circle, black until setColor is called, centred in the view. Whenever the bounds
 * change, onLayout recomputes the centre and radius from the new size. onDraw then paints the
 * circle with the shared Paint, and both onLayout and setColor call invalidate so the next frame
 * shows the change.
 */
package com.raltebex.txtapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorCircleView extends View {

    public float centerX;
    public float centerY;
    public float radius;

    public Paint paint;

    public ColorCircleView(Context context) {
        super(context);
        initPaint();
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Integer division runs before the float conversion, so a width of 101 gives 50.0. The
            // radius is the smaller half, so 200x120 gives a centre of (100,60) and a radius of
            // 60.
            centerX = (right - left) / 2;
            centerY = (bottom - top) / 2;
            radius = centerX > centerY ? centerY : centerX;
            invalidate();
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
