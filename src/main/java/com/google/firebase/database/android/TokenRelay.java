/*
 * Bridges token callbacks to a database TokenChangeListener. App Check and ID token changes are
 * each passed, with the stored executor and listener, to the matching provider class's static
 * notifyTokenChange. When a deferred provider becomes available, handle registers the listener
 * with App Check or with auth according to mode, so one class serves both token sources.
 */
package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.auth.internal.IdTokenListener;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.internal.InternalTokenResult;

import java.util.concurrent.ExecutorService;

public final class TokenRelay implements AppCheckTokenListener, Deferred.DeferredHandler, IdTokenListener {
    /**
     * Selects the registration target in handle: 1 means App Check, and every other value, 0
     * included, means auth.
     */
    public final int mode;
    public final ExecutorService executor;
    public final TokenProvider.TokenChangeListener listener;

    public TokenRelay(ExecutorService executor, TokenProvider.TokenChangeListener listener, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.listener = listener;
    }

    @Override // com.google.firebase.appcheck.interop.AppCheckTokenListener
    public void onAppCheckTokenChanged(AppCheckTokenResult tokenResult) {
        AndroidAppCheckTokenProvider.notifyTokenChange(executor, listener, tokenResult);
    }

    @Override // com.google.firebase.auth.internal.IdTokenListener
    public void onIdTokenChanged(InternalTokenResult tokenResult) {
        AndroidAuthTokenProvider.notifyTokenChange(executor, listener, tokenResult);
    }

    @Override
    public void handle(Provider provider) {
        // Only handle branches on mode; the two token callbacks ignore it.
        switch (mode) {
            case 1:
                AndroidAppCheckTokenProvider.addTokenListener(executor, listener, provider);
                break;
            default:
                AndroidAuthTokenProvider.addTokenListener(executor, listener, provider);
                break;
        }
    }
}
