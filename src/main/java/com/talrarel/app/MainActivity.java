/*
 * Runs a single-page web app inside a WebView, serves its HTML and JSON API locally, and links the
 * page to Firebase email and Google sign-in, per-user usage records in Firestore, and an
 * aggregated admin report. Requests to the app host are answered in shouldInterceptRequest from
 * assets or SteamApi. Any other link leaves the WebView, except one deals site that loads in place
 * with the bridge switched off. The page calls the TalrarelAuth bridge, work moves to the UI
 * thread, and results return through the page's onTalrarelAuthState and onTalrarelAdminStats
 * functions. Results are sent only once an app page has finished loading.
 */
package com.talrarel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.util.Patterns;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts a single WebView page served from a local host name, with Firebase sign-in and usage data
 * exposed to that page through the TalrarelAuth bridge.
 */
public class MainActivity extends Activity {
    /**
     * Requests to this host are answered locally in shouldInterceptRequest, so the network never
     * sees them. The same host check decides whether a page may use the bridge and receive
     * callbacks.
     */
    private static final String HOST = "talrarel.invalid";
    /**
     * Compared case-insensitively with the signed-in user's email, both in isAdminAccount and
     * again in loadAdminStats before any Firestore read.
     */
    private static final String ADMIN_EMAIL = "admin@talrarel.example";
    private WebView web;
    private CredentialManager credentialManager;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firestore;
    /**
     * True only from onPageFinished on the app host until the next onPageStarted; notifyAuth
     * defers and sendAdminStats drops while it is false.
     */
    private boolean pageReady = false;
    /**
     * Volatile because bridge methods read it on the WebView's JavaScript thread while the UI
     * thread writes it.
     */
    private volatile boolean appPage = false;
    /**
     * Holds one message only, so a later deferred notifyAuth overwrites an earlier one, even with
     * an empty string; onPageFinished delivers it and clears it.
     */
    private String pendingAuthMessage = "";

    /**
     * The bridge and the WebViewClient are installed before loadUrl, so the first page load is
     * intercepted and can call the bridge.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(13, 17, 27));
        setContentView(web);
        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        credentialManager = CredentialManager.create(this);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content URLs are turned off and mixed content is refused, so the page can reach
        // only what the intercept and normal HTTPS loading provide.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(false);
        // The page reaches these methods as window.TalrarelAuth; each one checks appPage first,
        // because the object stays attached after navigation to another site.
        web.addJavascriptInterface(new TalrarelAuthBridge(), "TalrarelAuth");

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Set at the start of every navigation, so the bridge stops answering as soon as a
                // page from any other host begins loading, and auth messages wait for the next
                // app page to finish.
                appPage = url != null && HOST.equals(Uri.parse(url).getHost());
                pageReady = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override public void onPageFinished(WebView view, String url) {
                // A page that finishes on another host leaves pageReady false, so any pending
                // message stays queued.
                if (!HOST.equals(Uri.parse(url).getHost())) return;
                pageReady = true;
                // Sends the current login state along with any message raised before the page was
                // ready, for example an invalid-email error from a tap made during loading.
                notifyAuth(firebaseAuth.getCurrentUser(), pendingAuthMessage);
                pendingAuthMessage = "";
            }

            // Runs on a WebView background thread, so SteamApi.handle blocks only that request.
            // Returning null for other hosts lets the WebView fetch them normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!HOST.equals(uri.getHost())) return null;
                try {
                    String path = uri.getPath();
                    if ("/".equals(path) || "/index.html".equals(path))
                        return new WebResourceResponse("text/html", "UTF-8", getAssets().open("index.html"));
                    // Missing query parameters reach SteamApi as null, and its result is always
                    // wrapped as a 200 JSON response.
                    if (path != null && path.startsWith("/api/"))
                        return response(200, SteamApi.handle(
                                path, uri.getQueryParameter("id"), uri.getQueryParameter("q"),
                                uri.getQueryParameter("start"), uri.getQueryParameter("lang")));
                    return response(404, "{\"error\":\"Not found\"}");
                } catch (Exception error) {
                    return response(502, "{\"error\":\"تعذر الاتصال بالمصدر\"}");
                }
            }

            // Returns false only for the app host, which the WebView then loads itself; every
            // other URL is consumed here, and non-HTTPS schemes are silently dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!HOST.equals(uri.getHost())) {
                    if ("https".equals(uri.getScheme())) {
                        String host = uri.getHost();
                        if ("gg.deals".equals(host) || "www.gg.deals".equals(host)) {
                            // appPage is cleared before loading so the bridge refuses calls at
                            // once, without waiting for onPageStarted.
                            appPage = false;
                            view.loadUrl(uri.toString());
                            return true;
                        }
                        if ("store.steampowered.com".equals(host)) {
                            Matcher match = Pattern.compile("/app/([0-9]+)").matcher(uri.getPath());
                            if (match.find()) {
                                try {
                                    // With no app handling the steam scheme, startActivity throws
                                    // and control falls through to the plain HTTPS intent below.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("steam://store/" + match.group(1))));
                                    return true;
                                } catch (Exception ignored) {
                                    // Use the HTTPS fallback below when Steam is not installed.
                                }
                            }
                        }
                        // Other HTTPS links go to an external browser or app; if none can open
                        // them, the tap does nothing.
                        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
                    }
                    return true;
                }
                return false;
            }
        });
        web.loadUrl("https://" + HOST + "/");
    }

    /**
     * JavascriptInterface methods run on a thread the WebView owns, so every method that touches
     * Firebase or calls back into the page hops to the UI thread first.
     */
    private final class TalrarelAuthBridge {
        @JavascriptInterface
        public void signInGoogle() {
            if (!appPage) return;
            runOnUiThread(MainActivity.this::beginGoogleSignIn);
        }

