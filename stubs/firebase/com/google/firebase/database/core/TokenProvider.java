// Stand-in (stubs/): firebase-database is not served here. Only what TokenRelay uses.
package com.google.firebase.database.core;

public interface TokenProvider {
    /** Told each new token. */
    interface TokenChangeListener {
        void onTokenChange(String token);
    }
}
