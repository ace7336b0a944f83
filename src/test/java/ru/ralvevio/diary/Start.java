/*
 * Smoke run of the app start that prints what it sees instead of asserting. It registers the
 * public Documents directory with LocalDocumentsProvider and opens the activity as the launcher
 * does. It then serves the loaded URL through the activity's own WebViewClient, prints the status,
 * type and first bytes, and asks the products bridge for a count. It fails only if a step throws
 * or no balance:products event arrives.
 */
package ru.ralvevio.diary;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start under Robolectric (README): MainActivity launched as the launcher launches it, and
 * what came up printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, HealthConnectStandIn.class, HealthConnectStandIn.Service.class,
        LocalDocumentsProvider.Query.class})
public class Start {
    @Test public void start() throws Exception {
        LocalDocumentsProvider.register(android.os.Environment.getExternalStoragePublicDirectory("Documents"));
        Page page = Page.open();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        System.out.println("URL loaded: " + url);
        WebResourceResponse served = page.serve("GET", url, true);
        byte[] head = new byte[160];
        // read returns -1 on an empty stream, hence the Math.max below.
        int read = served.getData().read(head);
        System.out.println("served: " + served.getStatusCode() + " " + served.getMimeType());
        System.out.println(new String(head, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        page.bridge.productsRequest("start", "count", "{}");
        JSONObject count = page.last("balance:products").getJSONObject("result");
        System.out.println("catalogue count: " + count.getLong("count"));
    }
}
