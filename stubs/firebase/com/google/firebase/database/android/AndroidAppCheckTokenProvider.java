// Stand-in (stubs/): firebase-database is not served here. The App Check side of the token relay.
package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.InteropAppCheckTokenProvider;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Provider;

import java.util.concurrent.ExecutorService;

public final class AndroidAppCheckTokenProvider {
    private AndroidAppCheckTokenProvider() {
    }

    /** The App Check provider became available: relay its token changes to listener. */
    public static void addTokenListener(ExecutorService executor, TokenProvider.TokenChangeListener listener, Provider provider) {
        ((InteropAppCheckTokenProvider) provider.get()).addAppCheckTokenListener(new TokenRelay(executor, listener, 1));
    }

    /** A new App Check token: hand it to listener on executor. */
    public static void notifyTokenChange(ExecutorService executor, TokenProvider.TokenChangeListener listener, AppCheckTokenResult result) {
        executor.execute(() -> listener.onTokenChange(result.getToken()));
    }
}
