package com.talrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchServesTheBundledPage() throws Exception {
        AppHost app = AppHost.launch();
        assertEquals(AppHost.PAGE, app.shadow.getLastLoadedUrl());
        assertTrue(app.activity instanceof LibraryActivity);
        WebResourceResponse page = app.request("/");
        assertEquals("text/html", page.getMimeType());
        String html = AppHost.body(page);
        assertEquals(html, AppHost.body(app.request("/index.html")));
        WebResourceResponse missing = app.request("/other.html");
        assertEquals(404, missing.getStatusCode());
        assertEquals("{\"error\":\"Not found\"}", AppHost.body(missing));
    }
}
