/*
 * Lets a CoordinatorLayout lay out one child under a ViewOffsetBehavior, then checks that the
 * child sits where its gravity and margin put it and that the behavior's offsetHelper recorded
 * that same top and left.
 */
package app.behavior.anchor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melravan.delivery.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewOffsetBehaviorTest {
    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void keepsLaidOutChildInPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        View child = new View(activity);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(50, 40);
        // In left-to-right layout, bottom-end gravity with a 10 px right margin gives left = width
        // − 50 − 10 and top = height − 40.
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.rightMargin = 10;
        ViewOffsetBehavior behavior = new ViewOffsetBehavior() { };
        lp.setBehavior(behavior);
        parent.addView(child, lp);
        activity.setContentView(parent);
        ShadowLooper.idleMainLooper();
        assertEquals(parent.getWidth() - 60, child.getLeft());
        assertEquals(parent.getHeight() - 40, child.getTop());
        // Equal values show the behavior recorded the laid-out position without moving the child.
        assertEquals(child.getTop(), behavior.offsetHelper.layoutTop);
        assertEquals(child.getLeft(), behavior.offsetHelper.layoutLeft);
    }
}
