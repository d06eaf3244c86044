package com.talrarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.talrarel.stubs.SteamServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

/** Launches the app as its manifest names it, then acts on it as its WebView and page would. */
final class AppHost {
    static final String PAGE = "https://talrarel.invalid/";
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final WebView web;
    final ShadowWebView shadow;

    private AppHost(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadow = shadowOf(web);
    }

    /** Starts the stand-ins and launches the launcher activity, before its page starts loading. */
    static AppHost open() throws Exception {
        SteamServer.start();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return new AppHost(Robolectric.buildActivity(type, launcher).setup());
    }

    /** open(), then the page loads as the WebView loads it. */
    static AppHost launch() throws Exception {
        AppHost app = open();
        app.request("/");
        app.pageStarted();
        app.pageFinished();
        return app;
    }

    void pageStarted() {
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
    }

    void pageFinished() {
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's answer to a request for a path on its host. */
    WebResourceResponse request(String path) {
        return shadow.getWebViewClient().shouldInterceptRequest(web, navigation(PAGE + path.substring(1)));
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The body of a request that must answer 200. */
    String get(String path) throws IOException {
        WebResourceResponse response = request(path);
        if (response.getStatusCode() != 200) throw new AssertionError(path + " answered " + response.getStatusCode());
        return body(response);
    }

    /** A tap on a link: true when the app took it over. */
    boolean follow(String url) {
        return shadow.getWebViewClient().shouldOverrideUrlLoading(web, navigation(url));
    }

    /** A prompt from the page at url: the answer, or null when the default handling got it. */
    String prompt(String url, String message, String value) {
        JsPromptResult result = new JsPromptResult(ignored -> { });
        return shadow.getWebChromeClient().onJsPrompt(web, url, message, value, result)
                ? result.getStringResult() : null;
    }

    /** Calls the TalrarelAuth bridge as the page's JavaScript does. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadow.getJavascriptInterface("TalrarelAuth");
        for (Method method : bridge.getClass().getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object answer = method.invoke(bridge, args);
                idle();
                return answer;
            }
        throw new NoSuchMethodException(name);
    }

    /** The last script the app evaluated in the page. */
    String script() {
        idle();
        return shadow.getLastEvaluatedJavascript();
    }

    static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
