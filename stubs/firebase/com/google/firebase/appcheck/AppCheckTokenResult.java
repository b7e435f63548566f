// Stand-in (stubs/): firebase-appcheck-interop is not served here. Only what TokenRelay uses.
package com.google.firebase.appcheck;

/** An App Check token as handed to token listeners. */
public abstract class AppCheckTokenResult {
    public abstract String getToken();
}
