/*
 * Checks the launched app end to end through AppHost: the bundled page and the hooks the native
 * side calls in it, the 404 for unknown files, and the system-mode prompt, which answers from the
 * current configuration. It also covers the palette refresh on resume, window insets turned into
 * padding, and the three outcomes of back. Link routing is checked for the app's own page, the
 * deals site, Steam store links, other web links and schemes the app drops. A fresh launch per
 * test keeps one test's WebView state and started intents out of the others.
 */
package com.talrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launch, the page, the system-mode bridge, back and link routing. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchServesTheBundledPage() throws Exception {
        AppHost app = AppHost.launch();
        // The launcher activity is LibraryActivity, and the first URL it loads is the app's own
        // page.
        assertEquals(AppHost.PAGE, app.shadow.getLastLoadedUrl());
        assertTrue(app.activity instanceof LibraryActivity);
        WebResourceResponse page = app.request("/");
        assertEquals("text/html", page.getMimeType());
        String html = AppHost.body(page);
        // The root and /index.html serve the same body.
        assertEquals(html, AppHost.body(app.request("/index.html")));
        // Each string is an element id, global function or prompt key the native code uses. The
        // assertion message is the string itself, so a failure names the missing hook.
        for (String used : new String[] {"id=\"gameDetailDialog\"", "id=\"modal\"", "window.modalSeq",
                "window.closeGameDetail", "window.refreshSystemPalette", "window.onTalrarelAuthState",
                "window.onTalrarelAdminStats", "\"talrarel-sale-alerts\"", "\"talrarel-system-mode\""})
            assertTrue(used, html.contains(used));
        // Unknown files on the app's host answer 404 with a JSON error body rather than going to
        // the network.
        WebResourceResponse missing = app.request("/other.html");
        assertEquals(404, missing.getStatusCode());
        assertEquals("{\"error\":\"Not found\"}", AppHost.body(missing));
    }

    @Test public void systemModeFollowsTheConfiguration() throws Exception {
        AppHost app = AppHost.launch();
        // The prompt is answered only when it comes from the app's page and carries the mode key.
        // A null means onJsPrompt returned false and default handling applies. The default
        // configuration is not night, so the answer is "light".
        assertEquals("light", app.prompt(AppHost.PAGE, "talrarel-system-mode", ""));
        assertNull(app.prompt("https://gg.deals/", "talrarel-system-mode", ""));
        assertNull(app.prompt(AppHost.PAGE, "hello", ""));
        // The mode is read on each prompt, so switching to night qualifiers yields "dark" without
        // a relaunch.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals("dark", app.prompt(AppHost.PAGE, "talrarel-system-mode", ""));

        // Resuming evaluates the guarded palette refresh so the page re-reads the mode.
        app.controller.pause().resume();
        assertEquals("window.refreshSystemPalette && window.refreshSystemPalette()", app.script());
        View content = app.activity.findViewById(android.R.id.content);
        // System insets of 1, 2, 3 and 4 become the content view's left, top, right and bottom
        // padding.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
        assertEquals("1 2 3 4", content.getPaddingLeft() + " " + content.getPaddingTop() + " "
                + content.getPaddingRight() + " " + content.getPaddingBottom());
    }

    /**
     * Back first asks the page to close its game dialog, and the callback's answer decides what
     * happens next.
     */
    @Test public void backClosesTheDialogThenGoesBackThenLeaves() throws Exception {
        AppHost app = AppHost.launch();
        app.activity.onBackPressed();
        assertTrue(app.shadow.getLastEvaluatedJavascript().contains("window.closeGameDetail"));
        // "true" means the page closed a dialog, so there is no WebView back and the activity
        // stays open.
        app.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, app.shadow.getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
        app.shadow.setCanGoBack(true);
        // "false" with history goes back once in the WebView.
        app.activity.onBackPressed();
        app.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, app.shadow.getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
        app.shadow.setCanGoBack(false);
        // "false" with no history finishes the activity.
        app.activity.onBackPressed();
        app.shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.activity.isFinishing());
    }

    @Test public void linksOpenWhereTheyBelong() throws Exception {
        AppHost app = AppHost.launch();
        ShadowActivity activity = shadowOf(app.activity);
        // The app's own URLs return false, so the WebView loads them itself.
        assertFalse(app.follow(AppHost.PAGE + "index.html"));
        assertTrue(app.follow("https://www.gg.deals/steam/app/1091500/"));
        assertEquals("https://www.gg.deals/steam/app/1091500/", app.shadow.getLastLoadedUrl());
        assertNull(activity.getNextStartedActivity());

        assertTrue(app.follow("https://store.steampowered.com/app/1091500/Cyberpunk_2077/"));
        assertEquals(Uri.parse("steam://store/1091500"), activity.getNextStartedActivity().getData());
        assertTrue(app.follow("https://example.com/news"));
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/news", view.getAction() + " " + view.getData());
        // Plain http and mailto links are taken over but start nothing, so the queue of started
        // intents stays empty.
        assertTrue(app.follow("http://example.com/plain"));
        assertTrue(app.follow("mailto:someone@example.com"));
        assertNull(activity.getNextStartedActivity());

        shadowOf(app.activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        String store = "https://store.steampowered.com/app/570/";
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        assertTrue(app.follow(store));
        assertEquals(Uri.parse(store), activity.getNextStartedActivity().getData());
    }
}
