package network;

import android.os.Handler;
import android.os.Looper;

import api.ApiService;
import retrofit2.Retrofit;

/**
 * Builds the app's API client. The base URL is the system property "delivery.api.base_url"
 * (the start command and the tests point it at the local stub server), else the delivery API.
 * Callbacks run on the main thread, as Retrofit does by itself only on a Dalvik VM.
 */
public final class ServiceLocator {
    public static final String DEFAULT_BASE_URL = "https://store.example/api/";
    private static ServiceLocator instance;

    private ServiceLocator() {
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public static String baseUrl() {
        return System.getProperty("delivery.api.base_url", DEFAULT_BASE_URL);
    }

    public ApiService createApi() {
        Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder().baseUrl(baseUrl()).callbackExecutor(main::post).build().create(ApiService.class);
    }
}
