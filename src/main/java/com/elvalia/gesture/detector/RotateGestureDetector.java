/*
 * Between events it keeps whether two pointers are down and the last angle between them. A move
 * computes the wrapped difference and calls the listener, which reads it back through
 * getRotationDegreesDelta. Only pointers 0 and 1 are measured.
 */
package com.elvalia.gesture.detector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger rotation: on each move of two pointers it reports the angle change since the last event, in degrees,
 * positive when the fingers turn counter-clockwise on screen.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener listener;
    private boolean active;
    private float previousAngle;
    private float rotationDegreesDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public float getRotationDegreesDelta() {
        return rotationDegreesDelta;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A further pointer going down resets the baseline to the angle now.
                active = event.getPointerCount() >= 2;
                if (active) previousAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!active || event.getPointerCount() < 2) break;
                // Example: previous 170, now -170, so 340 % 360 = 340, +540 = 880, % 360 = 160,
                // -180 = -20; adding 540 keeps a negative Java remainder positive.
                float angle = angle(event);
                // wrapped to -180..180 so crossing the +-180 line is not a full turn
                rotationDegreesDelta = ((previousAngle - angle) % 360 + 540) % 360 - 180;
                previousAngle = angle;
                // The listener's answer becomes the result of the event.
                return listener.onRotate(this);
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the gesture; it resumes only on a new pointer down with
                // at least two pointers.
                active = false;
                break;
            default:
                break;
        }
        return active;
    }

    private static float angle(MotionEvent event) {
        // The angle of the line from pointer 0 to pointer 1, from -180 to 180, with y growing
        // downwards.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
