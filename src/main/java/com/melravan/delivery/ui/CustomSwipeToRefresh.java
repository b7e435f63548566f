/*
 * Wraps SwipeRefreshLayout without changing its behaviour, under a class name that activity_main
 * can use.
 */
package com.melravan.delivery.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The pull-to-refresh layout around the WebView of activity_main. */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    public CustomSwipeToRefresh(Context context) {
        super(context);
    }

    /**
     * The (Context, AttributeSet) constructor is the one that layout inflation calls.
     */
    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
