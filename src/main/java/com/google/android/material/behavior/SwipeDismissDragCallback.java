/*
 * Drives horizontal swipe-to-dismiss for a SwipeDismissBehavior through ViewDragHelper callbacks.
 * Capturing a view records its starting left and the pointer. Drags are clamped to one view width
 * in the allowed directions and fade the view as it moves away. On release, the callback picks
 * between settling back and sliding off by one width, then either posts the behavior's settle
 * runnable or reports the dismissal directly. The callback shares the behavior's direction, alpha
 * distances, listener and drag helper. activePointerId stops a different pointer from capturing
 * while a drag is active.
 */
package com.google.android.material.behavior;

import android.view.View;
import android.view.ViewParent;

import androidx.customview.widget.ViewDragHelper;

import java.lang.reflect.Constructor;

public final class SwipeDismissDragCallback extends ViewDragHelper.Callback {
    public final SwipeDismissBehavior swipeBehavior;
    /**
     * originalX is the view's left at capture; all bounds and distances are measured from it.
     * activePointerId is INVALID_POINTER while nothing is captured.
     */
    public int originalX;
    public int activePointerId;

    public SwipeDismissDragCallback(SwipeDismissBehavior behavior) {
        this.swipeBehavior = behavior;
        this.activePointerId = ViewDragHelper.INVALID_POINTER;
    }