        @JavascriptInterface
        public void signInEmail(String email, String password) {
            if (!appPage) return;
            runOnUiThread(() -> authenticateEmail("", email, password, false));
        }

        @JavascriptInterface
        public void createEmailAccount(String name, String email, String password) {
            if (!appPage) return;
            runOnUiThread(() -> authenticateEmail(name, email, password, true));
        }

        @JavascriptInterface
        public String currentDisplayName() {
            if (!appPage) return "";
            FirebaseUser u = firebaseAuth.getCurrentUser();
            if (u == null) return "";
            String name = u.getDisplayName();
            return name == null || name.trim().isEmpty() ? String.valueOf(u.getEmail()) : name;
        }

        @JavascriptInterface
        public boolean isAdminAccount() {
            if (!appPage) return false;
            FirebaseUser user = firebaseAuth.getCurrentUser();
            return user != null && ADMIN_EMAIL.equalsIgnoreCase(
                    user.getEmail() == null ? "" : user.getEmail());
        }

        @JavascriptInterface
        public void recordUsage(String favoritesJson, boolean opened) {
            if (!appPage) return;
            runOnUiThread(() -> recordUsageForCurrentUser(favoritesJson, opened));
        }

        @JavascriptInterface
        public void eraseUsage() {
            if (!appPage) return;
            // Deletes the signed-in user's document, keyed by uid. Nothing is reported back to the
            // page, and a signed-out user causes no call.
            runOnUiThread(() -> {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    firestore.collection("talrarel_usage").document(user.getUid()).delete();
                }
            });
        }

        @JavascriptInterface
        public void requestAdminStats() {
            if (!appPage) return;
            runOnUiThread(MainActivity.this::loadAdminStats);
        }

