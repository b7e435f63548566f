// Stand-in (stubs/): firebase-database is not served here. The auth side of the token relay.
package com.google.firebase.database.android;

import com.google.firebase.auth.internal.InternalAuthProvider;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Provider;
import com.google.firebase.internal.InternalTokenResult;

import java.util.concurrent.ExecutorService;

public final class AndroidAuthTokenProvider {
    private AndroidAuthTokenProvider() {
    }

    /** A new auth ID token: hand it to listener on executor. */
    public static void notifyTokenChange(ExecutorService executor, TokenProvider.TokenChangeListener listener, InternalTokenResult result) {
        executor.execute(() -> listener.onTokenChange(result.getToken()));
    }

    /** The auth provider became available: relay its ID token changes to listener. */
    public static void addTokenListener(ExecutorService executor, TokenProvider.TokenChangeListener listener, Provider provider) {
        ((InternalAuthProvider) provider.get()).addIdTokenListener(new TokenRelay(executor, listener, 0));
    }
}
