package ru.ralvevio.diary;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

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
        WebResourceResponse served = shadowOf(page.webView).getWebViewClient()
                .shouldInterceptRequest(page.webView, get(url));
        byte[] head = new byte[160];
        int read = served.getData().read(head);
        System.out.println("served: " + served.getStatusCode() + " " + served.getMimeType());
        System.out.println(new String(head, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        page.bridge.productsRequest("start", "count", "{}");
        JSONObject count = page.last("balance:products").getJSONObject("result");
        System.out.println("catalogue count: " + count.getLong("count"));
    }

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
