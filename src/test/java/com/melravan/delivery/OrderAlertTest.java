/*
 * Tests order alerts end to end. The push helpers pass data maps to FirebaseMessageService, which
 * stores the order in PreferenceStore under keys prefixed "delivery_order_alert_" and records a
 * start of DeliveryOrderAlertService. The tests then run that service by hand from the recorded
 * start Intent. Ringing is checked through PlaybackController's current player and its data
 * source, and notifications through the NotificationManager shadow. MainActivity's static alert
 * and resume dialogs are checked by walking their views and clicking buttons by label. The last
 * test picks a tone through the bridge's settings dialog and checks that the next order rings with
 * it.
 */
package com.melravan.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.webbridge.WebAppBridge;
import com.google.firebase.messaging.RemoteMessage;
import com.melravan.delivery.Service.DeliveryOrderAlertService;
import com.melravan.delivery.Service.FirebaseMessageService;
import com.melravan.delivery.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import playback.PlaybackController;
import prefs.PreferenceStore;
import web.UrlCodec;

/** Order alerts and tone settings, through pushes, the alert service and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OrderAlertTest extends StubServerTest {
    /**
     * Takes alternating keys and values, so an odd count throws at kv[i + 1]. Each push uses a
     * fresh service, and the main looper is idled so posted work such as dialogs and stops
     * finishes before the caller asserts.
     */
    static void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        Robolectric.buildService(FirebaseMessageService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends an order push with every field the notification and dialog display. The title comes
     * from the id, so "A17" gives "Commande A17".
     */
    static void orderPush(String id) {
        push("type", "delivery_new_order", "unique_order_id", id, "title", "Commande " + id, "message", "Prête",
                "store_name", "Roma", "order_total", "12 €", "payment_method", "Espèces",
                "delivery_address", "1 rue Haute", "items_summary", "2 pizzas", "customer_name", "Léa",
                "customer_phone", "0600");
    }

    /** The next start of DeliveryOrderAlertService, other services skipped. */
    static Intent nextAlertStart() {
        // The loop condition does all the work. It discards recorded starts of other services
        // until one for DeliveryOrderAlertService appears, or returns null once the queue is
        // empty.
        Intent started;
        while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(DeliveryOrderAlertService.class.getName())) {
        }
        return started;
    }

    static ServiceController<DeliveryOrderAlertService> runAlertService() {
        // This is the first start, with startId 1. The tests restart the same instance later with
        // ids 2 and 3.
        return Robolectric.buildService(DeliveryOrderAlertService.class, nextAlertStart()).create().startCommand(0, 1);
    }

    static DataSource tone(int raw) {
        // A tone is identified by the Uri PlaybackController builds for a raw resource, so data
        // sources can be compared directly.
        return DataSource.toDataSource(TestSupport.app(), PlaybackController.toneUri(TestSupport.app(), raw));
    }

    static DataSource ringing() {
        // Fails at once if nothing is playing, and otherwise returns what the current player is
        // playing.
        assertTrue(PlaybackController.isPlaying());
        return shadowOf(PlaybackController.currentPlayback()).getDataSource();
    }

    static String pref(String key) {
        // Every stored alert field shares this prefix, so pref("title") reads
        // "delivery_order_alert_title".
        return PreferenceStore.getString("delivery_order_alert_" + key);
    }

    /** The app's notifications, after checking that each one's channel exists. */
    static ShadowNotificationManager notifications() {
        NotificationManager manager = TestSupport.app().getSystemService(NotificationManager.class);
        // Every posted notification must name a channel that has been created.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        }
        return shadowOf(manager);
    }

    /** The texts under v, one a line; clicks the view whose text is click. */
    static String texts(View v, String click) {
        // Walks the views depth first. A TextView adds its text and a newline, then child views
        // add theirs in order, so the returned string lists every label from top to bottom.
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i), click));
        }
        // Any view whose whole collected text is exactly the label gets clicked, which matches the
        // button carrying that text.
        if (all.toString().equals(click + "\n")) {
            v.performClick();
            ShadowLooper.idleMainLooper();
        }
        return all.toString();
    }

    static String clickInAlert(String button) {
        // The alert dialog is a static on MainActivity, and its decor view holds the title,
        // message and buttons, so all of them are searched.
        return texts(MainActivity.orderAlertDialog.getWindow().getDecorView(), button);
    }

    @Test
    public void orderPushesRingUntilAStopForTheirOrder() {
        // No order reference, logged out: dropped.
        push("type", "delivery_new_order", "title", "Commande", "message", "disponible");
        // This push has no order reference and no one is logged in, so no alert service start is
        // recorded.
        assertNull(nextAlertStart());
        assertEquals(0, notifications().size());
        orderPush("A17");
        // The order is stored before the alert service runs.
        assertEquals("A17", pref("unique_order_id"));
        ServiceController<DeliveryOrderAlertService> service = runAlertService();
        orderPush("B42");
        // Restarting the same instance with B42 replaces the A17 fields, as the stored table
        // shows.
        service.withIntent(nextAlertStart()).startCommand(0, 2);
        // Pairs of key suffix and expected value. order_id stays empty because the push carried
        // only unique_order_id.
        String[] stored = {"order_id", "", "unique_order_id", "B42", "title", "Commande B42", "message", "Prête",
                "store", "Roma", "total", "12 €", "payment", "Espèces", "address", "1 rue Haute", "items", "2 pizzas",
                "customer", "Léa", "phone", "0600", "source", "fcm-delivery-order-alert"};
        for (int i = 0; i < stored.length; i += 2) {
            // The key is the assertion message, so a failure names the field that differs.
            assertEquals(stored[i], stored[i + 1], pref(stored[i]));
        }
        assertTrue(PreferenceStore.getBoolean("delivery_order_alert_pending"));
        assertNotNull(pref("received_at"));
        ShadowService shadow = shadowOf(service.get());
        Notification n = shadow.getLastForegroundNotification();
        assertEquals("Commande B42", n.extras.getString(Notification.EXTRA_TITLE));
        // The text joins total, order id and store with bullets, for example "12 € • B42 • Roma".
        assertEquals("12 € • B42 • Roma", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Commande : B42\nStore : Roma\nTotal : 12 €\nPaiement : Espèces\nAdresse : 1 rue Haute\n"
                + "Client : Léa\nTéléphone : 0600\nArticles : 2 pizzas\n\nPrête",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Voir la commande", n.actions[0].title);
        assertEquals("Arrêter sonnerie", n.actions[1].title);
        // With no tone chosen, the alert rings alert_1.
        assertEquals(tone(R.raw.alert_1), ringing());
        assertTrue(PreferenceStore.getBoolean("sms_token"));
        // Two notifications are up: the foreground one and a second with id 52203. That second
        // one's content Intent carries the encoded delivery URL under "URL".
        assertEquals(2, notifications().size());
        assertEquals(UrlCodec.encode("https://courier-app.example/delivery"),
                shadowOf(notifications().getNotification(52203).contentIntent).getSavedIntent().getStringExtra("URL"));

        // A stop naming A17, which is no longer the current order, is ignored: ringing goes on and
        // B42 stays stored.
        push("stop_playing", "yes", "unique_order_id", "A17");
        assertNull(nextAlertStart());
        ringing();
        assertEquals("B42", pref("unique_order_id"));
        // Cancelling the current order stops ringing and clears its id at once. The start it
        // records then makes the service leave the foreground and stop itself.
        push("type", "order_cancelled", "unique_order_id", "B42");
        assertFalse(PlaybackController.isPlaying());
        assertNull(pref("unique_order_id"));
        service.withIntent(nextAlertStart()).startCommand(0, 3);
        assertTrue(shadow.isForegroundStopped() && shadow.isStoppedBySelf());
        assertEquals(0, notifications().size());
    }

    @Test
    public void stopRunnableEndsTheAlertThreeAndAHalfSecondsAfterTheLastStart() {
        orderPush("A17");
        ServiceController<DeliveryOrderAlertService> service = runAlertService();
        // The second start comes 2000 ms after the first. Ringing still runs at 3499 ms after it
        // and ends at 3500 ms, so the stop timer restarts with each start and does not count from
        // the first one.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        orderPush("B42");
        service.withIntent(nextAlertStart()).startCommand(0, 2);
        ShadowLooper.idleMainLooper(3499, TimeUnit.MILLISECONDS);
        ringing();
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(PlaybackController.isPlaying());
        assertNull(pref("unique_order_id"));
        assertTrue(shadowOf(service.get()).isForegroundStopped() && shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notifications().size());
    }

    @Test
    public void resumedActivityShowsTheAlertDialogAndItsButtonsWork() {
        ActivityController<MainActivity> activity = TestSupport.startMainActivity();
        orderPush("A17");
        // The reference is kept because later steps replace MainActivity.orderAlertDialog with new
        // dialogs.
        AlertDialog dialog = MainActivity.orderAlertDialog;
        ringing();
        // FERMER only closes the dialog; the next resume shows the pending alert again.
        assertTrue(clickInAlert("FERMER").contains("12 €  ›  A17  ›  Roma\nCommande : A17\nStore : Roma\n"
                + "Total : 12 €\nPaiement : Espèces\nAdresse : 1 rue Haute\nClient : Léa\nTéléphone : 0600\n"
                + "Articles : 2 pizzas\nPrête\n"));
        assertFalse(dialog.isShowing());
        activity.pause().resume();
        ringing();
        assertTrue(MainActivity.orderAlertDialog.isShowing());
        clickInAlert("ARRÊTER LA SONNERIE");
        // ARRÊTER LA SONNERIE clears the static dialog, the ringing and the stored order id.
        assertNull(MainActivity.orderAlertDialog);
        assertFalse(PlaybackController.isPlaying());
        assertNull(pref("unique_order_id"));
        // A stop push closes the dialog.
        orderPush("B42");
        dialog = MainActivity.orderAlertDialog;
        // A stop with no order id ends the current alert and closes its dialog.
        push("stop_playing", "yes");
        assertFalse(dialog.isShowing());
        orderPush("C7");
        // VOIR LA COMMANDE loads the delivery page in the WebView, clears the dialog and stops the
        // ringing.
        clickInAlert("VOIR LA COMMANDE");
        assertEquals("https://courier.example/delivery", shadowOf(activity.get().webView).getLastLoadedUrl());
        assertNull(MainActivity.orderAlertDialog);
        assertFalse(PlaybackController.isPlaying());
    }

    @Test
    public void resumeDialogStopsTheRingingAndItsDismissalFetchesTheConfig() {
        ActivityController<MainActivity> activity = TestSupport.startMainActivity();
        // A delivery reference without an order id rings but stores no alert to show.
        push("type", "delivery_new_order", "delivery_id", "D9");
        runAlertService();
        // Because no order was stored, resuming shows resumeDialog instead of the order alert.
        activity.pause().resume();
        AlertDialog resume = MainActivity.resumeDialog;
        assertTrue(resume.isShowing());
        assertNull(MainActivity.orderAlertDialog);
        // The positive button closes the dialog, stops the ringing and starts a config fetch.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(resume.isShowing());
        assertFalse(PlaybackController.isPlaying());
        // The fetch is asynchronous, so this polls up to 5 seconds for has_socket. api_domain is
        // then the stub's API URL with "api/" removed.
        TestSupport.idleUntil(() -> PreferenceStore.getBoolean("has_socket"), 5000);
        assertEquals(stub.apiUrl().replace("api/", ""), PreferenceStore.getString("api_domain"));
    }

    @Test
    public void generalPushWhenLoggedInPostsANotificationOpeningItsUrl() {
        // General notifications are posted only while logged_in is true, and they do not start the
        // alert service.
        PreferenceStore.putBoolean("logged_in", true);
        push("general_notification", "yes", "title", "Promo", "message", "Deux pour un",
                "click_action", "https://store.example/promo");
        assertNull(nextAlertStart());
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("delivery_orders", n.getChannelId());
        assertEquals("Promo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Deux pour un", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The notification's Intent opens MainActivity, and resolveInitialUrl takes the page URL
        // from it.
        assertEquals("https://store.example/promo", MainActivity.resolveInitialUrl(open, true));
    }

    @Test
    public void pickedToneIsSavedCheckedAndRungByOrderAlerts() {
        List<MediaPlayer> previews = new ArrayList<>();
        // Every MediaPlayer created is recorded, so the last entry is always the latest tone
        // preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(player));
        MainActivity activity = TestSupport.startMainActivity().get();
        WebAppBridge bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        bridge.openPushNotificationToneSettings();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 8 is "Chime 2", and picking it starts a preview right away.
        dialog.getListView().performItemClick(null, 8, 8);
        MediaPlayer preview = previews.get(previews.size() - 1);
        assertEquals(tone(R.raw.chime_2), shadowOf(preview).getDataSource());
        assertTrue(preview.isPlaying());
        // The positive button saves the pick, closes the dialog and stops the preview.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing() || preview.isPlaying());

        bridge.openPushNotificationToneSettings();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Reopening the dialog checks the saved tone.
        assertEquals(8, list.getCheckedItemPosition());
        assertEquals("Chime 2", list.getAdapter().getItem(8));
        list.performItemClick(null, 2, 2);
        preview = previews.get(previews.size() - 1);
        // A preview that plays to its end leaves the player reset for the next pick.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(preview).getState());
        // Entry 3 is picked and then cancelled. The negative button discards it, so the reopened
        // list still checks entry 8.
        list.performItemClick(null, 3, 3);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing() || preview.isPlaying());
        bridge.openPushNotificationToneSettings();
        assertEquals(8, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());

        orderPush("A17");
        // Order alerts now ring with the saved tone, not alert_1.
        assertEquals(tone(R.raw.chime_2), ringing());
    }
}
