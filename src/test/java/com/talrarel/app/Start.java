package com.talrarel.app;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: mvn test -Dtest=Start [-Dpages=/api/countries,...].
 * Launches the launcher activity on the stand-ins, lets the page load, and prints what the app
 * served, the script it evaluated for the page and its answer for each path in -Dpages.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        AppHost app = AppHost.launch();
        System.out.println("== " + app.shadow.getLastLoadedUrl() + " served:\n" + AppHost.body(app.request("/")));
        System.out.println("== script evaluated for the page:\n" + app.script());
        for (String path : System.getProperty("pages", "").split(",")) {
            if (path.isEmpty()) continue;
            WebResourceResponse answer = app.request(path);
            System.out.println("== " + path + " answered " + answer.getStatusCode() + ":\n" + AppHost.body(answer));
        }
    }
}
