/*
 * Shows a live camera preview with a finder frame, reads barcodes from camera frames on the
 * device, and returns the first accepted code to the caller as a result Intent. onResume starts a
 * worker HandlerThread and asks for camera permission. startCamera opens the back camera, or the
 * first one listed, asynchronously; onOpened then calls createSession, and its repeating request
 * feeds both the TextureView and a YUV ImageReader whose frames decodeFrame handles on the worker
 * thread. The UI thread and camera callbacks share volatile fields, and closeCamera bumps a
 * generation counter so callbacks left over from an earlier open are dropped. The result defaults
 * to cancelled until a barcode is delivered or manual entry is chosen.
 */
package ru.ralvevio.diary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.oned.UPCEReader;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScanActivity extends Activity {
    /**
     * Result extra keys: barcode holds the text with UPC-E expanded to UPC-A, raw holds the text
     * as decoded, format holds the BarcodeFormat name, and reason appears only on cancelled
     * results.
     */
    public static final String EXTRA_BARCODE = "barcode";
    public static final String EXTRA_RAW = "raw";
    public static final String EXTRA_FORMAT = "format";
    public static final String EXTRA_REASON = "reason";

    /**
     * onRequestPermissionsResult ignores results that carry any other request code.
     */
    private static final int CAMERA_REQUEST = 72;

    /**
     * Flipped once by compareAndSet in decodeFrame, so overlapping frames can deliver at most one
     * result; once set it also stops startCamera and onOpened from bringing the camera back.
     */
    private final AtomicBoolean delivered = new AtomicBoolean();
    /**
     * Used only from decodeFrame, which runs on the worker thread, so it is never called from two
     * threads at once.
     */
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    private TextureView preview;
    private TextView status;
    private Button torchButton;
    private HandlerThread worker;
    private Handler cameraHandler;

    /**
     * These are volatile because onOpened and onConfigured write them on the camera handler
     * thread, while closeCamera and toggleTorch read them on the UI thread.
     */
    private volatile CameraDevice camera;
    private volatile CameraCaptureSession session;
    private volatile ImageReader imageReader;
    // Incremented on every close so that late camera callbacks can be ignored.
    private volatile int generation;

    /**
     * Builder kept for the session's lifetime so toggleTorch can change only the flash mode and
     * resend it with the same targets, AF and AE settings; set to null by closeCamera.
     */
    private CaptureRequest.Builder repeating;
    private Surface previewSurface;
    private Size previewSize;
    /**
     * Time of the last decoded frame in elapsedRealtime milliseconds; only decodeFrame reads and
     * writes it, always on the worker thread.
     */
    private long lastFrame;
    private boolean torch;
    /**
     * True from onResume until onPause; callbacks on other threads check it before touching the
     * camera or UI, so it is volatile.
     */
    private volatile boolean active;
    /**
     * Makes sure the permission dialog is shown at most once per activity instance; after a
     * denial, a later resume does not ask again.
     */
    private boolean requested;
    private boolean flashAvailable;
    /**
     * Set before openCamera and cleared on open, error, disconnect, exception or close, so a
     * second startCamera call while an open is pending does nothing.
     */
    private volatile boolean opening;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A default result, so leaving with Back returns RESULT_CANCELED with reason "cancelled".
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_REASON, "cancelled"));
        getWindow().setStatusBarColor(Color.rgb(15, 32, 25));
        getWindow().setNavigationBarColor(Color.rgb(15, 32, 25));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(15, 32, 25));
        // Pads the root by the system bars (and the display cutout on API 30+) so the controls
        // stay clear of them; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("Сканировать штрихкод", 23);
        title.setPadding(dp(22), dp(20), dp(22), dp(12));
        col.addView(title);

        FrameLayout cameraSlot = new FrameLayout(this);
        preview = new TextureView(this);
        cameraSlot.addView(preview, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cameraSlot.addView(new FinderOverlay(this), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 gives the camera slot all the height the title, status and
        // buttons leave over.
        col.addView(cameraSlot, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        status = text("Наведите камеру на полоски кода. Изображение обрабатывается только на устройстве.", 16);
        status.setPadding(dp(22), dp(18), dp(22), dp(12));
        col.addView(status);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(dp(16), 0, dp(16), dp(16));
        torchButton = new Button(this);
        torchButton.setText("Фонарик");
        torchButton.setEnabled(false);
        torchButton.setMinHeight(dp(52));
        torchButton.setOnClickListener(v -> toggleTorch());
        actions.addView(torchButton, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button manual = new Button(this);
        manual.setText("Ввести вручную");
        manual.setMinHeight(dp(52));
        manual.setOnClickListener(v -> cancel("manual"));
        actions.addView(manual, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(actions);
        root.addView(col, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // startCamera is called from here and from onResume; it needs both an available surface
        // and a running handler, so whichever arrives second actually opens the camera.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                startCamera();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                configureTransform(width, height);
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                closeCamera();
                // Returning true lets TextureView release the SurfaceTexture itself once the
                // camera is closed.
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        // A new thread on every resume, since onPause quits the previous one.
        worker = new HandlerThread("BalanceBarcodeCamera");
        worker.start();
        cameraHandler = new Handler(worker.getLooper());
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (!requested) {
            requested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_REQUEST) return;
        // An empty grantResults array, which is what an interrupted request returns, is treated as
        // a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            unavailable("Доступ к камере не разрешён. Нажмите «Ввести вручную» — поиск по цифрам и артикулу доступен без камеры.");
        }
    }

    private void startCamera() {
        // Each guard stops a redundant or impossible open: paused, already delivered, open
        // pending, already open, no surface yet, no handler, or no permission.
        if (!active || delivered.get() || opening || camera != null
            || !preview.isAvailable() || cameraHandler == null
            || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        opening = true;
        // Captured so the async callbacks can tell whether closeCamera ran after this request,
        // which makes generation differ.
        final int requestGeneration = generation;
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            // Prefer the back camera, otherwise fall back to the first one listed.
            String selected = null;
            // The first id is kept as a fallback, and the loop stops at the first back-facing
            // camera.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
                if (selected == null) selected = id;
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    selected = id;
                    break;
                }
            }
            // With no cameras at all, the throw sends control to the catch below and the user sees
            // the failure message.
            if (selected == null) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(selected);
            StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) throw new IllegalStateException("No camera streams");
            // Preview and analysis sizes are picked separately from each format's own list, using
            // the same bound.
            previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class));
            Size analyzed = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888));
            flashAvailable = Boolean.TRUE.equals(
                characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            final int afMode = chooseFocus(
                characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
            // The reader holds up to two images; decodeFrame always uses acquireLatestImage and
            // closes it, so stale frames are dropped rather than queued.
            imageReader = ImageReader.newInstance(analyzed.getWidth(), analyzed.getHeight(),
                ImageFormat.YUV_420_888, 2);
            // The listener runs on cameraHandler, so decoding stays off the UI thread.
            imageReader.setOnImageAvailableListener(this::decodeFrame, cameraHandler);
            // Applied here because previewSize has only just been set, while the view may already
            // have its size.
            configureTransform(preview.getWidth(), preview.getHeight());
            manager.openCamera(selected, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    // A device opened after a pause, a close, or a delivered result is closed at
                    // once and never stored.
                    if (!active || requestGeneration != generation || delivered.get()) {
                        opened.close();
                        return;
                    }
                    camera = opened;
                    opening = false;
                    createSession(opened, afMode);
                }
                @Override public void onDisconnected(CameraDevice disconnected) {
                    // The device is always closed, but shared state changes only if no close or
                    // new open has happened since this request.
                    disconnected.close();
                    if (requestGeneration == generation) {
                        camera = null;
                        opening = false;
                        unavailable("Камера отключилась. Можно ввести код вручную.");
                    }
                }
                @Override public void onError(CameraDevice failed, int error) {
                    failed.close();
                    if (requestGeneration == generation) {
                        camera = null;
                        opening = false;
                        unavailable("Камера временно недоступна. Закройте другое приложение камеры или введите код вручную.");
                    }
                }
            }, cameraHandler);
        } catch (Exception e) {
            // Covers failures from camera queries, chooseSize and openCamera; closeCamera frees
            // any ImageReader already created and bumps the generation.
            opening = false;
            closeCamera();
            unavailable("Не удалось открыть камеру. Поиск вручную доступен без разрешений камеры.");
        }
    }

    // Largest size within 1280x960, or the smallest available if none fits.
    private static Size chooseSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) throw new IllegalArgumentException("No camera output");
        Size best = null;
        for (Size s : sizes) {
            int longEdge = Math.max(s.getWidth(), s.getHeight());
            int shortEdge = Math.min(s.getWidth(), s.getHeight());
            if (longEdge <= 1280 && shortEdge <= 960 && (best == null
                || (long) s.getWidth() * s.getHeight()
                > (long) best.getWidth() * best.getHeight())) best = s;
        }
        if (best != null) return best;
        Size smallest = sizes[0];
        for (Size s : sizes) {
            if ((long) s.getWidth() * s.getHeight()
                < (long) smallest.getWidth() * smallest.getHeight()) smallest = s;
        }
        return smallest;
    }

    /**
     * Prefers continuous-picture autofocus, then continuous-video, and otherwise turns AF off; a
     * null mode list also gives OFF.
     */
    private static int chooseFocus(int[] modes) {
        if (modes != null) {
            for (int mode : modes) if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) return mode;
        }
        if (modes != null) {
            for (int mode : modes) if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) return mode;
        }
        return CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    private void createSession(final CameraDevice opened, final int afMode) {
        try {
            // The reader is held in a local so onConfigured can detect that closeCamera replaced
            // or cleared imageReader in the meantime.
            final ImageReader reader = imageReader;
            SurfaceTexture texture = preview.getSurfaceTexture();
            // After a pause or surface loss, no session is built and the device stays in camera
            // until closeCamera closes it.
            if (!active || texture == null || reader == null) return;
            // The buffer is made previewSize, which is the size configureTransform assumes for its
            // scaling.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);
            repeating = opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            repeating.addTarget(previewSurface);
            repeating.addTarget(reader.getSurface());
            repeating.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            repeating.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // The session outputs list every target added to the repeating request, since a
            // request may only target configured outputs.
            opened.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override public void onConfigured(CameraCaptureSession configured) {
                        // Drops the session if the activity paused or the camera or reader changed
                        // while it was being configured.
                        if (!active || camera != opened || imageReader != reader) {
                            configured.close();
                            return;
                        }
                        session = configured;
                        try {
                            // No capture callback is passed; frames reach decodeFrame only through
                            // the ImageReader listener.
                            configured.setRepeatingRequest(repeating.build(), null, cameraHandler);
                            // The torch button turns on only after streaming starts, and only if
                            // the camera reports a flash.
                            runOnUiThread(() -> {
                                if (!active) return;
                                torchButton.setEnabled(flashAvailable);
                                status.setText("Расположите штрихкод в рамке. При необходимости включите фонарик.");
                            });
                        } catch (Exception e) {
                            unavailable("Не удалось получить изображение. Введите код вручную.");
                        }
                    }
                    @Override public void onConfigureFailed(CameraCaptureSession failed) {
                        failed.close();
                        unavailable("Камера не поддерживает выбранный режим. Введите код вручную.");
                    }
                }, cameraHandler);
        } catch (Exception e) {
            unavailable("Не удалось запустить сканирование. Введите код вручную.");
        }
    }

    // Rotates and scales the preview buffer to match the current display rotation.
    private void configureTransform(int viewWidth, int viewHeight) {
        // Does nothing until startCamera has chosen a previewSize and the view has a non-zero
        // size.
        if (previewSize == null || viewWidth == 0 || viewHeight == 0) return;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF view = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, matching the portrait-drawn view against the buffer's
        // landscape size.
        RectF buffer = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float cx = view.centerX();
        float cy = view.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            buffer.offset(cx - buffer.centerX(), cy - buffer.centerY());
            matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                (float) viewHeight / previewSize.getHeight(),
                (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, cx, cy);
            // 90*(rotation-2) gives -90 for ROTATION_90 and 90 for ROTATION_270; for example a
            // 1080x720 view with a 1280x720 preview gets scale max(720/720, 1080/1280) = 1 and
            // then the rotation. ROTATION_0 keeps the identity matrix.
            matrix.postRotate(90 * (rotation - 2), cx, cy);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, cx, cy);
        }
        preview.setTransform(matrix);
    }

    private void decodeFrame(ImageReader reader) {
        Image image = null;
        try {
            // An early return still closes the image in finally, so the two-image reader never
            // fills up.
            image = reader.acquireLatestImage();
            // Decode at most one frame every 180 ms.
            if (image == null || !active || delivered.get()
                || SystemClock.elapsedRealtime() - lastFrame < 180) return;
            // The timestamp is taken before decoding, so the 180 ms gap counts from when a decode
            // starts, not when it ends.
            lastFrame = SystemClock.elapsedRealtime();
            int width = image.getWidth();
            int height = image.getHeight();
            // Plane 0 of YUV_420_888 is luminance; the row and pixel strides are passed on because
            // rows can be padded past the width.
            Image.Plane plane = image.getPlanes()[0];
            byte[] luma = BarcodeDecoder.copyLuma(
                plane.getBuffer(), width, height, plane.getRowStride(), plane.getPixelStride());
            Result result = decoder.decode(luma, width, height);
            // Rejects empty results and text over 120 characters; compareAndSet lets only the
            // first accepted frame go on to deliver.
            if (result == null || result.getText() == null
                || result.getText().length() > 120
                || !delivered.compareAndSet(false, true)) return;
            final String raw = result.getText();
            final BarcodeFormat format = result.getBarcodeFormat();
            final String barcode = format == BarcodeFormat.UPC_E
                ? UPCEReader.convertUPCEtoUPCA(raw) : raw;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_BARCODE, barcode)
                    .putExtra(EXTRA_RAW, raw)
                    .putExtra(EXTRA_FORMAT, format.toString()));
                finish();
            });
        } catch (Exception ignored) {
        } finally {
            if (image != null) image.close();
        }
    }

    private void toggleTorch() {
        // Works only with a configured session and a flash; otherwise the tap does nothing.
        if (!active || !flashAvailable || session == null || repeating == null) return;
        try {
            torch = !torch;
            repeating.set(CaptureRequest.FLASH_MODE, torch
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // Re-issuing the repeating request applies the new flash mode to every following
            // frame.
            session.setRepeatingRequest(repeating.build(), null, cameraHandler);
            torchButton.setText(torch ? "Выключить свет" : "Фонарик");
        } catch (Exception e) {
            torch = false;
            unavailable("Фонарик недоступен. Попробуйте при хорошем освещении.");
        }
    }

    /**
     * Posts to the UI thread because most callers are camera callbacks on the worker thread; it
     * changes the text and torch button but leaves the camera as it is.
     */
    private void unavailable(final String message) {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            status.setText(message);
            torchButton.setEnabled(false);
        });
    }

    private void cancel(String reason) {
        // Replaces the default "cancelled" reason; the manual-entry button passes "manual".
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_REASON, reason));
        finish();
    }

    private void closeCamera() {
        // Bumped first so any in-flight open or session callback sees a different generation or
        // null fields and backs out.
        generation++;
        opening = false;
        torch = false;
        torchButton.setText("Фонарик");
        // Each field is cleared before its object is closed; the order is session, then device,
        // then reader, then the preview Surface.
        CameraCaptureSession oldSession = session;
        session = null;
        if (oldSession != null) oldSession.close();
        CameraDevice oldCamera = camera;
        camera = null;
        if (oldCamera != null) oldCamera.close();
        ImageReader oldReader = imageReader;
        imageReader = null;
        if (oldReader != null) oldReader.close();
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        repeating = null;
    }

    @Override protected void onPause() {
        // Cleared before closing so callbacks still running on the worker thread stop early.
        active = false;
        closeCamera();
        if (worker != null) {
            // quitSafely lets messages already queued run; clearing cameraHandler makes
            // startCamera refuse until the next resume.
            worker.quitSafely();
            worker = null;
            cameraHandler = null;
        }
        super.onPause();
    }

    private TextView text(String value, int sp) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        return t;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final class FinderOverlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FinderOverlay(Context context) {
            super(context);
            // Purely decorative, so it is hidden from accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // The window spans 8%–92% of the width and 27%–73% of the height; for a 1000x1200 view
            // that is x 80–920 and y 324–876.
            float left = w * 0.08f;
            float right = w * 0.92f;
            float top = h * 0.27f;
            float bottom = h * 0.73f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x77000000);
            // Four bands darken everything outside the window without painting over it, so the
            // preview shows through the frame.
            canvas.drawRect(0, 0, w, top, paint);
            canvas.drawRect(0, bottom, w, h, paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, w, bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            paint.setColor(0xffd9ee9e);
            // The stroke width is 3 dp, while the corner radius of 16 is in raw pixels.
            canvas.drawRoundRect(left, top, right, bottom, 16, 16, paint);
        }
    }
}
