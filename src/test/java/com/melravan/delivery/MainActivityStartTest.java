package com.melravan.delivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melravan.delivery.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.DeliveryStubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private DeliveryStubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
    }

    @After
    public void tearDown() throws Exception {
        stub.close();
    }

    @Test
    public void startLoadsDeliveryHomeInWebView() {
        MainActivity activity = TestSupport.startMainActivity().get();
        assertEquals("https://store.example/delivery", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
