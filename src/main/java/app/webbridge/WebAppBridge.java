/*
 * Gives page JavaScript native actions through @JavascriptInterface methods: login and logout
 * state in PreferenceStore, push-token lookup and registration, NotificationService start and
 * stop, external links, image picking and a notification-tone picker. All five login entry points,
 * including the store-owner aliases, lead to handleLogin. handleLogin stores the credentials,
 * registers the push token at once, then schedules LoginTask retries on a new thread and on the
 * main looper. Interface calls arrive off the UI thread, so UI work is posted with runOnUiThread
 * or a main-looper Handler. The static activeDialog and refreshTriggered are shared by every
 * bridge in the process.
 */
package app.webbridge;

import tasks.BridgeUiTask;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import app.main.listeners.MainActivityDialogClickListener;
import app.main.listeners.MainActivityTask;

import com.melravan.delivery.R;
import com.melravan.delivery.Service.NotificationService;
import com.melravan.delivery.ui.ImagePickerActivity;
import com.melravan.delivery.ui.MainActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import prefs.PreferenceStore;

import socket.NotificationController;

import push.AppLauncher;

import host.HostContext;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

public final class WebAppBridge {
    public final Context context;
    public final HostContext host;
    /**
     * Static, so openImagePicker on any bridge dismisses the dialog stored here, whichever bridge
     * stored it.
     */
    public static AlertDialog activeDialog;
    public MaterialAlertDialogBuilder dialogBuilder;
    public View rootView;
    public final WebView webView;

    /**
     * Process-wide once-only guard for refreshHomeAfterLogin. It is volatile, so a write made on
     * one bridge thread is seen by later calls. Nothing in this class resets it.
     */
    public static volatile boolean refreshTriggered;

    public WebAppBridge(Context context, WebView webView, HostContext host) {
        this.context = context;
        this.webView = webView;
        this.host = host;
        // The new instance is discarded; getNativePushContext, refreshNativePushToken and
        // handleLogin each build one again at their start.
        new PreferenceStore(context);
    }

    // ── JavaScript-exposed methods ────────────────────────────────────────────

    @JavascriptInterface
    public void logoutStoreOwner() {
        logoutDelivery();
    }

    @JavascriptInterface
    public void onStoreOwnerLoggedIn(String ignored) {
        onDeliveryLoggedIn(ignored);
    }

    @JavascriptInterface
    public void onStoreOwnerLoggedInWithToken(String token, String userId) {
        onDeliveryLoggedInWithToken(token, userId);
    }

    @JavascriptInterface
    public void logoutDelivery() {
        // Only these four keys are removed; fcm_token, has_socket and delivery_resume_confirmed,
        // written elsewhere in this class, stay stored.
        PreferenceStore.remove("logged_in");
        PreferenceStore.remove("auth_token");
        PreferenceStore.remove("UserId");
        PreferenceStore.remove("push_registered_context");
    }

    @JavascriptInterface
    public void onDeliveryLoggedIn(String token) {
        handleLogin(token, null);
    }

    @JavascriptInterface
    public void onDeliveryLoggedInWithToken(String token, String userId) {
        handleLogin(token, userId);
    }

    @JavascriptInterface
    public void onWebSessionAuthenticated(String userId) {
        // Passes a null token, so only the user id is stored, and an earlier auth_token is left
        // untouched.
        handleLogin(null, userId);
    }

