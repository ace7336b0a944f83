package ru.ralvevio.diary;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (open the app) and 13 (network gate): what the activity's WebViewClient answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class AppTest {
    /**
     * The asset host the page is loaded from; requests to it are answered locally.
     */
    private static final String HOME = "https://appassets.androidplatform.net/";
    private static final String API = "https://community-catalog.example/api/";
    private static final String OFF = "https://world.openfoodfacts.org/api/v2/product/4600000000000.json";

    @Test public void opensThePage() throws Exception {
        Page page = Page.open();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        assertEquals(HOME + "index.html", url);
        WebResourceResponse index = page.serve("GET", url, true);
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertTrue(index.getData().read() >= 0);
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
        // Pins the app version that diagnostics reports; it must change with each version bump.
        assertEquals("1.19.2", new JSONObject(page.bridge.diagnostics()).getString("app"));
    }

    @Test public void assetRulesChromeAndBack() {
        Page page = Page.open();
        assertEquals(404, page.serve("GET", HOME + "missing.js", false).getStatusCode());
        // A path leaving the asset root is refused with 400, unlike a plain missing file's 404.
        assertEquals(400, page.serve("GET", HOME + "../x", false).getStatusCode());
        assertEquals(405, page.serve("POST", HOME + "index.html", false).getStatusCode());

        int before = page.activity.getWindow().getStatusBarColor();
        page.bridge.setChrome("red", true);
        page.settle();
        // A colour that is not hex leaves the status bar unchanged; "#102030" is applied with full
        // alpha.
        assertEquals(before, page.activity.getWindow().getStatusBarColor());
        page.bridge.setChrome("#102030", true);
        page.settle();
        assertEquals(0xff102030, page.activity.getWindow().getStatusBarColor());

        page.activity.onBackPressed();
        // Back asks the page first; "true" means the page handled it, "false" lets the activity
        // finish.
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.activity.isFinishing());
        page.activity.onBackPressed();
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }

    @Test public void networkGateLetsTheApisThrough() {
        Page page = Page.open();
        // null means the request goes to the network untouched; any response means it was answered
        // locally.
        assertNull(page.serve("GET", API + "catalog", false));
        assertNull(page.serve("GET", OFF, false));
        assertEquals(403, page.serve("GET", "https://example.com/", false).getStatusCode());
    }

    @Test public void networkGateRefusesAllElse() {
        Page page = Page.open();
        // Each endpoint allows only its listed methods; a catalog item id of letters, digits, "_"
        // and "-" may be deleted.
        String[][] passing = {{"POST", API + "catalog"}, {"OPTIONS", API + "catalog"},
                {"DELETE", API + "catalog/item_1-A"}, {"GET", API + "session"},
                {"POST", API + "auth/login"}};
        for (String[] call : passing) assertNull(call[1], page.serve(call[0], call[1], false));
        String[][] refused = {{"PUT", API + "catalog"}, {"GET", API + "catalog/item"},
                {"DELETE", API + "catalog/a.b"}, {"DELETE", API + "catalog/" + "x".repeat(181)},
                {"POST", API + "session"}, {"GET", API + "auth/login"}, {"GET", API + "users"},
                {"GET", "http://community-catalog.example/api/catalog"},
                {"GET", "https://community-catalog.example:8443/api/catalog"},
                {"GET", "https://user@community-catalog.example/api/catalog"},
                {"GET", "https://evil.example/api/catalog"},
                {"POST", OFF}, {"GET", "https://world.openfoodfacts.org/cgi/search.pl"},
                {"GET", "https://world.openfoodfacts.org:444/api/v2/product/1.json"},
                {"GET", "http://world.openfoodfacts.org/api/v2/product/1.json"},
                {"GET", "https://openfoodfacts.org/api/v2/product/1.json"}};
        for (String[] call : refused) {
            WebResourceResponse answer = page.serve(call[0], call[1], false);
            assertNotNull(call[0] + " " + call[1], answer);
            assertEquals(403, answer.getStatusCode());
        }
        // The same URLs that pass with the last flag false are refused with 403 when it is true.
        assertEquals(403, page.serve("GET", API + "catalog", true).getStatusCode());
        assertEquals(403, page.serve("GET", OFF, true).getStatusCode());
    }
}
