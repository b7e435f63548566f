/*
 * Checks that starting MainActivity, with the stub server from StubServerTest running, loads the
 * delivery home page into its WebView.
 */
package com.melravan.delivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melravan.delivery.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends StubServerTest {
    @Test
    public void startLoadsDeliveryHomeInWebView() {
        MainActivity activity = TestSupport.startMainActivity().get();
        // The shadow records the last URL passed to the WebView, so this checks the request made,
        // not a rendered page.
        assertEquals("https://store.example/delivery", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
