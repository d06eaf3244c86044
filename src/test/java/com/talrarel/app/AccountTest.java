/*
 * Tests the TalrarelAuth bridge through AppHost, which calls its methods by reflection and then
 * drains the main looper so posted work has run. Each test checks sign-in state two ways: by the
 * last script the app evaluated in the page, a guarded call to window.onTalrarelAuthState with a
 * signed-in flag and a message, and by what currentDisplayName returns. FirebaseAuth is a shared
 * singleton, so every test starts and ends signed out, with the Google account property cleared.
 */
package com.talrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in and signed-in state through the TalrarelAuth bridge, on the Firebase and Google stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs both before and after each test, so a user signed in by one test, or a Google account
     * set by one, never carries into the next.
     */
    @Before @After public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("talrarel.googleAccount");
    }

    /**
     * Builds the exact script the app must evaluate. The text goes between double quotes
     * unescaped, so this helper only matches messages that contain no quote or backslash;
     * message(true, "") gives window.onTalrarelAuthState&&window.onTalrarelAuthState(true,"").
     */
    private static String message(boolean loggedIn, String text) {
        return "window.onTalrarelAuthState&&window.onTalrarelAuthState(" + loggedIn + ",\"" + text + "\")";
    }

    @Test public void emailAccountsAreCreatedAndSignedInto() throws Exception {
        AppHost app = AppHost.launch();
        // The name is trimmed before it is stored, so "  Sara  " is read back as "Sara".
        app.call("createEmailAccount", "  Sara  ", "sara@example.com", "secret1");
        assertEquals(message(true, ""), app.script());
        assertEquals("Sara", app.call("currentDisplayName"));
        app.call("signOut");
        assertEquals(message(false, ""), app.script());
        assertEquals("", app.call("currentDisplayName"));

        // A blank name falls back to the email address as the display name.
        app.call("createEmailAccount", " ", "nameless@example.com", "secret1");
        assertEquals("nameless@example.com", app.call("currentDisplayName"));
        app.call("signOut");
        // The email is trimmed before sign-in, and the name given at creation is still returned
        // afterwards.
        app.call("signInEmail", " sara@example.com ", "secret1");
        assertEquals(message(true, ""), app.script());
        assertEquals("Sara", app.call("currentDisplayName"));
    }

    @Test public void emailMistakesAreExplained() throws Exception {
        AppHost app = AppHost.launch();
        // Creates the account that the duplicate-email case below collides with, then signs out so
        // every following failure happens while signed out.
        app.call("createEmailAccount", "", "taken@example.com", "secret1");
        app.call("signOut");
        // An empty address and a malformed one get the same message.
        app.call("signInEmail", "", "secret1");
        assertEquals(message(false, "أدخل بريدًا إلكترونيًا صحيحًا."), app.script());
        app.call("createEmailAccount", "", "not-an-email", "secret1");
        assertEquals(message(false, "أدخل بريدًا إلكترونيًا صحيحًا."), app.script());
        // A five-character password is refused at creation, so the next sign-in finds no such
        // account and gets the wrong-credentials message.
        app.call("createEmailAccount", "", "short@example.com", "12345");
        assertEquals(message(false, "كلمة المرور يجب أن تكون 6 أحرف على الأقل."), app.script());
        app.call("signInEmail", "short@example.com", "123456");
        assertEquals(message(false, "البريد أو كلمة المرور غير صحيحة."), app.script());
        // A registered email gets its own message, not the wrong-credentials one.
        app.call("createEmailAccount", "", "taken@example.com", "other12");
        assertEquals(message(false, "هذا البريد مسجل مسبقًا. اختر تسجيل الدخول."), app.script());
        app.call("signInEmail", "taken@example.com", "wrong12");
        assertEquals(message(false, "البريد أو كلمة المرور غير صحيحة."), app.script());
        assertEquals("", app.call("currentDisplayName"));
    }

    @Test public void googleSignInGoesThroughCredentialManager() throws Exception {
        AppHost app = AppHost.launch();
        // With no talrarel.googleAccount property set, the Google path fails and reports signed
        // out with an error text.
        app.call("signInGoogle");
        assertEquals(message(false,
                "تعذر تسجيل الدخول عبر Google. تأكد من تفعيل Google في Firebase ثم حاول مجددًا."), app.script());
        System.setProperty("talrarel.googleAccount", "layla@example.com");
        app.call("signInGoogle");
        assertEquals(message(true, ""), app.script());
        // The display name comes from the part of the email before the at sign.
        assertEquals("layla", app.call("currentDisplayName"));
        assertFalse((Boolean) app.call("isAdminAccount"));
    }

    @Test public void theBridgeAnswersOnlyTheAppsOwnPage() throws Exception {
        // open() stops before onPageStarted, so the bridge ignores calls: no account is created
        // and the name stays empty.
        AppHost app = AppHost.open();
        app.call("createEmailAccount", "Early", "early@example.com", "secret1");
        assertEquals("", app.call("currentDisplayName"));
        app.pageStarted();
        app.call("createEmailAccount", "Early", "early@example.com", "secret1");
        assertEquals("Early", app.call("currentDisplayName"));
        // A failed sign-in while signed in keeps the current user, so after the page finishes the
        // state is true together with the wrong-credentials text from the last attempt.
        app.call("signInEmail", "early@example.com", "nope");
        app.call("signInEmail", "early@example.com", "wrong12");
        app.pageFinished();
        assertEquals(message(true, "البريد أو كلمة المرور غير صحيحة."), app.script());

        // An outside deals link loads in the same WebView, and once the page is no longer the
        // app's own, the bridge answers empty and false.
        assertTrue(app.follow("https://gg.deals/steam/app/570/"));
        assertEquals("https://gg.deals/steam/app/570/", app.shadow.getLastLoadedUrl());
        assertEquals("", app.call("currentDisplayName"));
        assertFalse((Boolean) app.call("isAdminAccount"));
    }
}
