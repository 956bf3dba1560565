/*
 * Stand-in for the phone's rear camera (Robolectric shadow of CameraCaptureSessionImpl): the
 * device itself is not rebuilt. Every capture completes with a result worked out from the request
 * it was given, and while the repeating request targets the encoder's input surface the encoder is
 * handed one frame every 33 ms.
 */
package com.minerix.after2amcapture.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraStandIn extends ShadowCameraCaptureSessionImpl {
    /** Every request the app submitted, repeating or one-shot, newest last; tests read it. */
    public static final List<CaptureRequest> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private static final long FRAME_NANOSECONDS = 33_333_333L;

    @RealObject private CameraCaptureSessionImpl session;
    private ScheduledExecutorService frames;
    private volatile CaptureRequest repeating;
    private volatile CameraCaptureSession.CaptureCallback repeatingCallback;
    private volatile Handler repeatingHandler;
    private long frameCount;

    @Resetter
    public static void reset() {
        REQUESTS.clear();
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(
            CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        REQUESTS.add(request);
        repeatingCallback = callback;
        repeatingHandler = handler;
        repeating = request;
        synchronized (this) {
            if (frames == null) {
                frames = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "Camera stand-in frames");
                    thread.setDaemon(true);
                    return thread;
                });
                // Frames come every 33.3 ms whatever frame-rate range the request sets; a real
                // camera follows the requested range.
                frames.scheduleAtFixedRate(this::frame, 0, FRAME_NANOSECONDS, TimeUnit.NANOSECONDS);
            }
        }
        // Always returns 1, whereas the framework returns a new capture sequence ID for each
        // request.
        return 1;
    }

    @Implementation
    @Override
    protected int capture(
            CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        REQUESTS.add(request);
        complete(request, callback, handler);
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            if (frames != null) {
                frames.shutdownNow();
                frames = null;
            }
        }
        super.close();
    }

    private void frame() {
        CaptureRequest request = repeating;
        // Frame n is stamped n × 33,333 µs after the first repeating request, so frame 1 gets
        // 33,333 µs and frame 30 gets 999,990 µs.
        long timestampUs = ++frameCount * FRAME_NANOSECONDS / 1_000L;
        for (Surface target : request.getTargets()) {
            EncoderStandIn.frame(target, timestampUs);
        }
        complete(request, repeatingCallback, repeatingHandler);
    }

    private void complete(
            CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        if (callback == null || handler == null) {
            return;
        }
        TotalCaptureResult result = result(request);
        // Only onCaptureCompleted is posted; a real session calls onCaptureStarted for the capture
        // before completing it.
        handler.post(() -> callback.onCaptureCompleted(session, request, result));
    }

    /**
     * Manual exposure reports the requested ISO and time; auto exposure meters ISO 200 at 1/60 s
     * and moves ISO by the requested compensation (1/3 EV steps). A lens with AF off sits at the
     * requested distance; AF settles at 2 diopters.
     */
    static TotalCaptureResult result(CaptureRequest request) {
        int compensation = valueOr(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0);
        boolean manualExposure = valueOr(request.get(CaptureRequest.CONTROL_AE_MODE),
                CameraMetadata.CONTROL_AE_MODE_ON) == CameraMetadata.CONTROL_AE_MODE_OFF;
        int iso = manualExposure
                ? valueOr(request.get(CaptureRequest.SENSOR_SENSITIVITY), 100)
                : (int) Math.round(200 * Math.pow(2, compensation / 3.0));
        long exposure = manualExposure
                ? valueOr(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME), 16_666_667L)
                : 16_666_667L;
        int aeState = manualExposure ? CameraMetadata.CONTROL_AE_STATE_INACTIVE
                : Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))
                ? CameraMetadata.CONTROL_AE_STATE_LOCKED : CameraMetadata.CONTROL_AE_STATE_CONVERGED;

        int afMode = valueOr(request.get(CaptureRequest.CONTROL_AF_MODE), CameraMetadata.CONTROL_AF_MODE_OFF);
        int trigger = valueOr(request.get(CaptureRequest.CONTROL_AF_TRIGGER), CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        float focusDistance = 2f;
        int afState;
        if (afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
            focusDistance = valueOr(request.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
            afState = CameraMetadata.CONTROL_AF_STATE_INACTIVE;
        } else if (afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
            afState = CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        } else if (trigger == CameraMetadata.CONTROL_AF_TRIGGER_START) {
            afState = CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else {
            afState = CameraMetadata.CONTROL_AF_STATE_INACTIVE;
        }
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_SENSITIVITY, iso)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
                .set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, compensation)
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.LENS_FOCUS_DISTANCE, focusDistance)
                .build();
    }

    private static <T> T valueOr(T value, T fallback) {
        return value == null ? fallback : value;
    }
}