    @Override
    public final int clampViewPositionHorizontal(View child, int left, int dx) {
        boolean isRtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        SwipeDismissBehavior behavior = this.swipeBehavior;
        
        int leftBound, rightBound;
        int direction = behavior.swipeDirection;
        
        // START_TO_END allows travel toward the end only (right in LTR, left in RTL). END_TO_START
        // allows the start only, and any other value allows both ways. For example, originalX 100,
        // width 300, START_TO_END in LTR clamps left to [100, 400].
        if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END) {
            if (isRtl) {
                leftBound = this.originalX - child.getWidth();
                rightBound = this.originalX;
            } else {
                leftBound = this.originalX;
                rightBound = this.originalX + child.getWidth();
            }
        } else if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START) {
            if (isRtl) {
                leftBound = this.originalX;
                rightBound = this.originalX + child.getWidth();
            } else {
                leftBound = this.originalX - child.getWidth();
                rightBound = this.originalX;
            }
        } else {
            leftBound = this.originalX - child.getWidth();
            rightBound = this.originalX + child.getWidth();
        }
        
        // Clamps left into [leftBound, rightBound]. Example: originalX 100, width 300,
        // END_TO_START in LTR gives [-200, 100], so a left of 450 becomes 100.
        return Math.min(Math.max(leftBound, left), rightBound);
    }

    @Override
    public final int clampViewPositionVertical(View child, int top, int dy) {
        // Returning the current top locks vertical motion, so the view never moves up or down
        // during a drag.
        return child.getTop();
    }

    @Override
    public final int getViewHorizontalDragRange(View child) {
        // Reporting the width as the horizontal range lets ViewDragHelper treat the view as
        // horizontally draggable; a zero-width view reports no range.
        return child.getWidth();
    }

    @Override
    public final void onViewCaptured(View child, int pointerId) {
        this.activePointerId = pointerId;
        this.originalX = child.getLeft();
        
        ViewParent parent = child.getParent();
        if (parent != null) {
            // Stops ancestors from intercepting the rest of the gesture once the view is captured.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public final void onViewDragStateChanged(int state) {
        SwipeDismissBehavior.OnDismissListener listener = this.swipeBehavior.listener;
        // The listener hears every drag state; without a listener nothing is told.
        if (listener != null) {
            listener.onDragStateChanged(state);
        }
    }

    @Override
    public final void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
        float width = child.getWidth();
        
        float startAlphaPixels = width * this.swipeBehavior.alphaStartSwipeDistance;
        float endAlphaPixels = width * this.swipeBehavior.alphaEndSwipeDistance;
        float dist = Math.abs(left - this.originalX);

        // Example: width 200 with start 0.1 and end 0.6 gives thresholds of 20 and 120 pixels. A
        // drag of 70 then gives fraction (70 - 20) / 100 = 0.5 and alpha 0.5.
        if (dist <= startAlphaPixels) {
            child.setAlpha(1.0f);
        } else if (dist >= endAlphaPixels) {
            child.setAlpha(0.0f);
        } else {
            // Fade out linearly between the start and end distances.
            float fraction = (dist - startAlphaPixels) / (endAlphaPixels - startAlphaPixels);
            float alpha = 1.0f - fraction;
            alpha = Math.min(Math.max(0.0f, alpha), 1.0f);
            child.setAlpha(alpha);
        }
    }

    @Override
    public final void onViewReleased(View child, float xvel, float yvel) {
        // Dismissal is assumed, then ruled out. With any horizontal velocity, only the fling's
        // direction matters, however short the drag. With none, the view must have moved at least
        // half its width, rounded. Example: width 300 needs 150 pixels, so a drag of 149 settles
        // back.
        boolean shouldDismiss = true;
        this.activePointerId = ViewDragHelper.INVALID_POINTER;
        int width = child.getWidth();
        SwipeDismissBehavior behavior = this.swipeBehavior;
        
        if (xvel != 0.0f) {
            boolean isRtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int direction = behavior.swipeDirection;
            
            // A fling only dismisses when it points in an allowed direction.
            if (!(direction == SwipeDismissBehavior.SWIPE_DIRECTION_ANY
                    || (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && (isRtl ? xvel < 0.0f : xvel > 0.0f))
                    || (direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && (isRtl ? xvel > 0.0f : xvel < 0.0f)))) {
                shouldDismiss = false;
            }
        } else {
            int currentX = child.getLeft();
            if (Math.abs(currentX - this.originalX) < Math.round(child.getWidth() * 0.5f)) {
                shouldDismiss = false;
            }
        }
        
        int finalX;
        if (shouldDismiss) {
             // A leftward fling, or a left edge below originalX, sends the view left; otherwise it
             // goes right. Example: originalX 100 and width 300 settle at -200 or 400.
             boolean isLeft = xvel < 0.0f || child.getLeft() < this.originalX;
             if (isLeft) {
                 finalX = this.originalX - width;
             } else {
                 finalX = this.originalX + width;
             }
        } else {
            finalX = this.originalX;
        }
        
        // settleCapturedViewAt returns true while motion remains, and the settle runnable
        // continues it each frame. False means the view already sits at finalX, so a dismissal is
        // reported at once.
        if (behavior.viewDragHelper.settleCapturedViewAt(finalX, child.getTop())) {
            Runnable settleRunnable = newSettleRunnable(behavior, child, shouldDismiss);
            child.postOnAnimation(settleRunnable);
        } else if (shouldDismiss) {
            SwipeDismissBehavior.OnDismissListener listener = behavior.listener;
            if (listener != null) {
                listener.onDismiss(child);
            }
        }
    }

    @Override
    public final boolean tryCaptureView(View child, int pointerId) {
        int activePointerId = this.activePointerId;
        return (activePointerId == ViewDragHelper.INVALID_POINTER || activePointerId == pointerId) && this.swipeBehavior.canSwipeDismissView(child);
    }

    /**
     * The behavior's own SettleRunnable, which continues the settle each animation frame and tells
     * the listener of a dismissal at its end. The library keeps that class private to the
     * behavior, so it is reached through its package constructor by reflection.
     */
    static Runnable newSettleRunnable(SwipeDismissBehavior behavior, View child, boolean dismiss) {
        try {
            Constructor<?> constructor = Class.forName(SwipeDismissBehavior.class.getName() + "$SettleRunnable")
                    .getDeclaredConstructor(SwipeDismissBehavior.class, View.class, boolean.class);
            constructor.setAccessible(true);
            return (Runnable) constructor.newInstance(behavior, child, dismiss);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure is wrapped in IllegalStateException and thrown out of
            // onViewReleased.
            throw new IllegalStateException(e);
        }
    }
}
