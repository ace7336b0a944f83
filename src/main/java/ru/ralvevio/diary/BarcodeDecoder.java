/*
 * Decodes one-dimensional barcodes from camera luminance frames with a ZXing MultiFormatReader
 * limited to nine formats and set to try harder. copyLuma packs a strided Y plane into a
 * width-by-height array; decode tries that frame, then a 90-degree rotation, and each orientation
 * in normal and inverted brightness. The one reader keeps its hints across calls and is reset
 * after every attempt.
 */
package ru.ralvevio.diary;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** Local barcode decoder for camera luminance frames. */
public final class BarcodeDecoder {
    private final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF,
                BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** Copies only a Y plane into a tightly packed array. */
    public static byte[] copyLuma(ByteBuffer plane, int width, int height, int rowStride, int pixelStride) {
        // Rejects non-positive sizes or strides and frames over four million pixels, multiplying
        // as long so the area cannot wrap.
        if (plane == null || width <= 0 || height <= 0 || (long) width * height > 4_000_000
                || rowStride <= 0 || pixelStride <= 0) throw new IllegalArgumentException("Invalid image plane");
        int base = plane.position();
        // The last pixel's byte must lie before the limit: base 0, width 4, height 2, rowStride 8,
        // pixelStride 2 needs index 14, so a limit of 15 or more.
        if (base + (long) (height - 1) * rowStride + (long) (width - 1) * pixelStride >= plane.limit())
            throw new IllegalArgumentException("Incomplete image plane");
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            luma[y * width + x] = plane.get(base + y * rowStride + x * pixelStride);
        return luma;
    }

    public Result decode(byte[] luma, int width, int height) {
        // A length other than width * height gives null, not an exception.
        if (luma == null || width <= 0 || height <= 0 || (long) width * height != luma.length) return null;
        Result normal = decodeOrientation(luma, width, height);
        if (normal != null) return normal;
        // Retry with the frame rotated by 90 degrees.
        byte[] rotated = new byte[luma.length];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            rotated[x * height + (height - y - 1)] = luma[y * width + x];
        return decodeOrientation(rotated, height, width);
    }

    private Result decodeOrientation(byte[] luma, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException notBright) {
            // Reset before the inverted try, which catches light bars on a dark background.
            reader.reset();
            try { return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.invert()))); }
            catch (ReaderException ignored) { return null; }
        } finally { reader.reset(); }
    }
}
