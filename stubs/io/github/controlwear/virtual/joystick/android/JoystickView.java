/*
 * Stand-in for the virtual joystick library's JoystickView, which no registry here serves. It has
 * only what MainActivity uses: the inflation constructor, OnMoveListener and setOnMoveListener.
 * A touch reports the angle in whole degrees 0 to 359, counterclockwise from the right, and the
 * strength 0 to 100 (distance from the centre over the radius); releasing reports strength 0.
 */
package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private OnMoveListener listener;
    private final Paint paint = new Paint();
    private float knobX;
    private float knobY;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        knobX = w / 2f;
        knobY = h / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        float dx = event.getX() - cx, dy = cy - event.getY();
        int angle = 0, strength = 0;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            knobX = cx;
            knobY = cy;
        } else {
            knobX = event.getX();
            knobY = event.getY();
            angle = ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
            strength = (int) Math.min(100, 100 * Math.hypot(dx, dy) / radius);
        }
        if (listener != null) {
            listener.onMove(angle, strength);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(knobX, knobY, radius / 3, paint);
    }
}
