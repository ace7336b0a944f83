/*
 * Covers the native file paths the page relies on: saving an export through the system
 * create-document picker, answering the WebView's file chooser, and sharing a JSON text through
 * FileProvider. Each result is observed on the page side, as a balance:native-file or
 * balance:backup118 event or as the value handed to the chooser callback, together with the intent
 * the activity started. The tests check the accepted mime types, file-name cleanup, cancellation,
 * and refusals that must happen before any picker or share sheet opens.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (save a file), 5 (open a file) and 6 (share a JSON file). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class FilesTest {
    @Test public void savesTheExportIntoTheChosenDocument() throws Exception {
        Page page = Page.open();
        byte[] data = "{\"app\":\"balance-diary\",\"version\":1}".getBytes(StandardCharsets.UTF_8);
        // The name has leading and trailing spaces, a colon and a slash. The payload is Base64
        // text, as the page would send it.
        page.bridge.exportFile(" дневник: 13/12 ", "application/json", Base64.getEncoder().encodeToString(data));
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        assertEquals("application/json", started.intent.getType());
        // The title is trimmed, the colon and slash become underscores, the inner space stays, and
        // .json comes from the mime type.
        assertEquals("дневник_ 13_12.json", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The resolver is given a stream for the chosen document before the result arrives, so the
        // bytes written there can be compared with the decoded payload.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(page.last("balance:native-file").getBoolean("ok"));
        assertArrayEquals(data, written.toByteArray());
    }

    @Test public void exportCancelAndRefusals() throws Exception {
        Page page = Page.open();
        page.bridge.exportFile("plan", "text/calendar", "QkVHSU4=");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // text/calendar gets the .ics extension.
        assertEquals("plan.ics", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled picker reports cancelled with its message instead of an error.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = page.last("balance:native-file");
        assertTrue(cancelled.getBoolean("cancelled"));
        assertEquals("Сохранение отменено.", cancelled.getString("message"));

        // An unsupported mime type is refused with a message.
        page.bridge.exportFile("plan", "application/pdf", "QkVHSU4=");
        assertEquals("Этот формат экспорта не поддерживается.", page.last("balance:native-file").getString("message"));
        // A payload one character shorter than the accepted one is refused as too large or
        // damaged, with neither ok nor cancelled set.
        page.bridge.exportFile("plan", "text/csv", "QkVHSU4");
        JSONObject broken = page.last("balance:native-file");
        assertFalse(broken.getBoolean("ok") || broken.getBoolean("cancelled"));
        assertEquals("Файл слишком большой или повреждён.", broken.getString("message"));
        // Neither refusal started a picker. Only the cancelled export did, and it was already
        // consumed.
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
    }

    @Test public void openFileHandsOnlyContentUrisToThePage() {
        Page page = Page.open();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // An image filter opens ACTION_OPEN_DOCUMENT with the generic image type, narrowed to
        // three formats through EXTRA_MIME_TYPES.
        chrome.onShowFileChooser(page.webView, callback, accepting("image/*"));
        IntentForResult images = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, images.intent.getAction());
        assertEquals("image/*", images.intent.getType());
        assertArrayEquals(new String[]{"image/jpeg", "image/png", "image/webp"},
                images.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(page.activity).receiveResult(images.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A content Uri reaches the callback unchanged, as a one-element array.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // An accept string that mixes an extension and a mime type becomes the single type
        // application/json.
        chrome.onShowFileChooser(page.webView, callback, accepting(".json,application/json"));
        IntentForResult backup = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals("application/json", backup.intent.getType());
        // A file Uri is not passed on. The callback still fires, with null, so the page's chooser
        // is released.
        shadowOf(page.activity).receiveResult(backup.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Download/backup.json")));
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test public void sharesJsonThroughFileProvider() throws Exception {
        // FileProvider's cached roots are cleared first, otherwise the roots from an earlier
        // test's data folder would be used.
        resetFileProvider();
        Page page = Page.open();
        String text = "{\"app\":\"balance-diary\",\"menu\":[1,2]}";
        page.bridge.backupRequest("share-1", "shareFile", new JSONObject().put("mime", "application/json")
                .put("name", "меню/обед").put("text", text).toString());
        JSONObject result = page.last("balance:backup118").getJSONObject("result");
        assertTrue(result.getBoolean("ok"));
        // Exactly one file is written into the cache folder shared118. The slash in the name
        // becomes an underscore, and the file name ends in .json.
        File[] files = new File(page.activity.getCacheDir(), "shared118").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("-меню_обед.json"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream is a content Uri under the app's
        // FileProvider authority. Reading it back gives the exact text that was sent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertEquals("ru.ralvevio.diary.files", stream.getAuthority());
        try (InputStream in = page.activity.getContentResolver().openInputStream(stream)) {
            assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void shareRefusesInvalidJsonAndOtherTypes() throws Exception {
        Page page = Page.open();
        // Truncated JSON is refused with a non-empty message, before the shared folder is even
        // created.
        page.bridge.backupRequest("share-2", "shareFile", new JSONObject().put("mime", "application/json")
                .put("text", "{\"menu\":").toString());
        JSONObject invalid = page.last("balance:backup118").getJSONObject("result");
        assertFalse(invalid.getBoolean("ok"));
        assertFalse(invalid.getString("message").isEmpty());
        assertFalse(new File(page.activity.getCacheDir(), "shared118").exists());
        // Any mime type other than JSON is refused with its own message.
        page.bridge.backupRequest("share-3", "shareFile", new JSONObject().put("mime", "text/plain")
                .put("text", "{}").toString());
        assertEquals("Для передачи поддерживается JSON.",
                page.last("balance:backup118").getJSONObject("result").getString("message"));
        // Neither refusal opened a share sheet.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    /** FileProvider keeps its roots in a static cache that outlives one test's data folder. */
    private static void resetFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Chooser parameters that supply only the open mode and one accept string. The title, file
     * name hint and intent are null.
     */
    private static WebChromeClient.FileChooserParams accepting(String types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{types}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
