package com.google.android.material.datepicker;

import android.view.View;

/**
 * The offset state of a view laid out by ViewOffsetBehavior: the view, and the top and left that
 * layout gave it. (Material's own helper for this is private to the library.)
 */
public final class l_2 {
    public final View o;
    public int p;
    public int q;

    public l_2(View view) {
        this.o = view;
    }
}
