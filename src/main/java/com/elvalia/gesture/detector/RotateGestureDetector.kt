package com.elvalia.gesture.detector

import android.content.Context
import android.view.MotionEvent
import kotlin.math.atan2

/**
 * Two-finger rotation detector: reports to the listener the angle change, in degrees, of the line between the
 * first two pointers since the last move event (rotationDegreesDelta; a clockwise turn on screen is negative).
 */
class RotateGestureDetector(context: Context, private val listener: OnRotateGestureListener) {

    interface OnRotateGestureListener {
        fun onRotate(detector: RotateGestureDetector): Boolean
    }

    open class SimpleOnRotateGestureListener : OnRotateGestureListener {
        override fun onRotate(detector: RotateGestureDetector): Boolean = false
    }

    var rotationDegreesDelta = 0f
        private set

    private var lastAngle = Float.NaN

    fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.pointerCount < 2 || event.actionMasked != MotionEvent.ACTION_MOVE) {
            // a pointer went down or up: start over from the next move
            lastAngle = Float.NaN
            return false
        }
        val angle = Math.toDegrees(atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)).toDouble()).toFloat()
        val last = lastAngle
        lastAngle = angle
        if (last.isNaN()) return false
        rotationDegreesDelta = ((last - angle + 540f) % 360f) - 180f
        return listener.onRotate(this)
    }
}
