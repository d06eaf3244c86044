/*
 * Stand-in for Firebase Authentication (not served here): a credential from another provider,
 * holding the Google ID token it was made from.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
