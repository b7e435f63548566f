package com.google.firebase.database.android;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.auth.internal.IdTokenListener;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.internal.InternalTokenResult;

import java.util.concurrent.ExecutorService;

/**
 * One instance serves as App Check listener, auth ID-token listener and deferred handler, and
 * passes each event on with the stored executor and change listener.
 */
public final class a_2 implements AppCheckTokenListener, Deferred.DeferredHandler, IdTokenListener {
    public final int o;
    public final ExecutorService p;
    public final TokenProvider.TokenChangeListener q;

    public a_2(ExecutorService executor, TokenProvider.TokenChangeListener listener, int mode) {
        this.o = mode;
        this.p = executor;
        this.q = listener;
    }

    @Override // com.google.firebase.appcheck.interop.AppCheckTokenListener
    public void onAppCheckTokenChanged(AppCheckTokenResult tokenResult) {
        AndroidAppCheckTokenProvider.e(p, q, tokenResult);
    }

    @Override // com.google.firebase.auth.internal.IdTokenListener
    public void onIdTokenChanged(InternalTokenResult tokenResult) {
        AndroidAuthTokenProvider.b(p, q, tokenResult);
    }

    @Override
    public void handle(Provider provider) {
        // Mode 1 goes to the App Check provider. Every other mode value, including 0, goes to the
        // auth provider.
        switch (o) {
            case 1:
                AndroidAppCheckTokenProvider.d(p, q, provider);
                break;
            default:
                AndroidAuthTokenProvider.e(p, q, provider);
                break;
        }
    }
}