    @JavascriptInterface
    public String getNativePushContext() {
        Context context = this.context;
        try {
            new PreferenceStore(context);
            JSONObject pushContext = new JSONObject();
            String fcmToken = PreferenceStore.getString("fcm_token");
            // A blank cached token is recorded as token_available=false before the wait; the
            // awaited result goes into the reply but is not written to the store here.
            if (isBlank(fcmToken)) {
                PreferenceStore.putBoolean("token_available", Boolean.FALSE);
                fcmToken = AppLauncher.awaitPushToken(context.getApplicationContext(), "webview-native-context-missing-token", 6500L);
            }
            String installationId = PreferenceStore.getDeviceId(context);
            String installationIdValue = PreferenceStore.getInstallationId(context);
            pushContext.put("native_available", true);
            pushContext.put("platform", "android-store-webview");
            pushContext.put("app_platform", "android-store-webview");
            pushContext.put("app_role", "delivery");
            // The same token goes under three keys, and a null value becomes "", so the page
            // receives strings.
            pushContext.put("push_token", fcmToken != null ? fcmToken : "");
            pushContext.put("fcm_token", fcmToken != null ? fcmToken : "");
            pushContext.put("device_token", fcmToken != null ? fcmToken : "");
            pushContext.put("device_id", installationId != null ? installationId : "");
            pushContext.put("installation_id", installationIdValue != null ? installationIdValue : "");
            pushContext.put("app_package", context.getPackageName());
            return pushContext.toString();
        } catch (Throwable t) {
            Log.e("WebAppInterface", "getNativePushContext failed", t);
            return "{}";
        }
    }

    @JavascriptInterface
    public String refreshNativePushToken() {
        Context context = this.context;
        try {
            new PreferenceStore(context);
            // Asks for a token on every call, whatever is cached; a null result and a thrown error
            // both reach the page as an empty string.
            String token = AppLauncher.awaitPushToken(context.getApplicationContext(), "webview-explicit-refresh", 6500L);
            return token != null ? token : "";
        } catch (Throwable t) {
            Log.e("WebAppInterface", "refreshNativePushToken failed", t);
            return "";
        }
    }

    @JavascriptInterface
    public void refreshHomeAfterLogin(String userId) {
        try {
            if (refreshTriggered) {
                Log.d("WebAppInterface", "refreshHomeAfterLogin ignored: already triggered for this app process");
                return;
            }
            refreshTriggered = true;
            Log.d("WebAppInterface", "refreshHomeAfterLogin scheduled for user=" + userId);
            View view = webView;
            // The flag is already set at this point, so a null web view also blocks every later
            // attempt.
            if (view == null) return;
            // Mode 4 falls to LoginTask's default branch and runs on the UI thread after 900 ms.
            view.postDelayed(new LoginTask(this, 4), 900L);
        } catch (Throwable t) {
            Log.e("WebAppInterface", "refreshHomeAfterLogin failed", t);
        }
    }

