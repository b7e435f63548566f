/*
 * Runs one blocking GET of "config" under the base URL on its own thread, parses the body as a
 * JSON object and copies the two known keys into preferences. Any failure is logged and nothing
 * retries.
 */
package config;

import android.util.Log;

import com.melravan.delivery.ui.MainActivity;

import network.ServiceLocator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import prefs.PreferenceStore;

/**
 * Fetches the app's configuration from the API ("config") and stores what the app reads from it:
 * "api_domain" (where notification images come from) and "has_socket".
 */
public final class ConfigFetchThread extends Thread {
    public final MainActivity activity;

    public ConfigFetchThread(MainActivity activity) {
        super("delivery-config-fetch");
        this.activity = activity;
    }

    @Override
    public void run() {
        new PreferenceStore(activity);
        Request request = new Request.Builder().url(ServiceLocator.baseUrl() + "config").build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w("MainActivity", "config fetch answered " + response.code());
                return;
            }
            JSONObject config = new JSONObject(response.body().string());
            // A key that is absent leaves the value stored earlier in place.
            if (config.has("api_domain")) {
                PreferenceStore.putString("api_domain", config.getString("api_domain"));
            }
            // A failure partway through keeps what was already written. For example, if has_socket
            // is the string "yes", getBoolean throws after api_domain has been stored.
            if (config.has("has_socket")) {
                PreferenceStore.putBoolean("has_socket", config.getBoolean("has_socket"));
            }
            Log.d("MainActivity", "config fetched: " + config);
        } catch (Exception e) {
            Log.w("MainActivity", "config fetch failed", e);
        }
    }
}
