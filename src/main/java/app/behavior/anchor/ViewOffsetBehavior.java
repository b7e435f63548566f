/*
 * Lays the child out through CoordinatorLayout's normal layout, then records the child's laid-out
 * top and left in a ViewOffsetHelper. It then moves the view back to those recorded coordinates
 * with a target offset of zero.
 */
package app.behavior.anchor;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior<View> {
    public ViewOffsetHelper offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View v, int layoutDirection) {
        defaultLayoutChild(coordinatorLayout, v, layoutDirection);
        // The helper is created on the first layout and reused afterwards, so it keeps referring
        // to the first view it was given.
        if (offsetHelper == null) {
            offsetHelper = new ViewOffsetHelper(v);
        }
        // Remember the laid-out position, then reapply the offsets relative to it.
        ViewOffsetHelper helper = offsetHelper;
        View target = helper.view;
        helper.layoutTop = target.getTop();
        helper.layoutLeft = target.getLeft();

        ViewOffsetHelper layoutHelper = offsetHelper;
        View view = layoutHelper.view;
        int targetY = 0;
        // Because layoutTop was just read from the same view, the difference is zero unless the
        // view moved in between. Example: layoutTop 40 and current top 40 give 0 - 0 = 0.
        int offsetY = targetY - (view.getTop() - layoutHelper.layoutTop);
        view.offsetTopAndBottom(offsetY);
        view.offsetLeftAndRight(0 - (view.getLeft() - layoutHelper.layoutLeft));

        // Returning true tells CoordinatorLayout that the behavior handled the child's layout.
        return true;
    }

    public void defaultLayoutChild(CoordinatorLayout coordinatorLayout, View child, int layoutDirection) {
        coordinatorLayout.onLayoutChild(child, layoutDirection);
    }
}
