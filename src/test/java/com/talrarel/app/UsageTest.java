/*
 * Signs users up through the bridge and calls recordUsage with a favorites JSON list and a consent
 * flag. It reads the talrarel_usage collection straight from Firestore to see what was stored.
 * Admin statistics come back through window.onTalrarelAdminStats as a JSON string. Each test
 * begins signed out, and cleanup signs in as each test user to erase their usage, so the shared
 * collection starts empty for the next test.
 */
package com.talrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Consented usage in talrarel_usage and the admin statistics made from it. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    private AppHost app;

    @Before public void launch() throws Exception {
        FirebaseAuth.getInstance().signOut();
        app = AppHost.launch();
    }

    /**
     * eraseUsage acts on the signed-in user, so each user is signed in before the erase and signed
     * out again afterwards.
     */
    @After public void eraseAll() throws Exception {
        for (String user : new String[] {"reader@example.com", "viewer@example.com"}) {
            FirebaseAuth.getInstance().signOut();
            app.call("signInEmail", user, "secret1");
            app.call("eraseUsage");
        }
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Reads the whole collection, without regard to which user is signed in.
     */
    private static List<DocumentSnapshot> stored() throws Exception {
        return FirebaseFirestore.getInstance().collection("talrarel_usage").get().getResult().getDocuments();
    }

    /**
     * Creation leaves no user when the email already exists, so sign-in with the same shared
     * password follows.
     */
    private void signUp(String email) throws Exception {
        app.call("createEmailAccount", "", email, "secret1");
        if (FirebaseAuth.getInstance().getCurrentUser() == null) app.call("signInEmail", email, "secret1");
    }

    @Test public void usageIsRecordedOnlyWhenSignedIn() throws Exception {
        // While signed out, nothing is stored.
        app.call("recordUsage", "[{\"id\":1,\"name\":\"x\"}]", true);
        assertEquals(0, stored().size());
        signUp("reader@example.com");
        // 313 entries are sent. Id 0 and the blank name are dropped, and the 202-character padded
        // name is trimmed and cut to 180 characters. 298 entries are kept, led by id 8.
        JSONArray favorites = new JSONArray().put(new JSONObject().put("id", 0).put("name", "zero"))
                .put(new JSONObject().put("id", 7).put("name", "  "))
                .put(new JSONObject().put("id", 8).put("name", " " + "n".repeat(200) + " "));
        for (int i = 0; i < 310; i++) favorites.put(new JSONObject().put("id", 100 + i).put("name", "Game " + i));
        app.call("recordUsage", favorites.toString(), true);
        // Neither a call without consent nor text that is not JSON changes the stored document:
        // openCount stays at 1 from the first call.
        app.call("recordUsage", favorites.toString(), false);
        app.call("recordUsage", "not json", true);
        DocumentSnapshot usage = stored().get(0);
        JSONArray kept = new JSONArray(usage.getString("favorites"));
        assertEquals(298, kept.length());
        assertEquals("{\"id\":8,\"name\":\"" + "n".repeat(180) + "\"}", kept.get(0).toString());
        assertEquals(1L, usage.get("openCount"));
        assertTrue(System.currentTimeMillis() - usage.getTimestamp("lastSeenAt").toDate().getTime() < 60000);
        // Erasing removes the signed-in user's document.
        app.call("eraseUsage");
        assertEquals(0, stored().size());
    }

    @Test public void adminStatisticsSumEveryUsersUsage() throws Exception {
        String stats = "window.onTalrarelAdminStats&&window.onTalrarelAdminStats(";
        // While signed out, the request answers with a not_admin error.
        app.call("requestAdminStats");
        assertEquals(stats + "\"{\\\"error\\\":\\\"not_admin\\\"}\")", app.script());

        signUp("reader@example.com");
        // Two recordings count two opens for this user, and the viewer's one makes 3 opens in all.
        app.call("recordUsage", "[{\"id\":10,\"name\":\"Ten\"},{\"id\":20,\"name\":\"Twenty\"}]", true);
        app.call("recordUsage", "[{\"id\":10,\"name\":\"Ten\"},{\"id\":20,\"name\":\"Twenty\"}]", true);
        // The pause gives this user an earlier lastSeenAt than the viewer, so the order of the
        // recent list is fixed.
        Thread.sleep(20);
        app.call("signOut");
        signUp("viewer@example.com");
        app.call("recordUsage", "[{\"id\":20,\"name\":\"Twenty\"}]", true);
        app.call("signOut");
        signUp("ADMIN@talrarel.example");
        assertTrue((Boolean) app.call("isAdminAccount"));
        app.call("requestAdminStats");
        String script = app.script();
        assertTrue(script, script.startsWith(stats));
        // The payload is a JSON string literal. Wrapping it in brackets and parsing it as an array
        // unescapes it before it is parsed as an object.
        JSONObject payload = new JSONObject(new JSONArray("[" + script.substring(stats.length(), script.length() - 1) + "]").getString(0));
        assertEquals(2, payload.getInt("users"));
        assertEquals(2, payload.getInt("usersToday"));
        assertEquals(3, payload.getInt("opens"));
        // favoriteCount is 3: this user's latest list of two plus the viewer's one. The top list
        // ranks id 20, favorited by two users, above id 10.
        assertEquals(3, payload.getInt("favoriteCount"));
        assertEquals("[{\"appId\":20,\"name\":\"Twenty\",\"favorites\":2},{\"appId\":10,\"name\":\"Ten\",\"favorites\":1}]",
                payload.getJSONArray("top").toString());
        // recent lists the newest user first: the viewer with one favorite, then the reader with
        // two.
        assertEquals(1, payload.getJSONArray("recent").getJSONObject(0).getInt("favoriteCount"));
        assertEquals(2, payload.getJSONArray("recent").getJSONObject(1).getInt("favoriteCount"));
    }
}
