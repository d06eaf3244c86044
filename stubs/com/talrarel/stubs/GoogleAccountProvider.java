/*
 * Stand-in for Google's account provider for Credential Manager (Google Play services, a sign-in
 * service): it answers with a Google ID token for the device's Google account, named by the
 * system property "talrarel.googleAccount" (an email), and with NoCredentialException when none
 * is set. The token is unsigned and JWT-shaped; its payload carries sub, email and name.
 */
package com.talrarel.stubs;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GoogleAccountProvider implements CredentialProvider {
    public GoogleAccountProvider(Context context) {
    }

    @Override public boolean isAvailableOnDevice() {
        // Always true here, unlike the Play services provider, which reports whether Play services
        // is usable.
        return true;
    }

    /**
     * Request options and the cancellation signal are ignored and no account chooser appears; the
     * configured account comes back at once.
     */
    @Override public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = System.getProperty("talrarel.googleAccount", "");
        if (email.isEmpty()) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device")));
            return;
        }
        String name = email.substring(0, Math.max(0, email.indexOf('@')));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // sub is the email's hash code in hex: stable per email, not a real Google account ID.
        String payload = "{\"sub\":" + JSONObject.quote(Integer.toHexString(email.hashCode()))
                + ",\"email\":" + JSONObject.quote(email) + ",\"name\":" + JSONObject.quote(name) + "}";
        String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email).setIdToken(token).setDisplayName(name).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialNoCreateOptionException()));
    }

    @Override public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
