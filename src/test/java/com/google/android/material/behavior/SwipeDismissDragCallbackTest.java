/*
 * Gives a SwipeDismissBehavior a drag helper built on SwipeDismissDragCallback and sends it raw
 * touches on a 100×100 child with a 20 px left margin. One gesture released under half the width
 * settles back, and a second is clamped, faded, released past half and dismissed. The clock
 * advances between events, so no release counts as a fling.
 */
package com.google.android.material.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.widget.ViewDragHelper;

import com.melravan.delivery.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissDragCallbackTest {
    /**
     * Written by the dismiss listener; stays null until a dismiss.
     */
    private View dismissed;
    private SwipeDismissBehavior<View> behavior;
    private CoordinatorLayout parent;
    private View child;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void dragClampsFadesSettlesAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new CoordinatorLayout(activity);
        child = new View(activity);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(100, 100);
        lp.leftMargin = 20;
        behavior = new SwipeDismissBehavior<>();
        // The checks that follow show this direction keeps the child's left between its start, 20,
        // and one width further, 120.
        behavior.setSwipeDirection(0);
        // Fade bounds are fractions of the 100 px width: fading starts 10 px past the start and
        // ends at 60 px.
        behavior.setStartAlphaSwipeDistance(0.1f);
        behavior.setEndAlphaSwipeDistance(0.6f);
        behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            public void onDismiss(View view) { dismissed = view; }
            public void onDragStateChanged(int state) { }
        });
        // The test builds the helper itself, so the callback it drives is
        // SwipeDismissDragCallback.
        behavior.viewDragHelper = ViewDragHelper.create(parent, new SwipeDismissDragCallback(behavior));
        lp.setBehavior(behavior);
        parent.addView(child, lp);
        activity.setContentView(parent);
        ShadowLooper.idleMainLooper();

        // Under half the width: back to the start.
        touch(ACTION_DOWN, 50);
        touch(ACTION_MOVE, 90);
        touch(ACTION_UP, 90);
        // Down at 50 and move to 90 drag the child 40 px, from 20 to 60; it stays at 60 until the
        // looper runs the settle.
        assertEquals(60, child.getLeft());
        ShadowLooper.idleMainLooper(1, SECONDS);
        // 40 px is under half the 100 px width, so it settles back to the start.
        assertEquals(20, child.getLeft());
        assertNull(dismissed);

        touch(ACTION_DOWN, 50);
        touch(ACTION_MOVE, 0); // direction 0: left in [20, 120]
        assertEquals(20, child.getLeft());
        assertEquals(1f, child.getAlpha(), 0);
        // Moves count from the last pointer position, not from the down: the move to 0 was clamped
        // at 20, so 35 px more gives 55. Alpha: 55 − 20 = 35 px past start, (35 − 10) / 50 = 0.5
        // faded.
        touch(ACTION_MOVE, 35);
        assertEquals(55, child.getLeft());
        assertEquals(0.5f, child.getAlpha(), 0.001f); // fades from 10 px to 60 px
        touch(ACTION_MOVE, 400);
        assertEquals(120, child.getLeft());
        assertEquals(0f, child.getAlpha(), 0);
        // From 120, moving back 40 px leaves left at 80, 60 px past start and over half the width,
        // so the release settles toward 120.
        touch(ACTION_MOVE, 360);
        touch(ACTION_UP, 360);
        assertNull(dismissed);
        // The dismiss is reported only once the settle has finished, not at release.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(120, child.getLeft());
        assertSame(child, dismissed);
    }

    // Slowly (no fling), straight to the behavior: with Material 1.4, CoordinatorLayout 1.3's
    // dispatch drops the pointer at capture (the library's own callback too).
    private void touch(int action, float x) {
        // Five idle seconds before each event keep the release velocity near zero, so the release
        // is judged by distance alone, and any earlier settle finishes first.
        ShadowLooper.idleMainLooper(5, SECONDS);
        long now = android.os.SystemClock.uptimeMillis();
        // y 50 is inside the child's 100 px height, so the down lands on the child.
        behavior.onTouchEvent(parent, child, MotionEvent.obtain(now, now, action, x, 50, 0));
    }
}
