/*
 * Tests the printer settings screen and the generated data binding. The bridge's
 * openPrinterSettings replaces the WebView with a MainFragment holding the printer layout, and
 * back hides the fragment container again and reloads the page. A second test inflates layouts,
 * binds them, and checks DataBinderMapperImpl's errors for a wrong tag and for a missing tag.
 */
package com.melravan.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
import android.view.View;
import androidx.databinding.DataBindingUtil;
import app.main.listeners.MainFragment;
import app.webbridge.WebAppBridge;
import binding.FragmentPrinterSettingBinding;
import binding.SplashScreenBinding;
import com.melravan.delivery.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import stubserver.DeliveryStubServer;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {
    @Test
    public void bridgeOpensPrinterScreenAndBackReloadsPage() throws Exception {
        // This class does not extend StubServerTest, so it opens its own stub and
        // try-with-resources closes it even when an assertion fails.
        try (DeliveryStubServer stub = TestSupport.startStub()) {
            MainActivity activity = TestSupport.startMainActivity().get();
            ((WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("Android")).openPrinterSettings();
            ShadowLooper.idleMainLooper();
            // The fragment is looked up by its container id, so the check covers what is actually
            // attached there.
            androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(shown instanceof MainFragment && shown.getView().isShown());
            assertTrue(DataBindingUtil.getBinding(shown.getView()) instanceof FragmentPrinterSettingBinding);
            // The WebView stays INVISIBLE rather than GONE while the printer screen is shown.
            assertEquals(View.INVISIBLE, activity.webView.getVisibility());

            // Going back hides the container, shows the WebView again and reloads it exactly once.
            activity.onBackPressed();
            assertEquals(View.GONE, MainActivity.fragmentContainer.getVisibility());
            assertEquals(View.VISIBLE, activity.webView.getVisibility());
            assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        }
    }

    @Test
    public void layoutsBindAndWrongTagsThrow() {
        // The binding checks run on a reset process with no stub server.
        TestSupport.resetProcess();
        LayoutInflater inflater = LayoutInflater.from(TestSupport.app());
        assertEquals(2131296409, androidx.databinding.library.R.id.dataBinding);
        View splash = inflater.inflate(R.layout.activity_splash_screen, null);
        SplashScreenBinding splashBinding = DataBindingUtil.bind(splash);
        // rootLayout is the inflated root view itself.
        assertSame(splash, splashBinding.rootLayout);
        // Binding stores the binding on the view, so getBinding returns the same object.
        assertSame(splashBinding, DataBindingUtil.getBinding(splash));
        View printer = inflater.inflate(R.layout.fragment_printer_setting, null);
        assertSame(printer, DataBindingUtil.<FragmentPrinterSettingBinding>bind(printer).getRoot());

        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        View wrong = inflater.inflate(R.layout.activity_splash_screen, null);
        // The splash root carries the tag "layout/activity_splash_screen_0", so asking for the
        // printer binder rejects it and names both layouts.
        assertEquals("The tag for fragment_printer_setting is invalid. Received: layout/activity_splash_screen_0",
                assertThrows(IllegalArgumentException.class,
                        () -> mapper.getDataBinder(null, wrong, R.layout.fragment_printer_setting)).getMessage());
        // With the tag cleared, the mapper fails with "view must have a tag".
        wrong.setTag(null);
        assertEquals("view must have a tag", assertThrows(RuntimeException.class,
                () -> mapper.getDataBinder(null, wrong, R.layout.activity_splash_screen)).getMessage());
    }
}
