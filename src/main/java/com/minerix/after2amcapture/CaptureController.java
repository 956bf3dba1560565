/*
 * Runs the rear camera for a phone-side 4K HEVC streamer. It picks a back camera and a hardware
 * encoder that both handle 3840×2160 at 30 fps, shows a preview on a TextureView, and on request
 * feeds the same capture session into an encoder whose frames go out through a CameraStreamServer
 * together with audio, orientation and telemetry. Camera work runs on a private HandlerThread:
 * public methods post to it, and UI listener calls go back through runOnUiThread. A
 * sessionGeneration counter lets late session callbacks detect that they are stale, and remote
 * control commands change exposure and focus on the live repeating request, with capture results
 * feeding a throttled status reply.
 */
package com.minerix.after2amcapture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;

/**
 * Receives callbacks from the stream server, encoder, microphone capture and telemetry objects it
 * creates itself, so their events all meet the camera state in this one class.
 */
final class CaptureController implements
        CameraStreamServer.Listener,
        HevcEncoder.Listener,
        AudioCapture.Listener,
        DeviceTelemetry.Listener {
    /**
     * Callbacks toward the UI. Most are delivered through runOnUiThread, but onServerStateChanged
     * and onServiceNameChanged are called directly, from the constructor's thread or from
     * whichever thread delivers the server event.
     */
    interface Listener {
        void onServerStateChanged(CameraStreamServer.State state, String message);

        void onServiceNameChanged(String serviceName);

        void onCaptureReady(boolean ready, String summary, String message);

        void onBroadcastChanged(boolean broadcasting);

        void onAudioStateChanged(String state, String inputName, int channelCount);

        void onMessage(String message);
    }

    /**
     * The stream is fixed at 3840×2160 and 30 fps. Camera and encoder selection reject hardware
     * that cannot meet both, and the hello and video configuration messages report these values.
     */
    static final int WIDTH = 3840;
    static final int HEIGHT = 2160;
    static final int FRAMES_PER_SECOND = 30;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextureView preview;
    private final Listener listener;
    private final CameraManager cameraManager;
    private final DisplayManager displayManager;
    private final DisplayManager.DisplayListener displayListener;
    private final CameraStreamServer streamServer;
    private final String sourceID;
    private final String requestedServiceName;

    /**
     * Created by resume and cleared by close. Camera opening, session changes and broadcast start
     * and stop are all posted to cameraHandler, so the fields below are changed from that thread
     * for those steps.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraSelection selection;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Surface previewSurface;
    private HevcEncoder encoder;
    private DeviceTelemetry telemetry;
    private AudioCapture audioCapture;
    /**
     * True between resume and pause or close. It is checked on the camera thread, so a prepare or
     * a device open that lands after pause does not keep the camera.
     */
    private boolean lifecycleActive;
    private boolean captureReady;
    /**
     * Volatile because encoder, audio and telemetry callbacks read it to drop data after a stop.
     * stopBroadcastOnCameraThread clears it before tearing anything down.
     */
    private volatile boolean broadcasting;
    private boolean observingDisplay;
    /**
     * Bumped for each new session, on camera close and on broadcast stop. A session callback
     * holding an older value closes its session instead of installing it.
     */
    private int sessionGeneration;
    /**
     * Megabits per second for the next broadcast. Only 20, 35 or 50 are accepted, and only while
     * not broadcasting, so a running encoder keeps its rate.
     */
    private int bitRateMegabits = 35;
    /**
     * Last serialized HEVC configuration message, which is re-sent before key frames. It is
     * cleared at broadcast start and stop so parameter sets from one encoder are not carried into
     * the next broadcast.
     */
    private volatile byte[] lastVideoConfiguration;
    private volatile String audioCaptureState = "unknown";
    private volatile String audioInputName;

    /**
     * Requested exposure and focus settings persist across sessions and are reapplied to every new
     * repeating request. The actual* and isAdjusting* fields are filled from capture results for
     * status messages. The default manual exposure time is 1/60 s, or 16_666_666 ns.
     */
    private String exposureMode = "auto";
    private int manualISO = 100;
    private long manualExposureTimeNanoseconds = 1_000_000_000L / 60L;
    private double exposureBiasEV;
    private double actualISO = 100.0;
    private double actualExposureDurationSeconds = 1.0 / 60.0;
    private boolean isAdjustingExposure;
    private String focusMode = "auto";
    private double manualFocusPosition;
    private MeteringRectangle focusRegion;
    private float actualFocusDistance;
    private boolean isAdjustingFocus;
    /**
     * Builder behind the current repeating request, kept so control commands can change it and
     * resubmit it without rebuilding the session. It is nulled whenever the session is closed.
     */
    private CaptureRequest.Builder repeatingRequest;

    CaptureController(Activity activity, TextureView preview, Listener listener) {
        this.activity = activity;
        this.preview = preview;
        this.listener = listener;
        cameraManager = activity.getSystemService(CameraManager.class);
        displayManager = activity.getSystemService(DisplayManager.class);
        // Re-applies the preview transform when the display that shows the preview changes, such
        // as after a rotation. Added and removed displays are ignored.
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Display display = preview.getDisplay();
                if (display != null && display.getDisplayId() == displayId) {
                    configurePreviewTransform();
                }
            }
        };
        // The server is given the main executor and this controller as its listener. The service
        // name and the persistent source ID stay fixed for the controller's lifetime.
        streamServer = new CameraStreamServer(activity, activity.getMainExecutor(), this);
        requestedServiceName = makeServiceName();
        sourceID = persistentSourceID(activity);
        listener.onServiceNameChanged(requestedServiceName);
        // Ties the camera to the preview surface. Availability opens the camera only while
        // resumed, size changes rescale the preview, and destruction closes the camera on its own
        // thread.
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                Handler handler = cameraHandler;
                if (handler != null && lifecycleActive) {
                    handler.post(CaptureController.this::prepareCamera);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                configurePreviewTransform();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Handler handler = cameraHandler;
                if (handler != null) {
                    handler.post(CaptureController.this::closeCamera);
                }
                // Returning true lets the TextureView release the SurfaceTexture itself after this
                // callback.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    String serviceName() {
        return requestedServiceName;
    }

    boolean isBroadcasting() {
        return broadcasting;
    }

    void setBitRateMegabits(int megabits) {
        if (!broadcasting && (megabits == 20 || megabits == 35 || megabits == 50)) {
            bitRateMegabits = megabits;
        }
    }

    /**
     * The flag is set before posting so that prepareCamera's lifecycleActive check passes. If the
     * texture is not ready yet, onSurfaceTextureAvailable posts prepareCamera later instead.
     */
    void resume() {
        lifecycleActive = true;
        startObservingDisplay();
        ensureCameraThread();
        if (preview.isAvailable()) {
            cameraHandler.post(this::prepareCamera);
        }
    }

    /**
     * Keeps the camera thread for the next resume. On that thread it stops any broadcast without
     * restoring the preview and then closes the device.
     */
    void pause() {
        lifecycleActive = false;
        stopObservingDisplay();
        Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(() -> {
                stopBroadcastOnCameraThread(false);
                closeCamera();
            });
        }
    }

    /**
     * The handler fields are nulled before posting, so later startBroadcast calls, commands or
     * surface callbacks find no handler and do nothing. The final task quits the thread only after
     * the camera is released, and quitSafely still lets tasks already queued run first.
     */
    void close() {
        lifecycleActive = false;
        stopObservingDisplay();
        Handler handler = cameraHandler;
        HandlerThread thread = cameraThread;
        cameraHandler = null;
        cameraThread = null;
        if (handler != null) {
            handler.post(() -> {
                stopBroadcastOnCameraThread(false);
                closeCamera();
                if (thread != null) {
                    thread.quitSafely();
                }
            });
        }
    }

    /**
     * Posts the start to the camera thread. The call is ignored before the first resume or after
     * close, when there is no handler.
     */
    void startBroadcast() {
        Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(this::startBroadcastOnCameraThread);
        }
    }

    void stopBroadcast() {
        Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(() -> stopBroadcastOnCameraThread(true));
        }
    }

    /**
     * Calling it again is harmless: a second resume reuses the running thread.
     */
    private void ensureCameraThread() {
        if (cameraThread != null) {
            return;
        }
        cameraThread = new HandlerThread("After2AM camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    /**
     * Runs on the camera thread. It skips when paused, when a device is already open or when the
     * texture is gone. Otherwise it selects hardware, sets the preview transform and opens the
     * device asynchronously. A missing 4K/30 encoder or camera arrives as an IllegalStateException
     * and is reported as not ready.
     */
    private void prepareCamera() {
        if (!lifecycleActive || cameraDevice != null || !preview.isAvailable()) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            publishCaptureReady(false, "4K · 30", "Camera access is required.");
            return;
        }
        try {
            selection = selectCamera();
            configurePreviewTransform();
            openCamera(selection.cameraID);
        } catch (CameraAccessException | IllegalStateException exception) {
            publishCaptureReady(false, "4K · 30", safeMessage(exception));
        }
    }

    /**
     * The camera permission is checked in prepareCamera before this call. Callbacks run on
     * cameraHandler. On disconnect or error the device is closed, any broadcast is stopped without
     * restoring the preview, and the UI is told that capture is unavailable.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(String cameraID) throws CameraAccessException {
        cameraManager.openCamera(cameraID, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                // pause may have run while the open was pending, so a device that arrives late is
                // closed instead of kept.
                if (!lifecycleActive) {
                    device.close();
                    return;
                }
                cameraDevice = device;
                createCaptureSession(false);
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                device.close();
                // The field is cleared only if it still refers to this device, so a callback for
                // an older device does not drop a newer one.
                if (cameraDevice == device) {
                    cameraDevice = null;
                }
                captureReady = false;
                stopBroadcastOnCameraThread(false);
                publishCaptureReady(false, "4K · 30", "Rear camera disconnected.");
            }

            @Override
            public void onError(CameraDevice device, int error) {
                device.close();
                if (cameraDevice == device) {
                    cameraDevice = null;
                }
                captureReady = false;
                stopBroadcastOnCameraThread(false);
                publishCaptureReady(false, "4K · 30", "Rear camera error (" + error + ").");
            }
        }, cameraHandler);
    }

    /**
     * Builds a session on the preview surface, plus the encoder's input surface when
     * includeEncoder is true, then starts a repeating request with the stored exposure and focus
     * settings. Any previous session and preview Surface are discarded first. It returns without
     * doing anything if the device, selection, texture or required encoder is missing.
     */
    private void createCaptureSession(boolean includeEncoder) {
        CameraDevice device = cameraDevice;
        CameraSelection current = selection;
        if (device == null || current == null || !preview.isAvailable() || (includeEncoder && encoder == null)) {
            return;
        }

        // The callbacks below capture this value. If another session is created or the camera
        // closes before configuration finishes, the counter moves on and the late session is
        // closed.
        int generation = ++sessionGeneration;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (previewSurface != null) {
            // The old Surface is released, and a fresh one is created below from the same texture.
            previewSurface.release();
        }

        SurfaceTexture texture = preview.getSurfaceTexture();
        if (texture == null) {
            return;
        }
        // The texture buffer is sized to the chosen preview size, at most 1920×1080 when such a
        // size exists, while the encoder surface receives the full 4K stream.
        texture.setDefaultBufferSize(current.previewSize.getWidth(), current.previewSize.getHeight());
        configurePreviewTransform();
        previewSurface = new Surface(texture);
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(previewSurface);
        if (includeEncoder) {
            surfaces.add(encoder.inputSurface());
        }

        try {
            device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Also rejects the session if the device was replaced or closed in the
                    // meantime.
                    if (generation != sessionGeneration || cameraDevice != device) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    try {
                        // The record template is used while the encoder is attached; the preview
                        // template is used otherwise.
                        CaptureRequest.Builder builder = device.createCaptureRequest(
                                includeEncoder ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(previewSurface);
                        if (includeEncoder && encoder != null) {
                            builder.addTarget(encoder.inputSurface());
                        }
                        // Order matters here: applyFocusSettings runs last, so its AF mode
                        // overrides the continuous-video AF mode that applyExposureSettings sets.
                        applyExposureSettings(builder, current);
                        applyFocusSettings(builder, current);
                        repeatingRequest = builder;
                        session.setRepeatingRequest(builder.build(), exposureCaptureCallback, cameraHandler);
                        // captureReady gates startBroadcastOnCameraThread, so a broadcast can only
                        // start once a session is running.
                        captureReady = true;
                        publishCaptureReady(
                                true,
                                WIDTH + "×" + HEIGHT + " · " + FRAMES_PER_SECOND,
                                includeEncoder ? "Advertising on the local network…" : "Camera ready."
                        );
                    } catch (CameraAccessException | IllegalStateException exception) {
                        publishMessage("Camera session failed: " + safeMessage(exception));
                        // A failed encoder session ends the broadcast, and restorePreview then
                        // tries again with a preview-only session.
                        if (includeEncoder) {
                            stopBroadcastOnCameraThread(true);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    session.close();
                    // A stale failure is closed silently so it cannot tear down a broadcast that
                    // has already moved to a newer session.
                    if (generation != sessionGeneration) {
                        return;
                    }
                    publishMessage("The camera could not create a 4K streaming session.");
                    if (includeEncoder) {
                        stopBroadcastOnCameraThread(true);
                    }
                }
            }, cameraHandler);
        } catch (CameraAccessException | IllegalArgumentException exception) {
            publishMessage("Camera session failed: " + safeMessage(exception));
            if (includeEncoder) {
                stopBroadcastOnCameraThread(true);
            }
        }
    }

    /**
     * Needs an open device with a ready session. It builds the hello message, creates the encoder
     * and starts the server; if any of these throws, the encoder and server are stopped and
     * broadcasting stays false. Only after that are telemetry and audio started and the session
     * rebuilt to include the encoder surface.
     */
    private void startBroadcastOnCameraThread() {
        if (broadcasting || !captureReady || selection == null || cameraDevice == null) {
            return;
        }
        try {
            // For example, 35 gives 35_000_000 bits per second, and the largest accepted value,
            // 50, gives 50_000_000, well inside int range.
            int bitsPerSecond = bitRateMegabits * 1_000_000;
            byte[] hello = After2AMWire.hello(sourceID, deviceName(), selection.cameraName,
                    WIDTH, HEIGHT, FRAMES_PER_SECOND, bitsPerSecond);
            encoder = new HevcEncoder(selection.codecName, WIDTH, HEIGHT, FRAMES_PER_SECOND, bitsPerSecond, this);
            streamServer.start(requestedServiceName, hello);
            publishCameraControlStatus();
        } catch (IOException | JSONException | IllegalArgumentException | IllegalStateException exception) {
            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }
            streamServer.stop();
            publishMessage("Broadcast could not start: " + safeMessage(exception));
            return;
        }
        broadcasting = true;
        lastVideoConfiguration = null;
        // Without microphone permission the state starts as denied. AudioCapture is still started,
        // and its callbacks update the state later.
        audioCaptureState = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                ? "unknown" : "denied";
        audioInputName = null;
        telemetry = new DeviceTelemetry(activity, cameraHandler, selection.sensorOrientation, this);
        telemetry.start();
        audioCapture = new AudioCapture(activity, this);
        audioCapture.start();
        // Replaces the preview-only session with one that also feeds the encoder.
        createCaptureSession(true);
        activity.runOnUiThread(() -> listener.onBroadcastChanged(true));
    }

    /**
     * Tears down in a set order. The flag goes first so encoder and audio callbacks drop data, and
     * the generation is bumped so pending session callbacks are discarded. Then the session,
     * telemetry, audio, server and encoder are stopped. restorePreview rebuilds a preview-only
     * session when the camera is still open and the app is resumed; pause and device errors pass
     * false.
     */
    private void stopBroadcastOnCameraThread(boolean restorePreview) {
        // Either the broadcast flag or a remaining encoder triggers cleanup. A call with neither
        // returns at once, so repeated stop requests have no effect.
        if (!broadcasting && encoder == null) {
            return;
        }
        broadcasting = false;
        sessionGeneration++;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        repeatingRequest = null;
        if (telemetry != null) {
            telemetry.stop();
            telemetry = null;
        }
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        streamServer.stop();
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        lastVideoConfiguration = null;
        audioCaptureState = "unknown";
        audioInputName = null;
        activity.runOnUiThread(() -> {
            listener.onBroadcastChanged(false);
            listener.onAudioStateChanged("unknown", null, 0);
        });
        if (restorePreview && lifecycleActive && cameraDevice != null && preview.isAvailable()) {
            createCaptureSession(false);
        }
    }

    /**
     * Also clears selection, so control commands, status publication and preview transforms do
     * nothing until prepareCamera selects hardware again.
     */
    private void closeCamera() {
        captureReady = false;
        sessionGeneration++;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        repeatingRequest = null;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        selection = null;
        publishCaptureReady(false, "4K · 30", "Camera paused.");
    }

    /**
     * Picks the first back-facing camera whose MediaCodec output offers 3840×2160 with a minimum
     * frame duration of at most 33_333_333 ns (1/30 s), and bundles its exposure and focus
     * abilities. A camera whose 4K minimum is 41_666_666 ns (24 fps) is skipped. It throws
     * IllegalStateException when no suitable encoder or camera exists.
     */
    private CameraSelection selectCamera() throws CameraAccessException {
        String encoderName = findHardwareHevcEncoder();
        if (encoderName == null) {
            throw new IllegalStateException("This phone has no hardware 4K/30 HEVC encoder.");
        }
        for (String cameraID : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraID);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                continue;
            }
            StreamConfigurationMap configuration = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configuration == null || !containsSize(configuration.getOutputSizes(MediaCodec.class), WIDTH, HEIGHT)) {
                continue;
            }
            long duration = configuration.getOutputMinFrameDuration(MediaCodec.class, new Size(WIDTH, HEIGHT));
            // A non-positive duration is treated as unreported and accepted.
            if (duration > 0 && duration > 33_333_333L) {
                continue;
            }
            Size previewSize = choosePreviewSize(configuration.getOutputSizes(SurfaceTexture.class));
            Range<Integer> frameRate = chooseFrameRateRange(
                    characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Range<Long> exposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            Range<Integer> exposureCompensationRange = characteristics.get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational exposureCompensationStep = characteristics.get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            Boolean exposureLockAvailable = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
            int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            // The manual sensor capability decides whether the sensitivity and exposure-time
            // ranges are passed on. Without it they become null, and manual exposure is
            // unavailable.
            boolean manualCapability = capabilities != null
                    && Arrays.stream(capabilities).anyMatch(value ->
                    value == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
            int[] focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            boolean continuousFocus = focusModes != null
                    && Arrays.stream(focusModes).anyMatch(value ->
                    value == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            boolean singleAutofocus = focusModes != null
                    && Arrays.stream(focusModes).anyMatch(value ->
                    value == CameraMetadata.CONTROL_AF_MODE_AUTO);
            Integer maximumFocusRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Locking focus needs AF off and a positive minimum focus distance, which is the
            // diopter range that lens distances are scaled against. Manual focus also needs the
            // manual sensor capability.
            boolean focusLock = focusModes != null
                    && Arrays.stream(focusModes).anyMatch(value -> value == CameraMetadata.CONTROL_AF_MODE_OFF)
                    && minimumFocusDistance != null
                    && minimumFocusDistance > 0;
            boolean manualFocus = focusLock && manualCapability;
            // The stored focusMode is brought in line with this camera. An unsupported locked or
            // manual mode falls back to auto, and auto becomes locked when continuous video AF is
            // missing but a fixed lens distance is possible.
            if ("locked".equals(focusMode) && !focusLock || "manual".equals(focusMode) && !manualFocus) {
                focusMode = "auto";
            } else if ("auto".equals(focusMode) && !continuousFocus && focusLock) {
                focusMode = "locked";
            }
            return new CameraSelection(cameraID, encoderName, previewSize, frameRate,
                    orientation == null ? 0 : orientation, deviceName() + " rear camera",
                    exposureCompensationRange, exposureCompensationStep,
                    Boolean.TRUE.equals(exposureLockAvailable),
                    manualCapability ? sensitivityRange : null,
                    manualCapability ? exposureTimeRange : null,
                    continuousFocus, singleAutofocus, focusLock, manualFocus,
                    minimumFocusDistance == null ? 0 : minimumFocusDistance,
                    maximumFocusRegions == null ? 0 : maximumFocusRegions,
                    activeArray
            );
        }
        throw new IllegalStateException("The rear camera does not provide 3840×2160 at 30 fps.");
    }

    /**
     * Returns the name of the first hardware-accelerated HEVC encoder that accepts Surface input
     * and 3840×2160 at 30 fps, or null. An IllegalArgumentException from the capability lookup
     * just moves on to the next codec.
     */
    private static String findHardwareHevcEncoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            boolean hasHevc = Arrays.stream(info.getSupportedTypes())
                    .anyMatch(type -> type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC));
            if (!hasHevc) {
                continue;
            }
            try {
                MediaCodecInfo.CodecCapabilities capabilities =
                        info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                boolean surface = Arrays.stream(capabilities.colorFormats)
                        .anyMatch(value -> value == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                boolean capacity = capabilities.getVideoCapabilities().areSizeAndRateSupported(
                        WIDTH, HEIGHT, FRAMES_PER_SECOND);
                if (surface && capacity) {
                    return info.getName();
                }
            } catch (IllegalArgumentException ignored) {
                // Try another hardware HEVC encoder.
            }
        }
        return null;
    }

    /**
     * A null size array from the configuration map counts as no match.
     */
    private static boolean containsSize(Size[] sizes, int width, int height) {
        if (sizes == null) {
            return false;
        }
        return Arrays.stream(sizes).anyMatch(size ->
                size.getWidth() == width && size.getHeight() == height);
    }

    /**
     * Prefers the largest size within 1920×1080 that is 16:9 within a tolerance of |w·9 − h·16| ≤
     * 16. From 1920×1080, 1440×1080 and 1280×720, the size 1440×1080 fails (12960 against 17280),
     * and 1920×1080 wins by area. If no size fits, the one whose area is nearest to 2_073_600
     * pixels is used. A null or empty list gives 1920×1080.
     */
    private static Size choosePreviewSize(Size[] choices) {
        if (choices == null || choices.length == 0) {
            return new Size(1920, 1080);
        }
        return Arrays.stream(choices)
                .filter(size -> size.getWidth() <= 1920 && size.getHeight() <= 1080)
                .filter(size -> Math.abs(size.getWidth() * 9 - size.getHeight() * 16) <= 16)
                .max(Comparator.comparingInt(size -> size.getWidth() * size.getHeight()))
                .orElseGet(() -> Arrays.stream(choices)
                        .min(Comparator.comparingLong(size ->
                                Math.abs((long) size.getWidth() * size.getHeight() - 1920L * 1080L)))
                        .orElse(choices[0]));
    }

    /**
     * Among the ranges that contain 30, picks the lower bound closest to 30, then the narrowest
     * range. From [15,30], [24,30] and [30,30] the distances are 15, 6 and 0, so [30,30] is
     * chosen. If no range contains 30 it throws, and prepareCamera reports not ready. A null or
     * empty list assumes [30,30].
     */
    private static Range<Integer> chooseFrameRateRange(Range<Integer>[] ranges) {
        if (ranges == null || ranges.length == 0) {
            return new Range<>(FRAMES_PER_SECOND, FRAMES_PER_SECOND);
        }
        return Arrays.stream(ranges)
                .filter(range -> range.contains(FRAMES_PER_SECOND))
                .min(Comparator.comparingInt((Range<Integer> range) ->
                        Math.abs(range.getLower() - FRAMES_PER_SECOND))
                        .thenComparingInt(range -> range.getUpper() - range.getLower()))
                .orElseThrow(() -> new IllegalStateException("The rear camera does not expose a 30 fps capture range."));
    }

    /**
     * The observingDisplay flag makes repeated resume calls register only once. Callbacks arrive
     * on the main looper.
     */
    private void startObservingDisplay() {
        if (!observingDisplay && displayManager != null) {
            displayManager.registerDisplayListener(displayListener, mainHandler);
            observingDisplay = true;
        }
    }

    private void stopObservingDisplay() {
        if (observingDisplay && displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
            observingDisplay = false;
        }
    }

    /**
     * On the UI thread, builds a TextureView matrix that scales the preview buffer to cover the
     * view and counter-rotates it by the display rotation. Nothing is done until the view has a
     * size and a display, or when there is no selection, before prepareCamera or after
     * closeCamera.
     */
    private void configurePreviewTransform() {
        CameraSelection current = selection;
        if (current == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            int viewWidth = preview.getWidth();
            int viewHeight = preview.getHeight();
            Display display = preview.getDisplay();
            if (viewWidth <= 0 || viewHeight <= 0 || display == null) {
                return;
            }

            int displayOrientation = PreviewOrientation.displayRotationDegrees(display.getRotation());
            int relativeOrientation = PreviewOrientation.relativeRotationDegrees(
                    current.sensorOrientation, displayOrientation, false);
            // transpose is true when the relative rotation is 90 or 270 degrees, and the ratio
            // choices below then pair the view's sides with the preview's sides the other way
            // round.
            boolean transpose = relativeOrientation % 180 != 0;
            float previewWidth = current.previewSize.getWidth();
            float previewHeight = current.previewSize.getHeight();
            float ratioSurfaceWidth;
            float ratioSurfaceHeight;
            if (current.sensorOrientation % 180 == 0) {
                ratioSurfaceWidth = transpose ? viewWidth / previewWidth : viewWidth / previewHeight;
                ratioSurfaceHeight = transpose ? viewHeight / previewHeight : viewHeight / previewWidth;
            } else {
                ratioSurfaceWidth = transpose ? viewWidth / previewHeight : viewWidth / previewWidth;
                ratioSurfaceHeight = transpose ? viewHeight / previewWidth : viewHeight / previewHeight;
            }
            // The larger ratio fills the view on both axes and crops the overflow instead of
            // letterboxing. A 1080×2400 view with a 1920×1080 preview, sensor 90 and no transpose
            // gives ratios 0.5625 and about 2.22, so the scale is about 2.22.
            float scale = Math.max(ratioSurfaceWidth, ratioSurfaceHeight);
            float centerX = viewWidth / 2f;
            float centerY = viewHeight / 2f;
            Matrix matrix = new Matrix();
            if (transpose) {
                matrix.setScale(scale / ratioSurfaceWidth, scale / ratioSurfaceHeight, centerX, centerY);
            } else {
                matrix.setScale(
                        viewHeight / (float) viewWidth / ratioSurfaceHeight * scale,
                        viewWidth / (float) viewHeight / ratioSurfaceWidth * scale,
                        centerX, centerY);
            }
            // The rotation is applied after scaling, about the view centre, undoing the display
            // rotation that PreviewOrientation reports.
            matrix.postRotate(-displayOrientation, centerX, centerY);
            preview.setTransform(matrix);
        });
    }

    /**
     * Writes the stored exposure mode into a request builder and clamps the stored values to this
     * camera's limits, so the fields afterwards hold what was actually requested. Manual mode
     * needs both sensor ranges; otherwise AE stays on, with the lock used only when supported.
     */
    private void applyExposureSettings(CaptureRequest.Builder builder, CameraSelection current) {
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, current.frameRateRange);
        if (current.supportsContinuousAutofocus) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
        if ("manual".equals(exposureMode) && current.supportsManualExposure()) {
            manualISO = Math.max(current.sensitivityRange.getLower(),
                    Math.min(manualISO, current.sensitivityRange.getUpper()));
            // maximumExposureTimeNanoseconds caps the time at 1/30 s, so a long manual exposure
            // cannot exceed the fixed frame duration set below.
            manualExposureTimeNanoseconds = Math.max(current.minimumExposureTimeNanoseconds(),
                    Math.min(manualExposureTimeNanoseconds, current.maximumExposureTimeNanoseconds()));
            // Manual exposure: turn AE off and drive sensitivity, exposure time and frame duration directly.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, manualISO);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, manualExposureTimeNanoseconds);
            // 33_333_333 ns keeps 30 fps while AE is off.
            builder.set(CaptureRequest.SENSOR_FRAME_DURATION, 1_000_000_000L / FRAMES_PER_SECOND);
            return;
        }
        if ("locked".equals(exposureMode) && !current.supportsExposureLock) {
            exposureMode = "auto";
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, "locked".equals(exposureMode));
        // The EV bias is converted to whole compensation steps and written back in quantized form.
        // With a step of 1/3 EV, a bias of 0.7 EV gives round(2.1) = 2 steps and a stored bias of
        // about 0.667 EV. A zero step, meaning none was reported, forces 0 steps.
        int steps = current.exposureCompensationStep > 0
                ? (int) Math.round(exposureBiasEV / current.exposureCompensationStep)
                : 0;
        steps = Math.max(current.exposureCompensationRange.getLower(),
                Math.min(steps, current.exposureCompensationRange.getUpper()));
        exposureBiasEV = steps * current.exposureCompensationStep;
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);
    }

    /**
     * Manual focus maps the 0..1 position linearly onto 0..minimumFocusDistance diopters, so 0.25
     * of 10 gives 2.5. Locked focus holds the last measured distance, clamped into that range. Any
     * other case goes back to continuous video AF when available; without it, the AF mode already
     * in the builder is kept.
     */
    private void applyFocusSettings(CaptureRequest.Builder builder, CameraSelection current) {
        if (focusRegion != null && current.supportsFocusPoint()) {
            // The stored focus region survives mode changes and is reapplied to every rebuilt
            // request while the camera supports point focus.
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusRegion});
        }
        // The trigger is reset to idle so the repeating request does not repeat a one-shot start
        // or cancel on every frame.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        if ("manual".equals(focusMode) && current.supportsManualFocus) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                    (float) (manualFocusPosition * current.minimumFocusDistance));
        } else if ("locked".equals(focusMode) && current.supportsFocusLock) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE,
                    Math.max(0f, Math.min(actualFocusDistance, current.minimumFocusDistance)));
        } else if (current.supportsContinuousAutofocus) {
            focusMode = "auto";
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, null);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        }
    }

    /**
     * Runs for every result of repeating and one-shot requests. It copies the actual ISO, exposure
     * time, bias and lens distance into fields, finishes a pending point-focus cycle once AF
     * locks, and publishes status at most every 100 ms, and only after 250 ms have passed since
     * the last control command.
     */
    private final CameraCaptureSession.CaptureCallback exposureCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        TotalCaptureResult result
                ) {
                    Integer iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    Integer compensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Float focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
                    if (iso != null) {
                        actualISO = iso;
                    }
                    if (exposureTime != null && exposureTime > 0) {
                        actualExposureDurationSeconds = exposureTime / 1_000_000_000.0;
                    }
                    CameraSelection current = selection;
                    if (compensation != null && current != null) {
                        // The bias is recomputed from the reported step count, so 2 steps of 1/3
                        // EV becomes about 0.667 EV.
                        exposureBiasEV = compensation * current.exposureCompensationStep;
                    }
                    // Exposure counts as adjusting only in auto mode, while AE is searching or in
                    // precapture.
                    isAdjustingExposure = "auto".equals(exposureMode) && aeState != null
                            && (aeState == CameraMetadata.CONTROL_AE_STATE_SEARCHING
                            || aeState == CameraMetadata.CONTROL_AE_STATE_PRECAPTURE);
                    if (focusDistance != null && Float.isFinite(focusDistance)) {
                        actualFocusDistance = focusDistance;
                    }
                    isAdjustingFocus = afState != null
                            && (afState == CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN
                            || afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN);
                    // The flag is cleared before resuming so that a second locked result cannot
                    // trigger another resume.
                    if (resumesContinuousAutofocusAfterPointFocus && afState != null
                            && (afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                        resumesContinuousAutofocusAfterPointFocus = false;
                        resumeContinuousAutofocusAfterPointFocus();
                    }
                    long now = System.nanoTime();
                    // Both waits are measured with nanoTime. The 250 ms after a command lets
                    // results reflect the new settings, and 100 ms between reports caps status at
                    // ten per second.
                    if (now - lastCameraControlCommandNanoseconds >= CAMERA_CONTROL_SETTLE_NANOSECONDS
                            && now - lastCameraControlStatusNanoseconds >= CAMERA_CONTROL_STATUS_INTERVAL_NANOSECONDS) {
                        lastCameraControlStatusNanoseconds = now;
                        publishCameraControlStatus();
                    }
                }
            };

    private static final long CAMERA_CONTROL_SETTLE_NANOSECONDS = 250_000_000L;

    private static final long CAMERA_CONTROL_STATUS_INTERVAL_NANOSECONDS = 100_000_000L;

    private long lastCameraControlCommandNanoseconds;

    private long lastCameraControlStatusNanoseconds;

    /**
     * Set when a point-focus cycle starts in auto mode. It makes the capture callback switch back
     * to continuous video AF after the single AF scan locks.
     */
    private boolean resumesContinuousAutofocusAfterPointFocus;

    /**
     * A focus point needs both coordinates present and finite; NaN or infinity in either one drops
     * the point.
     */
    private boolean hasFocusPoint(After2AMWire.CameraControlCommand command) {
        return command.focusPointX != null && command.focusPointY != null
                && Double.isFinite(command.focusPointX)
                && Double.isFinite(command.focusPointY);
    }

    /**
     * Sends two one-shot captures built from the repeating builder: a cancel to clear any running
     * AF, then a start in single-shot AUTO mode over the focus region. The trigger is reset to
     * idle afterwards because the caller resubmits this builder as the repeating request.
     */
    private void startPointAutofocus(
            CaptureRequest.Builder builder,
            CameraCaptureSession session,
            CameraSelection current
    ) throws CameraAccessException {
        resumesContinuousAutofocusAfterPointFocus =
                "auto".equals(focusMode) && current.supportsContinuousAutofocus;
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, null);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        session.capture(builder.build(), exposureCaptureCallback, cameraHandler);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START);
        session.capture(builder.build(), exposureCaptureCallback, cameraHandler);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * Cancels the single-shot AF, then makes continuous video AF the repeating mode with an idle
     * trigger. It does nothing if the session was closed or the focus mode left auto in the
     * meantime.
     */
    private void resumeContinuousAutofocusAfterPointFocus() {
        CameraSelection current = selection;
        CaptureRequest.Builder builder = repeatingRequest;
        CameraCaptureSession session = captureSession;
        if (current == null || builder == null || session == null
                || !"auto".equals(focusMode) || !current.supportsContinuousAutofocus) {
            return;
        }
        try {
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, null);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            session.capture(builder.build(), exposureCaptureCallback, cameraHandler);
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            session.setRepeatingRequest(builder.build(), exposureCaptureCallback, cameraHandler);
        } catch (CameraAccessException | IllegalStateException exception) {
            publishMessage("Camera focus failed: " + safeMessage(exception));
        }
    }

    /**
     * Parses on the calling thread, so malformed data is reported without touching camera state,
     * and applies the parsed command on the camera thread.
     */
    @Override
    public void onCameraControlCommand(byte[] messageData) {
        After2AMWire.CameraControlCommand command;
        try {
            command = After2AMWire.cameraControlCommand(messageData);
        } catch (JSONException exception) {
            publishMessage("Camera control command could not be read.");
            return;
        }
        Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(() -> applyCameraControlCommand(command));
        }
    }

    /**
     * Updates the stored settings from each non-null field, clamped to the camera's limits, and
     * pushes them into the live repeating request. A supported mode name that this camera cannot
     * do, such as locked exposure without AE lock, is ignored without a message, while an unknown
     * mode name aborts the rest of the command with a message.
     */
    private void applyCameraControlCommand(After2AMWire.CameraControlCommand command) {
        CameraSelection current = selection;
        if (current == null) {
            return;
        }
        // A command with no fields works as a status query.
        if (command.exposureMode == null && command.exposureBiasEV == null && command.iso == null
                && command.exposureDurationSeconds == null && command.focusMode == null
                && command.focusPointX == null && command.focusPointY == null
                && command.lensPosition == null) {
            publishCameraControlStatus();
            return;
        }
        if (command.exposureMode != null) {
            switch (command.exposureMode) {
                case "locked":
                    if (current.supportsExposureLock) {
                        exposureMode = "locked";
                    }
                    break;
                case "manual":
                    if (current.supportsManualExposure()) {
                        exposureMode = "manual";
                    }
                    break;
                case "auto":
                    exposureMode = "auto";
                    break;
                default:
                    publishMessage("The requested exposure mode is unsupported.");
                    return;
            }
        }

        if (command.exposureBiasEV != null && Double.isFinite(command.exposureBiasEV)
                && current.supportsExposureCompensation()) {
            // The EV limits come from step counts: a range of [-12,12] with a step of 1/3 gives -4
            // to 4 EV.
            double minimum = current.exposureCompensationRange.getLower() * current.exposureCompensationStep;
            double maximum = current.exposureCompensationRange.getUpper() * current.exposureCompensationStep;
            exposureBiasEV = Math.max(minimum, Math.min(command.exposureBiasEV, maximum));
        }
        if (command.iso != null && Double.isFinite(command.iso) && current.supportsManualExposure()) {
            // ISO is rounded and then clamped to the sensor range, so 30000 with a range of
            // 50..6400 becomes 6400.
            int requested = (int) Math.round(command.iso);
            manualISO = Math.max(
                    current.sensitivityRange.getLower(),
                    Math.min(requested, current.sensitivityRange.getUpper()));
        }
        if (command.exposureDurationSeconds != null && Double.isFinite(command.exposureDurationSeconds)
                && current.supportsManualExposure()) {
            // Seconds become nanoseconds, so 0.01 s gives 10_000_000, and the result is clamped
            // between the sensor minimum and 1/30 s.
            long requested = Math.round(command.exposureDurationSeconds * 1_000_000_000.0);
            manualExposureTimeNanoseconds = Math.max(current.minimumExposureTimeNanoseconds(),
                    Math.min(requested, current.maximumExposureTimeNanoseconds()));
        }

        // A lens position overrides any focusMode in the same command, switches to manual focus
        // and cancels a pending return to continuous AF.
        if (command.lensPosition != null && Double.isFinite(command.lensPosition)
                && current.supportsManualFocus) {
            resumesContinuousAutofocusAfterPointFocus = false;
            manualFocusPosition = Math.max(0.0, Math.min(command.lensPosition, 1.0));
            focusMode = "manual";
        } else if (command.focusMode != null) {
            resumesContinuousAutofocusAfterPointFocus = false;
            switch (command.focusMode) {
                case "locked":
                    if (current.supportsFocusLock) {
                        focusMode = "locked";
                    }
                    break;
                case "auto":
                    if (current.supportsContinuousAutofocus) {
                        focusMode = "auto";
                    }
                    break;
                default:
                    publishMessage("The requested focus mode is unsupported.");
                    return;
            }
        }

        // Coordinates are clamped to 0..1 and mapped by focusRegion into the 16:9 crop of the
        // active sensor array.
        boolean pointFocusRequested = hasFocusPoint(command) && current.supportsFocusPoint();
        if (pointFocusRequested) {
            focusRegion = current.focusRegion(
                    Math.max(0.0, Math.min(command.focusPointX, 1.0)),
                    Math.max(0.0, Math.min(command.focusPointY, 1.0)));
        }

        CaptureRequest.Builder builder = repeatingRequest;
        CameraCaptureSession session = captureSession;
        if (builder != null && session != null) {
            try {
                // Records the command time so the capture callback holds back status for 250 ms
                // while the camera settles.
                lastCameraControlCommandNanoseconds = System.nanoTime();
                applyExposureSettings(builder, current);
                applyFocusSettings(builder, current);
                if (pointFocusRequested) {
                    startPointAutofocus(builder, session, current);
                }
                session.setRepeatingRequest(builder.build(), exposureCaptureCallback, cameraHandler);
                // On success, status comes later from the capture callback. The direct publish
                // below covers failures and the case where no session exists.
                return;
            } catch (CameraAccessException | IllegalStateException exception) {
                publishMessage("Camera control failed: " + safeMessage(exception));
            }
        }
        publishCameraControlStatus();
    }

    /**
     * Sends capabilities and current values to the stream server. Manual exposure limits are null
     * when unsupported. The focus mode goes out only as auto or locked, with manual mode sent as a
     * separate flag, and it is null when the camera has no focus control.
     */
    private void publishCameraControlStatus() {
        CameraSelection current = selection;
        if (current == null) {
            return;
        }
        boolean supportsManual = current.supportsManualExposure();
        double minimumBias = current.exposureCompensationRange.getLower()
                * current.exposureCompensationStep;
        double maximumBias = current.exposureCompensationRange.getUpper()
                * current.exposureCompensationStep;
        try {
            streamServer.updateCameraControlStatus(After2AMWire.cameraControlStatus(
                    current.supportsExposureCompensation(),
                    minimumBias,
                    maximumBias,
                    current.supportsExposureLock,
                    supportsManual,
                    supportsManual ? (double) current.sensitivityRange.getLower() : null,
                    supportsManual ? (double) current.sensitivityRange.getUpper() : null,
                    supportsManual ? current.minimumExposureTimeNanoseconds() / 1_000_000_000.0 : null,
                    supportsManual ? current.maximumExposureTimeNanoseconds() / 1_000_000_000.0 : null,
                    current.supportsContinuousAutofocus,
                    current.supportsFocusLock,
                    current.supportsFocusPoint(),
                    current.supportsManualFocus,
                    exposureMode,
                    exposureBiasEV,
                    actualISO,
                    actualExposureDurationSeconds,
                    isAdjustingExposure,
                    current.supportsAnyFocusControl()
                            ? current.wireFocusMode(focusMode) : null,
                    current.normalizedLensPosition(actualFocusDistance),
                    isAdjustingFocus,
                    "manual".equals(focusMode)
            ));
        } catch (JSONException exception) {
            publishMessage("Camera control status could not be serialized.");
        }
    }

    /**
     * A new connection asks the encoder for a key frame, and a failure while broadcasting stops
     * the broadcast and restores the preview. The UI gets a status text for each state, and while
     * advertising, a non-empty message is passed on as the advertised service name.
     */
    @Override
    public void onServerStateChanged(CameraStreamServer.State state, String message) {
        Handler handler = cameraHandler;
        if (state == CameraStreamServer.State.CONNECTED && handler != null) {
            handler.post(() -> {
                if (encoder != null) {
                    encoder.requestKeyFrame();
                }
            });
        } else if (state == CameraStreamServer.State.FAILED && broadcasting && handler != null) {
            handler.post(() -> {
                stopBroadcastOnCameraThread(true);
                publishMessage(message);
            });
        }
        String currentMessage;
        switch (state) {
            case ADVERTISING:
                currentMessage = "Waiting for After2AM Viewfinder…";
                break;
            case CONNECTED:
                currentMessage = "";
                break;
            case STOPPED:
                currentMessage = broadcasting ? "Broadcast stopped." : "Camera ready.";
                break;
            case FAILED:
                currentMessage = message;
                break;
            default:
                currentMessage = message;
                break;
        }
        listener.onServerStateChanged(state, currentMessage);
        if (state == CameraStreamServer.State.ADVERTISING && !message.isEmpty()) {
            listener.onServiceNameChanged(message);
        }
    }

    /**
     * Wraps the encoder's NAL units into a configuration message and keeps a copy so it can be
     * re-sent with key frames.
     */
    @Override
    public void onVideoConfiguration(List<byte[]> nalUnits) {
        if (!broadcasting) {
            return;
        }
        try {
            byte[] message = After2AMWire.videoConfiguration(WIDTH, HEIGHT, nalUnits);
            lastVideoConfiguration = message;
            streamServer.updateVideoConfiguration(message);
        } catch (JSONException exception) {
            publishMessage("HEVC configuration could not be serialized.");
        }
    }

    @Override
    public void onEncodedFrame(byte[] payload, long presentationTimeNs, boolean keyFrame) {
        if (!broadcasting) {
            return;
        }
        byte[] configuration = lastVideoConfiguration;
        // Resends the configuration ahead of each key frame so the receiver has the parameter sets
        // before that frame.
        if (keyFrame && configuration != null) {
            streamServer.updateVideoConfiguration(configuration);
        }
        streamServer.sendVideoFrame(payload, presentationTimeNs, keyFrame);
    }

    /**
     * Reports the error on the UI thread and stops the broadcast on the camera thread, returning
     * to the preview.
     */
    @Override
    public void onEncoderError(String message) {
        publishMessage(message);
        Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(() -> stopBroadcastOnCameraThread(true));
        }
    }

    /**
     * Ignored once the broadcast has stopped. It sends the audio format to the server and
     * refreshes telemetry so the device status carries the new audio state. If the format cannot
     * be serialized, it falls back to onAudioUnavailable.
     */
    @Override
    public void onAudioReady(int sampleRate, int channelCount, String inputName) {
        if (!broadcasting) {
            return;
        }
        audioCaptureState = "ready";
        audioInputName = inputName;
        try {
            streamServer.updateAudioConfiguration(After2AMWire.audioConfiguration(sampleRate, channelCount));
            refreshTelemetryStatus();
            activity.runOnUiThread(() -> listener.onAudioStateChanged("ready", inputName, channelCount));
        } catch (JSONException exception) {
            onAudioUnavailable("Microphone format could not be serialized");
        }
    }

    @Override
    public void onAudioFrame(byte[] payload, long presentationTimeNs) {
        if (broadcasting) {
            streamServer.sendAudioFrame(payload, presentationTimeNs);
        }
    }

    /**
     * Separates denied permission from other failures in the state sent with telemetry, then
     * refreshes telemetry and tells the UI.
     */
    @Override
    public void onAudioUnavailable(String message) {
        audioCaptureState = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? "unavailable" : "denied";
        audioInputName = null;
        refreshTelemetryStatus();
        activity.runOnUiThread(() -> {
            listener.onAudioStateChanged(audioCaptureState, null, 0);
            listener.onMessage(message);
        });
    }

    /**
     * Forwards orientation changes from telemetry as messages, only while broadcasting.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (!broadcasting) {
            return;
        }
        try {
            streamServer.updateVideoOrientation(After2AMWire.videoOrientation(orientation));
        } catch (JSONException exception) {
            publishMessage("Camera orientation could not be serialized.");
        }
    }

    /**
     * Combines battery and attitude data from telemetry with the audio state held here into one
     * device status message.
     */
    @Override
    public void onStatusChanged(
            Double batteryLevel,
            String batteryState,
            double[] attitudeQuaternion
    ) {
        if (!broadcasting) {
            return;
        }
        try {
            streamServer.updateDeviceStatus(After2AMWire.deviceStatus(
                    batteryLevel,
                    batteryState,
                    attitudeQuaternion,
                    audioCaptureState,
                    audioInputName
            ));
        } catch (JSONException exception) {
            publishMessage("Phone telemetry could not be serialized.");
        }
    }

    /**
     * Posted to the camera thread, where telemetry is created and stopped. It does nothing once
     * the broadcast has ended.
     */
    private void refreshTelemetryStatus() {
        Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(() -> {
                if (telemetry != null) {
                    telemetry.refreshStatus();
                }
            });
        }
    }

    private void publishCaptureReady(boolean ready, String summary, String message) {
        activity.runOnUiThread(() -> listener.onCaptureReady(ready, summary, message));
    }

    private void publishMessage(String message) {
        activity.runOnUiThread(() -> listener.onMessage(message));
    }

    /**
     * Returns the same random UUID across launches by storing it in private preferences on first
     * use. apply writes in the background, and the new value is returned at once.
     */
    private static String persistentSourceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("after2am-capture", Context.MODE_PRIVATE);
        String existing = preferences.getString("source-id", null);
        if (existing != null) {
            return existing;
        }
        String created = UUID.randomUUID().toString();
        preferences.edit().putString("source-id", created).apply();
        return created;
    }

    /**
     * Caps the advertised name at 58 characters, so a 70-character result keeps only its first 58.
     */
    private static String makeServiceName() {
        String name = "After2AM-" + deviceName();
        return name.substring(0, Math.min(58, name.length()));
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it, ignoring case.
     * Manufacturer "maker" with model "Maker 5" gives "Maker 5", while model "X5" gives "maker
     * X5".
     */
    private static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "phone" : Build.MODEL;
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Falls back to the exception's simple class name when it has no usable message, so an
     * IllegalStateException without text shows as "IllegalStateException".
     */
    private static String safeMessage(Throwable throwable) {
        String value = throwable.getLocalizedMessage();
        return value == null || value.isBlank() ? throwable.getClass().getSimpleName() : value;
    }

    /**
     * Snapshot of the chosen camera, the encoder and their limits. A new one is built on every
     * prepareCamera and cleared by closeCamera, and the capability checks in the controller read
     * from it.
     */
    private static final class CameraSelection {
        final String cameraID;
        final String codecName;
        final Size previewSize;
        final Range<Integer> frameRateRange;
        final int sensorOrientation;
        final String cameraName;
        final Range<Integer> exposureCompensationRange;
        final double exposureCompensationStep;
        final boolean supportsExposureLock;
        final Range<Integer> sensitivityRange;
        final Range<Long> exposureTimeRange;
        final boolean supportsContinuousAutofocus;
        final boolean supportsSingleAutofocus;
        final boolean supportsFocusLock;
        final boolean supportsManualFocus;
        final float minimumFocusDistance;
        final int maximumAutofocusRegions;
        final Rect activeArraySize;

        CameraSelection(
                String cameraID,
                String codecName,
                Size previewSize,
                Range<Integer> frameRateRange,
                int sensorOrientation,
                String cameraName,
                Range<Integer> exposureCompensationRange,
                Rational exposureCompensationStep,
                boolean supportsExposureLock,
                Range<Integer> sensitivityRange,
                Range<Long> exposureTimeRange,
                boolean supportsContinuousAutofocus,
                boolean supportsSingleAutofocus,
                boolean supportsFocusLock,
                boolean supportsManualFocus,
                float minimumFocusDistance,
                int maximumAutofocusRegions,
                Rect activeArraySize
        ) {
            this.cameraID = cameraID;
            this.codecName = codecName;
            this.previewSize = previewSize;
            this.frameRateRange = frameRateRange;
            this.sensorOrientation = sensorOrientation;
            this.cameraName = cameraName;
            // Missing compensation data becomes a [0,0] range and a zero step. That makes
            // supportsExposureCompensation false and turns every bias conversion into 0.
            this.exposureCompensationRange = exposureCompensationRange == null
                    ? new Range<>(0, 0) : exposureCompensationRange;
            this.exposureCompensationStep = exposureCompensationStep == null
                    || exposureCompensationStep.getDenominator() == 0
                    ? 0 : exposureCompensationStep.doubleValue();
            this.supportsExposureLock = supportsExposureLock;
            this.sensitivityRange = sensitivityRange;
            this.exposureTimeRange = exposureTimeRange;
            this.supportsContinuousAutofocus = supportsContinuousAutofocus;
            this.supportsSingleAutofocus = supportsSingleAutofocus;
            this.supportsFocusLock = supportsFocusLock;
            this.supportsManualFocus = supportsManualFocus;
            this.minimumFocusDistance = minimumFocusDistance;
            this.maximumAutofocusRegions = maximumAutofocusRegions;
            this.activeArraySize = activeArraySize;
        }

        boolean supportsExposureCompensation() {
            return exposureCompensationStep > 0
                    && (exposureCompensationRange.getLower() < 0
                    || exposureCompensationRange.getUpper() > 0);
        }

        /**
         * Both ranges are non-null only when the camera declared the manual sensor capability.
         */
        boolean supportsManualExposure() {
            return sensitivityRange != null && exposureTimeRange != null;
        }

        long minimumExposureTimeNanoseconds() {
            if (exposureTimeRange == null) {
                return 1;
            }
            return Math.max(1, exposureTimeRange.getLower());
        }

        /**
         * Capped at 1/30 s so the exposure fits a 30 fps frame, but never below the minimum; a
         * sensor range reaching 0.5 s gives 33_333_333 ns.
         */
        long maximumExposureTimeNanoseconds() {
            if (exposureTimeRange == null) {
                return 1_000_000_000L / FRAMES_PER_SECOND;
            }
            return Math.max(minimumExposureTimeNanoseconds(),
                    Math.min(exposureTimeRange.getUpper(), 1_000_000_000L / FRAMES_PER_SECOND));
        }

        boolean supportsFocusPoint() {
            return supportsSingleAutofocus && maximumAutofocusRegions > 0 && activeArraySize != null;
        }

        boolean supportsAnyFocusControl() {
            return supportsContinuousAutofocus || supportsFocusLock || supportsManualFocus;
        }

        /**
         * There are only two wire values; manual focus is reported as locked and has its own flag
         * in the status.
         */
        String wireFocusMode(String currentFocusMode) {
            return "auto".equals(currentFocusMode) ? "auto" : "locked";
        }

        /**
         * Reverses the manual focus mapping: 2.5 diopters with a 10-diopter minimum distance gives
         * 0.25, clamped to 0..1. It returns 0 when no minimum focus distance is known.
         */
        double normalizedLensPosition(float diopters) {
            if (minimumFocusDistance <= 0) {
                return 0;
            }
            return Math.max(0, Math.min(diopters / minimumFocusDistance, 1));
        }

        /**
         * Maps normalized x and y into the video crop and returns a box about 1/12 of the crop
         * wide and high around that point, trimmed at the crop edges. A 4032×2268 crop at x=0.5
         * gives a centre at left+2016 and half sizes of 168×94. The weight is one below the
         * maximum.
         */
        MeteringRectangle focusRegion(double x, double y) {
            Rect crop = effectiveVideoCrop();
            int centerX = crop.left + (int) Math.round(x * crop.width());
            int centerY = crop.top + (int) Math.round(y * crop.height());
            int halfWidth = Math.max(1, crop.width() / 24);
            int halfHeight = Math.max(1, crop.height() / 24);
            Rect focusArea = new Rect(
                    Math.max(crop.left, centerX - halfWidth),
                    Math.max(crop.top, centerY - halfHeight),
                    Math.min(crop.right, centerX + halfWidth),
                    Math.min(crop.bottom, centerY + halfHeight)
            );
            return new MeteringRectangle(focusArea, MeteringRectangle.METERING_WEIGHT_MAX - 1);
        }

        /**
         * Centred 16:9 part of the active array that focus coordinates refer to. A 4032×3024 array
         * is narrower than 16:9, so it keeps the full width and a height of 4032×2160/3840 = 2268,
         * with 378 trimmed from both top and bottom.
         */
        private Rect effectiveVideoCrop() {
            Rect active = activeArraySize;
            double targetAspect = (double) WIDTH / HEIGHT;
            double activeAspect = (double) active.width() / active.height();
            if (activeAspect > targetAspect) {
                int cropWidth = (int) Math.round(active.height() * targetAspect);
                int horizontalInset = (active.width() - cropWidth) / 2;
                return new Rect(active.left + horizontalInset, active.top,
                        active.right - horizontalInset, active.bottom);
            }
            int cropHeight = (int) Math.round(active.width() / targetAspect);
            int verticalInset = (active.height() - cropHeight) / 2;
            return new Rect(active.left, active.top + verticalInset,
                    active.right, active.bottom - verticalInset);
        }
    }
}