        @JavascriptInterface
        public void signOut() {
            if (!appPage) return;
            // The page is told right away that the user is logged out, with an empty message.
            runOnUiThread(() -> {
                firebaseAuth.signOut();
                notifyAuth(null, "");
            });
        }
    }

    /**
     * Keeps one document per user uid. Merge mode updates only these three fields and leaves any
     * other fields in place.
     */
    private void recordUsageForCurrentUser(String favoritesJson, boolean opened) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) return;
        try {
            // Null is read as an empty list. Malformed JSON throws, the catch below logs it, and
            // nothing is written.
            JSONArray source = new JSONArray(favoritesJson == null ? "[]" : favoritesJson);
            JSONArray safe = new JSONArray();
            // Looks at no more than the first 300 input entries, including ones skipped. An entry
            // counts only with a positive id and a non-blank name, and names are cut to 180
            // characters.
            for (int index = 0; index < source.length() && index < 300; index++) {
                JSONObject favorite = source.optJSONObject(index);
                if (favorite == null) continue;
                int appId = favorite.optInt("id", 0);
                String name = favorite.optString("name", "").trim();
                if (appId <= 0 || name.isEmpty()) continue;
                JSONObject compact = new JSONObject();
                compact.put("id", appId);
                compact.put("name", name.substring(0, Math.min(180, name.length())));
                safe.put(compact);
            }

            Map<String, Object> usage = new HashMap<>();
            // The favorites are stored as JSON text rather than a Firestore array; loadAdminStats
            // parses that text back.
            usage.put("favorites", safe.toString());
            usage.put("lastSeenAt", FieldValue.serverTimestamp());
            // When opened is false, the increment of zero still creates openCount as 0 on a first
            // write and leaves an existing count alone, while lastSeenAt is refreshed on every
            // call.
            usage.put("openCount", FieldValue.increment(opened ? 1L : 0L));
            // A failed write is only logged; the page never learns the outcome.
            firestore.collection("talrarel_usage").document(user.getUid()).set(usage, SetOptions.merge())
                    .addOnFailureListener(error -> Log.w("TalrarelAnalytics", "Could not save consented usage data", error));
        } catch (Exception error) {
            Log.w("TalrarelAnalytics", "Could not prepare usage data", error);
        }
    }

    /**
     * Repeats the admin email check on the native side before reading the whole usage collection
     * in a single get.
     */
    private void loadAdminStats() {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        String email = user == null ? "" : String.valueOf(user.getEmail());
        if (user == null || !ADMIN_EMAIL.equalsIgnoreCase(email)) {
            sendAdminStats("{\"error\":\"not_admin\"}");
            return;
        }

        firestore.collection("talrarel_usage").get()
                .addOnSuccessListener(snapshot -> {
                    try {
                        long opens = 0;
                        int favoritesTotal = 0, todayUsers = 0;
                        // "Today" is the calendar date in the Asia/Riyadh zone (UTC+3). For
                        // example, a lastSeenAt of 22:30 UTC on the previous day is 01:30 local
                        // time and counts as today.
                        LocalDate today = LocalDate.now(ZoneId.of("Asia/Riyadh"));
                        Map<Integer, JSONObject> appTotals = new HashMap<>();
                        List<DocumentSnapshot> rows = new ArrayList<>(snapshot.getDocuments());
                        for (DocumentSnapshot row : rows) {
                            Timestamp seen = row.getTimestamp("lastSeenAt");
                            if (seen != null && seen.toDate().toInstant()
                                    .atZone(ZoneId.of("Asia/Riyadh")).toLocalDate().equals(today)) todayUsers++;
                            // A missing or non-numeric openCount adds 0.
                            opens += row.get("openCount") instanceof Number ? ((Number) row.get("openCount")).longValue() : 0;
                            // One row with unparsable favorites text throws and aborts the whole
                            // report, which turns into stats_unavailable.
                            JSONArray favorites = new JSONArray(row.getString("favorites") == null ? "[]" : row.getString("favorites"));
                            // Counts the raw array length, including entries that the per-game
                            // tally below skips for having no valid id.
                            favoritesTotal += favorites.length();
                            for (int index = 0; index < favorites.length(); index++) {
                                JSONObject favorite = favorites.optJSONObject(index);
                                if (favorite == null) continue;
                                int id = favorite.optInt("id", 0);
                                if (id <= 0) continue;
                                // Tallies per game id across all rows, and each repeat within one
                                // list counts again. The name comes from the first row seen, or
                                // "Steam #id" if that row has none.
                                JSONObject entry = appTotals.get(id);
                                if (entry == null) {
                                    entry = new JSONObject();
                                    entry.put("appId", id);
                                    entry.put("name", favorite.optString("name", "Steam #" + id));
                                    entry.put("favorites", 0);
                                    appTotals.put(id, entry);
                                }
                                entry.put("favorites", entry.optInt("favorites") + 1);
                            }
                        }
                        // Most recently seen users first.
                        rows.sort((first, second) -> Long.compare(
                                second.getTimestamp("lastSeenAt") == null ? 0 : second.getTimestamp("lastSeenAt").toDate().getTime(),
                                first.getTimestamp("lastSeenAt") == null ? 0 : first.getTimestamp("lastSeenAt").toDate().getTime()));

                        JSONArray topGames = new JSONArray();
                        List<JSONObject> sortedApps = new ArrayList<>(appTotals.values());
                        // Orders games by favorite count, highest first, and keeps at most 20.
                        sortedApps.sort((a, b) -> Integer.compare(b.optInt("favorites"), a.optInt("favorites")));
                        for (int index = 0; index < Math.min(20, sortedApps.size()); index++)
                            topGames.put(sortedApps.get(index));
                        JSONArray recentUsers = new JSONArray();
                        // Lists at most the 300 most recent rows, each with its favorites, their
                        // count, and lastSeen as an ISO-8601 instant or JSON null; no uid is
                        // included.
                        for (int index = 0; index < Math.min(300, rows.size()); index++) {
                            DocumentSnapshot row = rows.get(index);
                            JSONArray favorites = new JSONArray(row.getString("favorites") == null ? "[]" : row.getString("favorites"));
                            JSONObject item = new JSONObject();
                            item.put("favoriteCount", favorites.length());
                            item.put("favorites", favorites);
                            Timestamp seen = row.getTimestamp("lastSeenAt");
                            item.put("lastSeen", seen == null ? JSONObject.NULL : seen.toDate().toInstant().toString());
                            recentUsers.put(item);
                        }
                        JSONObject payload = new JSONObject();
                        payload.put("admin", true);
                        // The user count is the full document count, not the capped list length.
                        payload.put("users", snapshot.size());
                        payload.put("usersToday", todayUsers);
                        payload.put("opens", opens);
                        payload.put("favoriteCount", favoritesTotal);
                        payload.put("top", topGames);
                        payload.put("recent", recentUsers);
                        sendAdminStats(payload.toString());
                    } catch (Exception error) {
                        Log.w("TalrarelAnalytics", "Could not prepare admin statistics", error);
                        sendAdminStats("{\"error\":\"stats_unavailable\"}");
                    }
                })
                .addOnFailureListener(error -> {
                    Log.w("TalrarelAnalytics", "Could not load admin statistics", error);
                    sendAdminStats("{\"error\":\"database_unavailable\"}");
                });
    }

    /**
     * Unlike notifyAuth, this drops the payload when the page isn't ready rather than queuing it.
     * JSONObject.quote passes it as a JS string, which the page must parse.
     */
    private void sendAdminStats(String payload) {
        if (web == null || !pageReady || !appPage) return;
        String script = "window.onTalrarelAdminStats&&window.onTalrarelAdminStats("
                + JSONObject.quote(payload) + ")";
        web.post(() -> {
            // appPage is checked again because a navigation may have started between posting and
            // running.
            if (appPage) web.evaluateJavascript(script, null);
        });
    }

    /**
     * Checks the email format and password length locally and reports problems without calling
     * Firebase. The length is counted in UTF-16 characters.
     */
    private void authenticateEmail(String name, String email, String password, boolean createMode) {
        String normalized = email == null ? "" : email.trim();
        if (normalized.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(normalized).matches()) {
            notifyAuth(firebaseAuth.getCurrentUser(), "أدخل بريدًا إلكترونيًا صحيحًا.");
            return;
        }
        if (password == null || password.length() < 6) {
            notifyAuth(firebaseAuth.getCurrentUser(), "كلمة المرور يجب أن تكون 6 أحرف على الأقل.");
            return;
        }

        Task<AuthResult> task = createMode
                ? firebaseAuth.createUserWithEmailAndPassword(normalized, password)
                : firebaseAuth.signInWithEmailAndPassword(normalized, password);
        // Binding the listener to the activity ties its callbacks to the activity's lifecycle.
        task.addOnCompleteListener(this, done -> {
            if (done.isSuccessful()) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                String displayName = name == null ? "" : name.trim();
                // A display name is set only when creating an account with a non-blank name. The
                // page is notified after the profile update completes, whether or not it succeeds,
                // so currentDisplayName can see the new name.
                if (createMode && user != null && !displayName.isEmpty()) {
                    user.updateProfile(new UserProfileChangeRequest.Builder()
                            .setDisplayName(displayName).build())
                            .addOnCompleteListener(this, ignored ->
                                    notifyAuth(firebaseAuth.getCurrentUser(), ""));
                } else {
                    notifyAuth(user, "");
                }
                return;
            }
            // Errors that aren't FirebaseAuthException leave the code empty and fall to the
            // default message; only the code is logged, never the email or password.
            String code = "";
            Exception error = done.getException();
            if (error instanceof FirebaseAuthException)
                code = ((FirebaseAuthException) error).getErrorCode();
            Log.w("TalrarelAuth", "Email authentication failed: " + code);
            String message;
            switch (code) {
                case "ERROR_EMAIL_ALREADY_IN_USE":
                    message = "هذا البريد مسجل مسبقًا. اختر تسجيل الدخول.";
                    break;
                case "ERROR_INVALID_EMAIL":
                    message = "صيغة البريد الإلكتروني غير صحيحة.";
                    break;
                case "ERROR_WEAK_PASSWORD":
                    message = "كلمة المرور ضعيفة؛ استخدم 6 أحرف على الأقل.";
                    break;
                case "ERROR_USER_NOT_FOUND":
                case "ERROR_WRONG_PASSWORD":
                case "ERROR_INVALID_CREDENTIAL":
                    message = "البريد أو كلمة المرور غير صحيحة.";
                    break;
                case "ERROR_OPERATION_NOT_ALLOWED":
                    message = "فعّل تسجيل البريد وكلمة المرور من Firebase Authentication.";
                    break;
                default:
                    message = "تعذر " + (createMode ? "إنشاء الحساب" : "تسجيل الدخول")
                            + ". تحقق من الاتصال وإعداد Firebase.";
                    break;
            }
            notifyAuth(firebaseAuth.getCurrentUser(), message);
        });
    }

    /**
     * setFilterByAuthorizedAccounts(false) lists every Google account on the device, not just ones
     * used before. The server client id comes from the default_web_client_id string resource.
     */
    private void beginGoogleSignIn() {
        try {
            GetGoogleIdOption googleOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(getString(R.string.default_web_client_id))
                    .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build();

            credentialManager.getCredentialAsync(
                    this,
                    request,
                    new CancellationSignal(),
                    getMainExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse result) {
                            handleGoogleCredential(result.getCredential());
                        }

                        // Every credential error gets the same message, including the user
                        // dismissing the account chooser.
                        @Override public void onError(GetCredentialException error) {
                            notifyAuth(firebaseAuth.getCurrentUser(),
                                    "تعذر تسجيل الدخول عبر Google. تأكد من تفعيل Google في Firebase ثم حاول مجددًا.");
                        }
                    }
            );
        } catch (Exception error) {
            // Catches failures that occur while building or starting the request, such as a
            // problem reading the client id resource.
            Log.e("TalrarelAuth", "Could not start Google sign-in", error);
            notifyAuth(firebaseAuth.getCurrentUser(),
                    "تعذر بدء تسجيل Google. تحقق من اتصال الإنترنت وإعداد Firebase.");
        }
    }

    private void handleGoogleCredential(Credential credential) {
        // Only a custom credential of the Google ID token type is accepted; anything else is
        // reported as unreadable.
        if (!(credential instanceof CustomCredential)
                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            notifyAuth(firebaseAuth.getCurrentUser(),
                    "تعذر قراءة حساب Google. حاول مرة أخرى.");
            return;
        }
        try {
            // Malformed credential data makes createFrom throw, and the RuntimeException catch
            // below handles it.
            GoogleIdTokenCredential googleCredential =
                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            AuthCredential firebaseCredential =
                    GoogleAuthProvider.getCredential(googleCredential.getIdToken(), null);
            firebaseAuth.signInWithCredential(firebaseCredential).addOnCompleteListener(this, task -> {
                String message = task.isSuccessful()
                        ? ""
                        : "رفض Firebase تسجيل الدخول. تأكد من تفعيل Google في Authentication.";
                if (!task.isSuccessful()) {
                    Log.e("TalrarelAuth", "Firebase Google sign-in failed", task.getException());
                }
                // On failure the page is told of whoever is still signed in to Firebase.
                notifyAuth(firebaseAuth.getCurrentUser(), message);
            });
        } catch (RuntimeException error) {
            Log.e("TalrarelAuth", "Invalid Google ID token", error);
            notifyAuth(firebaseAuth.getCurrentUser(),
                    "تعذر التحقق من حساب Google. حدّث إعداد Firebase وحاول مجددًا.");
        }
    }

    /**
     * The script calls the page's function only if it exists, passing loggedIn as a true or false
     * literal and the message as a quoted JS string.
     */
    private void notifyAuth(FirebaseUser user, String message) {
        boolean loggedIn = user != null;
        String script = "window.onTalrarelAuthState&&window.onTalrarelAuthState("
                + loggedIn + "," + JSONObject.quote(message == null ? "" : message) + ")";
        // Until the app page has loaded, keep the message for onPageFinished.
        if (!pageReady || !appPage || web == null) {
            // Only the message is kept; onPageFinished reads whoever is signed in at that later
            // moment.
            pendingAuthMessage = message == null ? "" : message;
            return;
        }
        // Posted to the UI thread, because bridge calls can reach here from other threads.
        web.post(() -> web.evaluateJavascript(script, null));
    }

    /**
     * Returns JSON with no-store caching. The reason phrase is OK for 200, Not Found for 404, and
     * Bad Gateway for any other status, since this constructor needs a non-empty phrase.
     */
    private WebResourceResponse response(int status, String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/json", "UTF-8", status, status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Gateway", headers, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    // Lets the page close an open dialog first; otherwise goes back in history or leaves.
    @Override public void onBackPressed() {
        web.evaluateJavascript("(function(){var detail=document.getElementById('gameDetailDialog');if(detail&&detail.open){window.closeGameDetail&&window.closeGameDetail();return true;}var d=document.getElementById('modal');if(d&&d.open){d.close();window.modalSeq++;return true;}return false;})()", result -> {
            // evaluateJavascript passes the script's result as JSON text, so "true" means the page
            // closed a dialog. Otherwise the WebView goes back, or the activity handles back
            // normally.
            if (!"true".equals(result)) { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
        });
    }

    /**
     * pageReady is cleared first, so Firestore or auth callbacks that arrive late find it false
     * and skip the WebView in notifyAuth and sendAdminStats.
     */
    @Override protected void onDestroy() { pageReady = false; web.destroy(); super.onDestroy(); }
}
