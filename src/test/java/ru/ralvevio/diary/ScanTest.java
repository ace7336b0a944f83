/*
 * Covers barcode scanning from two ends. First, the bridge starts ScanActivity for a result, and
 * the page receives a balance:scan event for it. Second, BarcodeDecoder reads grey frames drawn
 * from ZXing-encoded EAN-13 and UPC-E codes. Results are passed back by hand with receiveResult,
 * so the first test can feed either the scanner's own result or one built in the test.
 */
package ru.ralvevio.diary;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCEWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: scan a barcode, and the decoder run on frames made from real barcodes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class ScanTest {
    @Test public void manualEntryAndScannedCodeReachThePage() throws Exception {
        Page page = Page.open();
        page.bridge.scanProduct("scan-1");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the very intent the activity started. The manual-entry button is then
        // clicked, and its result code and intent are forwarded unchanged.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        button(scan.getWindow().getDecorView(), "Ввести вручную").performClick();
        assertTrue(scan.isFinishing());
        shadowOf(page.activity).receiveResult(started.intent,
                shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Manual entry comes back as a failed scan with a message, under the id the page passed
        // in.
        JSONObject manual = page.last("balance:scan");
        assertEquals("scan-1", manual.getString("id"));
        assertFalse(manual.getBoolean("ok"));
        assertEquals("Сканирование отменено. Можно ввести код вручную.", manual.getString("message"));

        page.bridge.scanProduct("scan-2");
        started = shadowOf(page.activity).getNextStartedActivityForResult();
        // ScanActivity is not run here; a successful result is built directly with barcode and
        // format extras.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("barcode", "4006381333931").putExtra("format", "EAN_13"));
        JSONObject found = page.last("balance:scan");
        assertTrue(found.getBoolean("ok"));
        assertEquals("scan-2", found.getString("id"));
        assertEquals("4006381333931", found.getString("code"));
        assertEquals("EAN_13", found.getString("format"));
    }

    @Test public void decoderReadsFramesAndRotatedFrames() throws Exception {
        BarcodeDecoder decoder = new BarcodeDecoder();
        // A quiet zone of 20 on each side keeps white space around the bars.
        Map<EncodeHintType, ?> quietZone = Map.of(EncodeHintType.MARGIN, 20);
        BitMatrix ean = new EAN13Writer().encode("4006381333931", BarcodeFormat.EAN_13, 320, 120, quietZone);
        BitMatrix upce = new UPCEWriter().encode("01234565", BarcodeFormat.UPC_E, 240, 120, quietZone);
        // Each code must be read both upright and turned a quarter.
        for (boolean rotated : new boolean[]{false, true}) {
            Result read = decode(decoder, ean, rotated);
            assertEquals("4006381333931", read.getText());
            assertEquals(BarcodeFormat.EAN_13, read.getBarcodeFormat());
            read = decode(decoder, upce, rotated);
            assertEquals("01234565", read.getText());
            assertEquals(BarcodeFormat.UPC_E, read.getBarcodeFormat());
        }
        // An all-white frame holds no code and must give null.
        byte[] blank = new byte[320 * 240];
        Arrays.fill(blank, (byte) 255);
        assertNull(decoder.decode(blank, 320, 240));
    }

    /** Black bars as 0, white as 255; rotated turns the code a quarter turn counter-clockwise. */
    private static Result decode(BarcodeDecoder decoder, BitMatrix code, boolean rotated) {
        int width = code.getWidth(), height = code.getHeight();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int index = rotated ? (width - 1 - x) * height + y : y * width + x;
            luma[index] = code.get(x, y) ? 0 : (byte) 255;
        }
        return rotated ? decoder.decode(luma, height, width) : decoder.decode(luma, width, height);
    }

    /**
     * Depth-first search for a button whose text equals text exactly; returns null if there is
     * none.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
