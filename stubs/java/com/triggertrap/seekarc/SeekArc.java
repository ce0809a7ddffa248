/*
 * Touch drags, taken only while seeking is on, become progress: atan2 gives the angle around the
 * centre, negative angles gain 360, and that share of the circle times max is rounded and clamped
 * by setProgress before the listener hears it with fromUser true. With max 100, a touch straight
 * right of centre gives 90 degrees and progress 25.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the SeekArc library view, which no registry serves: a full circle whose progress
 * the user drags around it. Seeking is off until setViewEnabled(true); progress set from code is
 * not reported as a user change. The maximum is the view's android:max.
 */
public class SeekArc extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int SWEEP_ANGLE = 360;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        /** The user starts dragging. */
        void onStartTrackingTouch(SeekArc seekArc);

        /** The user stops dragging. */
        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private OnSeekArcChangeListener listener;
    private boolean viewEnabled;
    private int max = 100;
    private int progress;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            int maxRes = attrs.getAttributeResourceValue(ANDROID_NS, "max", 0);
            max = maxRes != 0 ? getResources().getInteger(maxRes)
                    : attrs.getAttributeIntValue(ANDROID_NS, "max", max);
        }
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    /** Tells whether the user may seek. */
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getSweepAngle() {
        return SWEEP_ANGLE;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!viewEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return false;
        }
    }

    /** Turns a touch point into progress, clockwise from the top of the circle. */
    private void updateFromTouch(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (angle < 0) {
            angle += 360;
        }
        setProgress((int) Math.round(angle / SWEEP_ANGLE * max));
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        arcPaint.setColor(0xFF9E9E9E);
        canvas.drawArc(arcBounds, -90, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(viewEnabled ? 0xFFE8671B : 0xFF616161);
        canvas.drawArc(arcBounds, -90, SWEEP_ANGLE * (float) progress / max, false, arcPaint);
    }
}
