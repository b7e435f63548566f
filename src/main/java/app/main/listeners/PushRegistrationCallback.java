/*
 * Retrofit callback for one push token registration request, with kind choosing the
 * registered-user or guest variant. Both outcomes are logged with the tag. On a successful HTTP
 * status, registeredContext is stored under a preference key chosen by kind. Failures and
 * unsuccessful statuses store nothing.
 */
package app.main.listeners;

import android.util.Log;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import prefs.PreferenceStore;

/**
 * Common implementation for push registration callbacks.
 */
public final class PushRegistrationCallback implements Callback<ResponseBody> {
    public final String tag;
    /**
     * This value is written to preferences only after a successful response.
     */
    public final String registeredContext;
    public final int kind; // 0 for a registered user, otherwise guest

    public PushRegistrationCallback(int kind, String tag, String registeredContext) {
        this.kind = kind;
        this.tag = tag;
        this.registeredContext = registeredContext;
    }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable e) {
        switch (kind) {
            case 0:
                // A network error, or an exception while building the request or handling the
                // response, only logs; no preference is written.
                Log.d("MainActivity", "registerPushTokenIfPossible failure=" + e.getMessage() + ", source=" + tag);
                return;
            default:
                Log.d("MainActivity", "registerGuestPushTokenIfPossible failure=" + e.getMessage() + ", source=" + tag);
                return;
        }
    }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // isSuccessful on the raw OkHttp response means a status code from 200 to 299.
        okhttp3.Response raw = response.raw();
        switch (kind) {
            case 0:
                Log.d("MainActivity", "registerPushTokenIfPossible response=" + raw.code() + ", source=" + tag);
                if (raw.isSuccessful()) {
                    // Writing only on success leaves any earlier stored context in place after a
                    // failed attempt.
                    PreferenceStore.putString("push_registered_context", registeredContext);
                }
                return;
            default:
                Log.d("MainActivity", "registerGuestPushTokenIfPossible response=" + raw.code() + ", source=" + tag);
                if (raw.isSuccessful()) {
                    PreferenceStore.putString("push_guest_registered_context", registeredContext);
                }
                return;
        }
    }
}
