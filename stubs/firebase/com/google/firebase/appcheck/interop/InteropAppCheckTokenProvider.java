// Stand-in (stubs/): firebase-appcheck-interop is not served here. The App Check provider that a
// deferred handler receives, with the one call the relay makes on it.
package com.google.firebase.appcheck.interop;

public interface InteropAppCheckTokenProvider {
    void addAppCheckTokenListener(AppCheckTokenListener listener);
}
