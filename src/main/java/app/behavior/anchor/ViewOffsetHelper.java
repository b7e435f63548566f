package app.behavior.anchor;

import android.view.View;

/**
 * The offset state of a view laid out by ViewOffsetBehavior: the view, and the top and left that
 * layout gave it. (Material's own helper for this is private to the library.)
 */
public final class ViewOffsetHelper {
    public final View view;
    public int layoutTop;
    public int layoutLeft;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }
}
