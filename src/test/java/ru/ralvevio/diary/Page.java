/*
 * Drives MainActivity in tests the way the page would. open builds and starts the activity, finds
 * its WebView and takes the object registered as BalanceNative, so tests call the bridge directly.
 * RecordingWebView keeps every evaluated script in a static list, cleared on each open, and events
 * recovers dispatched events from that list with the EVENT pattern. settle waits for the
 * activity's io executor and the product store's importer executor, both reached by reflection,
 * and runs the main looper; last settles before reading.
 */
package ru.ralvevio.diary;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: MainActivity started as the launcher starts it, its BalanceNative bridge, and the
 * events the activity hands to the page. Tests using it run with
 * {@code @Config(shadows = Page.RecordingWebView.class)}.
 */
final class Page {
    /**
     * Matches a whole script such as window.dispatchEvent(new
     * CustomEvent("balance:scan",{detail:{...}})); Group 1 is the type, double-quoted with escapes
     * or single-quoted. Group 2 is the detail, which may span lines, up to the closing }));
     * sequence.
     */
    private static final Pattern EVENT = Pattern.compile(
            "^window\\.dispatchEvent\\(new CustomEvent\\((\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'),\\{detail:(.*)\\}\\)\\);$",
            Pattern.DOTALL);

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final MainActivity.NativeBridge bridge;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView());
        bridge = (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("BalanceNative");
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ru.ralvevio.diary", MainActivity.class.getName());
    }

    static Page open() { return open(launcherIntent()); }

    /**
     * Clearing the static list first means events sees only this activity's scripts, even while an
     * earlier page from the same test is still alive.
     */
    static Page open(Intent intent) {
        RecordingWebView.scripts.clear();
        Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
        page.settle();
        return page;
    }

    /** Waits until the activity's worker is idle and the main looper has run what it queued. */
    void settle() {
        // Several rounds are run because work finished on one executor can post to the other or to
        // the main looper, and looper work can queue more on the executors.
        for (int round = 0; round < 5; round++) {
            try {
                drain(MainActivity.class, activity, "io");
                Field store = MainActivity.class.getDeclaredField("productStore");
                store.setAccessible(true);
                drain(ProductStore.class, store.get(activity), "importer");
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits up to ten seconds for an empty task submitted now; on an executor that runs tasks in
     * order, this means all work queued earlier is done. A shut-down executor is skipped because
     * it would refuse the task.
     */
    private static void drain(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(owner);
        if (!executor.isShutdown()) executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** What the activity's own WebViewClient answers for a request the WebView makes. */
    WebResourceResponse serve(String method, String url, boolean mainFrame) {
        // A bare request with no headers, no redirect and no gesture, handed to the client the
        // activity installed on its WebView.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Details of every event of that type handed to the page so far, oldest first. */
    List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        // Iterates over a copy so that scripts recorded meanwhile do not break the loop. The type
        // is read with JSONTokener to undo its quoting, and scripts that are not events are
        // ignored.
        for (String script : new ArrayList<>(RecordingWebView.scripts)) {
            Matcher matcher = EVENT.matcher(script);
            try {
                if (matcher.matches() && type.equals(new org.json.JSONTokener(matcher.group(1)).nextValue()))
                    found.add(new JSONObject(matcher.group(2)));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }
        return found;
    }

    /** The newest event of that type; fails when there is none. */
    JSONObject last(String type) {
        // Settles first so that events from work still queued are counted.
        settle();
        List<JSONObject> found = events(type);
        if (found.isEmpty()) throw new AssertionError("no " + type + " event");
        return found.get(found.size() - 1);
    }

    /**
     * Depth-first search in child order; returns null when the tree holds no WebView.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                WebView found = find(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Keeps every script the activity evaluates, not only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before calling super, so the shadow still handles the script as usual.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
