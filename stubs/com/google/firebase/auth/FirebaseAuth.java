/*
 * Stand-in for Firebase Authentication (not served here; a sign-in service): email accounts and
 * Google sign-ins kept in memory for the life of the process. A Google ID token is read as an
 * unsigned JWT whose payload carries sub, email and name.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Each sign-in sets the current user before returning an already completed task, while Firebase
 * completes its sign-in tasks later.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key))
            return refuse("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.");
        if (password.length() < 6)
            return refuse("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), email, password, null);
        accounts.put(key, user);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.toLowerCase(Locale.ROOT));
        if (user == null) return refuse("ERROR_USER_NOT_FOUND", "There is no user with this email.");
        if (user.password == null || !user.password.equals(password))
            return refuse("ERROR_WRONG_PASSWORD", "The password is invalid.");
        return signedIn(user);
    }

    /**
     * The token's signature is never checked here, unlike Firebase, which verifies Google ID
     * tokens with Google.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        try {
            String[] parts = credential.idToken.split("\\.");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return refuse("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        String email = claims.optString("email", "");
        if (claims.optString("sub", "").isEmpty() || email.isEmpty())
            return refuse("ERROR_INVALID_CREDENTIAL", "The supplied auth credential has no account.");
        String key = email.toLowerCase(Locale.ROOT);
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            user = new FirebaseUser(claims.optString("sub"), email, null, claims.optString("name", null));
            accounts.put(key, user);
        }
        return signedIn(user);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {});
    }

    /**
     * Every failure is a plain FirebaseAuthException, where Firebase uses subclasses such as
     * FirebaseAuthUserCollisionException.
     */
    private static Task<AuthResult> refuse(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }
}
