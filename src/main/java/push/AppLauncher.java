package push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melravan.delivery.ui.MainActivity;

import prefs.PreferenceStore;

/**
 * Starts Firebase for the app (the library's own init provider is not part of this build) and
 * keeps the FCM push token: refreshToken asks Firebase for it, stores it and registers the device;
 * awaitPushToken waits for a token a bounded time.
 */
public final class AppLauncher {
    private static final Object TOKEN_LOCK = new Object();

    public AppLauncher(Context context) {
        Context appContext = context.getApplicationContext();
        new PreferenceStore(appContext);
        if (MainActivity.firebaseApp == null) {
            MainActivity.firebaseApp = FirebaseApp.getApps(appContext).isEmpty()
                    ? FirebaseApp.initializeApp(appContext)
                    : FirebaseApp.getInstance();
        }
    }

    /**
     * Fetches the FCM token in the background; a token that arrives is stored and registered. Where
     * Google Play services is missing, the fetch fails and is only logged. The returned task ends
     * once that is done.
     */
    public static Task<Void> refreshToken(Context context, String source) {
        Context appContext = context.getApplicationContext();
        new AppLauncher(appContext);
        return FirebaseMessaging.getInstance().getToken().continueWith(Runnable::run, task -> {
            if (task.isSuccessful() && !MainActivity.isBlank(task.getResult())) {
                PreferenceStore.putString("fcm_token", task.getResult());
                PreferenceStore.putBoolean("token_available", true);
                Log.d("AppLauncher", "FCM token refreshed, source=" + source);
                MainActivity.registerPushToken(appContext, source + "-token-refreshed");
            } else {
                Log.w("AppLauncher", "FCM token fetch failed, source=" + source, task.getException());
            }
            return null;
        });
    }

    /**
     * Returns the stored token at once; otherwise starts a fetch and waits up to timeoutMs for a
     * token, from that fetch or from onNewToken. Null when none came or the fetch failed.
     */
    public static String awaitPushToken(Context context, String source, long timeoutMs) {
        new PreferenceStore(context);
        String token = PreferenceStore.getString("fcm_token");
        if (!MainActivity.isBlank(token)) {
            return token;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        Task<Void> fetch = refreshToken(context, source);
        fetch.addOnCompleteListener(Runnable::run, done -> {
            synchronized (TOKEN_LOCK) {
                TOKEN_LOCK.notifyAll();
            }
        });
        synchronized (TOKEN_LOCK) {
            try {
                // onNewToken stores a token without notifying: the store is read again every 250 ms.
                while (!fetch.isComplete() && MainActivity.isBlank(PreferenceStore.getString("fcm_token"))) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    TOKEN_LOCK.wait(Math.min(left, 250L));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        token = PreferenceStore.getString("fcm_token");
        Log.d("AppLauncher", "push token wait ended, source=" + source + ", available=" + !MainActivity.isBlank(token));
        return MainActivity.isBlank(token) ? null : token;
    }
}
