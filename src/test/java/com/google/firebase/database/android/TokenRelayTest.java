/*
 * Checks that TokenRelay passes token changes from both the auth provider (third argument 0) and
 * the App Check provider (argument 1) to the listener, on the given executor's thread. Each
 * provider only records the listener TokenRelay registers, and the test then fires token changes
 * through it. The listener tags each token with its thread's name, so "db-executor:" proves the
 * executor ran it.
 */
package com.google.firebase.database.android;

import static org.junit.Assert.assertEquals;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.appcheck.interop.InteropAppCheckTokenProvider;
import com.google.firebase.auth.internal.IdTokenListener;
import com.google.firebase.auth.internal.InternalAuthProvider;
import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.internal.InternalTokenResult;
import com.melravan.delivery.TestSupport;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenRelayTest {
    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void tokenChangesReachListenerOnExecutor() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "db-executor"));
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // One-slot arrays let lambdas hand the registered listeners back, as captured locals
        // cannot be reassigned.
        IdTokenListener[] auth = new IdTokenListener[1];
        AppCheckTokenListener[] appCheck = new AppCheckTokenListener[1];
        // A dynamic proxy implements InternalAuthProvider: addIdTokenListener stores its argument
        // in auth[0], and every other method returns null.
        InternalAuthProvider authProvider = (InternalAuthProvider) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {InternalAuthProvider.class},
                (proxy, method, args) -> method.getName().equals("addIdTokenListener") ? auth[0] = (IdTokenListener) args[0] : null);

        TokenProvider.TokenChangeListener listener = t -> heard.add(Thread.currentThread().getName() + ":" + t);
        new TokenRelay(executor, listener, 0).handle(() -> authProvider);
        // The lambda records the listener it is given in appCheck[0].
        new TokenRelay(executor, listener, 1).handle(() -> (InteropAppCheckTokenProvider) l -> appCheck[0] = l);

        auth[0].onIdTokenChanged(new InternalTokenResult("id-1"));
        // poll waits at most 5 s, so a relay that never delivers fails with null instead of
        // hanging.
        assertEquals("db-executor:id-1", heard.poll(5, TimeUnit.SECONDS));
        appCheck[0].onAppCheckTokenChanged(new AppCheckTokenResult() {
            public String getToken() { return "check-1"; }
        });
        assertEquals("db-executor:check-1", heard.poll(5, TimeUnit.SECONDS));
        // Stops the executor's thread so it does not outlive the test.
        executor.shutdownNow();
    }
}
