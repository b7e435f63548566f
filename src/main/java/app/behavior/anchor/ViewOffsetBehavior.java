package app.behavior.anchor;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.datepicker.l_2;

/**
 * Lays the child out through CoordinatorLayout, then measures offsets from where that layout
 * placed it. The helper is created on the first layout and reused afterwards.
 */
public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior<View> {
    public l_2 offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View v, int layoutDirection) {
        defaultLayoutChild(coordinatorLayout, v, layoutDirection);
        if (offsetHelper == null) {
            offsetHelper = new l_2(v);
        }
        // Remember the laid-out position, then reapply the offsets relative to it.
        l_2 helper = offsetHelper;
        View target = helper.o;
        helper.p = target.getTop();
        helper.q = target.getLeft();

        l_2 layoutHelper = offsetHelper;
        View view = layoutHelper.o;
        int targetY = 0;
        // The target offset is 0 on both axes relative to the position just recorded, so the view
        // stays where layout put it.
        int offsetY = targetY - (view.getTop() - layoutHelper.p);
        view.offsetTopAndBottom(offsetY);
        view.offsetLeftAndRight(0 - (view.getLeft() - layoutHelper.q));

        // Returning true tells CoordinatorLayout that this behavior has laid out the child.
        return true;
    }

    public void defaultLayoutChild(CoordinatorLayout coordinatorLayout, View child, int layoutDirection) {
        coordinatorLayout.onLayoutChild(child, layoutDirection);
    }
}