    @JavascriptInterface
    public void startNotificationService() {
        // The toast shows only when a start was really requested: not when a foreground instance
        // already runs, and not when starting threw.
        if (requestServiceStart("webview-js-explicit")) {
            Toast.makeText(context, "Notification Service started", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void stopNotificationService() {
        // A service that runs but is not in the foreground counts as stopped here, so no stop
        // intent is sent to it.
        if (isNotificationServiceRunning()) {
            Context context = this.context;
            Intent intent = new Intent(context, NotificationService.class);
            // The stop is delivered as a start command carrying the stop action, and the socket
            // controller is disconnected right after.
            intent.setAction("stop_notification_service");
            context.startService(intent);
            NotificationController.disconnect();
            Toast.makeText(context, "Notification Service Stopped", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void openPrinterSettings() {
        // Throws ClassCastException if the host is not a MainActivity.
        MainActivity activity = (MainActivity) this.host;
        activity.runOnUiThread(new MainActivityTask(activity, 1));
    }

    /**
     * Hands the item id to a BridgeUiTask on the UI thread; the context must be an Activity.
     */
    @JavascriptInterface
    public void changeItemImage(String itemId) {
        ((Activity) this.context).runOnUiThread(new BridgeUiTask(this, 8, itemId));
    }

    public final void openImagePicker(int option, String itemId) {
        Dialog dialog = activeDialog;
        if (dialog != null && dialog.isShowing()) activeDialog.dismiss();
        Context context = this.context;
        // Starts ImagePickerActivity for a result under request code 200, which needs an Activity
        // context. Extras carry the option, the item id, a free aspect ratio and compression
        // quality 80.
        Intent intent = new Intent(context, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", option);
        intent.putExtra("item_id", itemId);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("compression_quality", 80);
        ((Activity) context).startActivityForResult(intent, 200);
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    public final void handleLogin(String token, String userId) {
        // Any Throwable aborts every step after the point where it was thrown, including the retry
        // scheduling. Keys written before that point stay written.
        Context bridgeContext = context;
        try {
            new PreferenceStore(bridgeContext);

            String token0 = token;
            String userId0 = userId;

            if (token0 != null) {
                String trimmed = token0.trim();
                // A token that starts with { after trimming is read as JSON, e.g.
                // {"token":"abc","id":"7"} gives token abc and user id 7. Text that is not valid
                // JSON throws and ends the login.
                if (trimmed.startsWith("{")) {
                    JSONObject json = new JSONObject(token0);
                    // Keys are tried in this order. If all are blank, the token becomes "" and
                    // nothing is stored for it below.
                    token0 = firstNonEmpty(
                            json.optString("auth_token", ""),
                            json.optString("token", ""),
                            json.optString("access_token", ""),
                            json.optString("bearer_token", "")
                    );
                    // The userId argument is only the last fallback, behind user_id and id in the
                    // payload.
                    userId0 = firstNonEmpty(
                            json.optString("user_id", ""),
                            json.optString("id", ""),
                            userId0
                    );
                    if (json.has("has_socket")) {
                        // A value that optBoolean cannot read as a boolean keeps the setting
                        // already stored.
                        PreferenceStore.putBoolean("has_socket", json.optBoolean("has_socket", PreferenceStore.getBoolean("has_socket")));
                    }
                }
            }

            if (!isBlank(token0)) PreferenceStore.putString("auth_token", token0);
            if (!isBlank(userId0)) PreferenceStore.putString("UserId", userId0);

            PreferenceStore.putBoolean("logged_in", true);
            PreferenceStore.putBoolean("delivery_resume_confirmed", true);
            PreferenceStore.putString("delivery_last_home_url", "https://courier-portal.example/delivery");

            PreferenceStore.getDeviceId(bridgeContext);
            PreferenceStore.getInstallationId(bridgeContext);

            // Résolution synchrone immédiate si le token n'est pas encore en cache.
            if (isBlank(PreferenceStore.getString("fcm_token"))) {
                String tokenNow = AppLauncher.awaitPushToken(
                        bridgeContext.getApplicationContext(),
                        "webview-login-before-native-register",
                        6500
                );
                Log.d("WebAppInterface", "post-login immediate FCM resolution, tokenAvailable="
                        + !isBlank(tokenNow)
                        + ", tokenLength=" + (tokenNow == null ? 0 : tokenNow.length()));
            }

            // Passe 1 — immédiate.
            MainActivity.registerPushToken(bridgeContext, "webview-login-bridge");

            // The refresh is requested only if the cache is still blank after the immediate wait
            // and the first registration.
            if (isBlank(PreferenceStore.getString("fcm_token"))) {
                AppLauncher.refreshToken(
                        bridgeContext.getApplicationContext(),
                        "webview-login-after-auth-missing-token"
                );
            }

            // Passe 2 — hard gate asynchrone.
            new Thread(new LoginTask(this, 0), "courier-post-auth-push-bind").start();

            // Passes 3–5 — filets de sécurité après 1 s, 3,5 s et 8 s.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // These retries run on the main looper, whatever thread handleLogin was called on.
            mainHandler.postDelayed(new LoginTask(this, 1), 1000);
            mainHandler.postDelayed(new LoginTask(this, 2), 3500);
            mainHandler.postDelayed(new LoginTask(this, 3), 8000);

            // Reads the stored UserId, which may come from an earlier login when this call carried
            // none.
            if (PreferenceStore.getBoolean("has_socket") && !isBlank(PreferenceStore.getString("UserId"))) {
                NotificationController.connect(bridgeContext.getApplicationContext(), PreferenceStore.getString("UserId"));
                requestServiceStart("webview-login-after-auth");
            }

        } catch (Throwable t) {
            Log.e("WebAppInterface", "onDeliveryLoggedIn failed", t);
        }
    }

    public final boolean requestServiceStart(String source) {
        Context bridgeContext = context;
        try {
            if (isNotificationServiceRunning()) return false;

            Intent intent = new Intent(bridgeContext, NotificationService.class);
            intent.setAction("start_notification_service");

            // From Android 8 a service started this way must call startForeground soon after, or
            // the system stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(bridgeContext, intent);
            } else {
                bridgeContext.startService(intent);
            }

            Log.d("WebAppInterface", "NotificationService start requested, source=" + source);
            return true;
        } catch (Throwable t) {
            Log.w("WebAppInterface", "Unable to start NotificationService, source=" + source, t);
            return false;
        }
    }

    public static boolean isBlank(String value) {
        // Whitespace-only text counts as blank, e.g. "  " gives true; callers keep non-blank
        // values untrimmed.
        return value == null || value.trim().isEmpty();
    }

    public final boolean isNotificationServiceRunning() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Only foreground instances count. Since Android 8, getRunningServices lists only the
            // caller's own services, which is enough for this check.
            for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
                if (NotificationService.class.getName().equals(service.service.getClassName())) {
                    if (service.foreground) return true;
                }
            }
        }
        return false;
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        try {
            if (url == null || url.trim().isEmpty()) {
                Log.w("WebAppInterface", "openExternalUrl ignored: empty url");
                return;
            }
            String cleanUrl = url.trim();
            // The trimmed text is parsed without further checks. Clearing the component and
            // selector leaves the target to system resolution, and NEW_TASK lets startActivity
            // work from a non-Activity context.
            Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cleanUrl));
            navigationIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            navigationIntent.setComponent(null);
            navigationIntent.setSelector(null);
            navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(navigationIntent);
            Log.d("WebAppInterface", "openExternalUrl opened: " + cleanUrl);
        } catch (Throwable t) {
            // A URL no app can handle, or a bad URI, ends here; the toast is wrapped so its own
            // failure cannot escape the JavaScript call.
            Log.e("WebAppInterface", "openExternalUrl failed: " + url, t);
            try {
                Toast.makeText(context, "Impossible d'ouvrir l'itinéraire", Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {}
        }
    }

    @JavascriptInterface
    public void openPushNotificationToneSettings() {
        // Names and raw resources pair by index, eleven of each, and the saved position indexes
        // both.
        String[] toneNames = {"Alert 1", "Alert 2", "Alert 3", "Alert 4", "Alert 5", "Alert 6", "Alert 7", "Chime 1", "Chime 2", "Chime 3", "Chime 4"};
        int[] toneResources = {R.raw.alert_1, R.raw.alert_2, R.raw.alert_3, R.raw.alert_4, R.raw.alert_5, R.raw.alert_6, R.raw.alert_7, R.raw.chime_1, R.raw.chime_2, R.raw.chime_3, R.raw.chime_4};

        // Single-element arrays let the listeners write the selection back into state shared with
        // this method.
        final String[] selectedName = {""};
        final int[] selectedTone = new int[1];
        final int[] selectedPosition = new int[1];

        final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this.context);

        if (PreferenceStore.getInt("tone_item_position") != 0) {
            selectedPosition[0] = PreferenceStore.getInt("tone_item_position");
        }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        final Context dialogContext = this.context;
        String title = dialogContext.getResources().getString(R.string.update_notification_tone_sound);
        dialogBuilder.setTitle(title);

        dialogBuilder.setNegativeButton(dialogContext.getResources().getString(R.string.cancel),
                new MainActivityDialogClickListener(1, mediaPlayer));
        dialogBuilder.setPositiveButton(dialogContext.getResources().getString(R.string.done_text),
                new ToneSaveListener(mediaPlayer, selectedPosition, selectedTone));

        ToneSelectListener tone = new ToneSelectListener(this, selectedName, toneNames, selectedTone, toneResources, selectedPosition, mediaPlayer);

        dialogBuilder.setSingleChoiceItems(toneNames, selectedPosition[0], tone);

        mediaPlayer.setOnCompletionListener(new ResetPlayerListener(mediaPlayer));
        // However the dialog closes (cancel, done, back or an outside tap), its player is released.
        dialogBuilder.setOnDismissListener(dialog -> mediaPlayer.release());

        dialogBuilder.create().show();
    }

    /**
     * Returns the first non-blank argument as given, untrimmed, or "" if there is none; null
     * entries are skipped. For example ("", " ", "x") gives "x".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isBlank(value)) return value;
        }
        return "";
    }
}
