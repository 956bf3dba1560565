package com.minerix.after2amcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Range;
import com.minerix.after2amcapture.stubs.CameraStandIn;
import org.junit.Test;

/** CaptureController's camera control rules, seen in the requests the camera received. */
public class CameraControlTest extends OnThePhone {
    /**
     * Calls equals on the expected value, so a key that is still missing from the latest request
     * just keeps the wait going.
     */
    void command(String json, CaptureRequest.Key<?> key, Object expected) throws Exception {
        viewer.send(json);
        phone.await(() -> expected.equals(lastRequest().get(key)));
    }

    @Test
    public void exposureBiasGoesInWholeClampedStepsAndManualExposureStaysInTheSensorAndOneFrame() throws Exception {
        open(true);
        broadcastToViewer();
        // The auto-exposure frame rate is pinned to exactly 30..30.
        assertEquals(new Range<>(30, 30), lastRequest().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // Bias goes in whole compensation steps: 0.5 EV lands on 2 steps, and 5 EV is clamped to
        // 6, the highest allowed.
        command("{\"exposureBiasEV\":0.5}", CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 2);
        command("{\"exposureBiasEV\":5}", CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 6);
        // ISO 10000 is clamped to 3200, the sensor's top; 1 s is cut to 33,333,333 ns, one frame
        // at 30 fps, which also becomes the frame duration.
        command("{\"exposureMode\":\"manual\",\"iso\":10000,\"exposureDurationSeconds\":1}",
                CaptureRequest.SENSOR_SENSITIVITY, 3200);
        assertEquals(33_333_333L, (long) lastRequest().get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(33_333_333L, (long) lastRequest().get(CaptureRequest.SENSOR_FRAME_DURATION));
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) lastRequest().get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void lensPositionScalesToDioptersAndAFocusPointLandsInTheVideoCrop() throws Exception {
        open(true);
        broadcastToViewer();
        // Lens position 0.5 becomes 5 diopters (the position scaled by 10 on this camera) and
        // turns autofocus off.
        command("{\"lensPosition\":0.5}", CaptureRequest.LENS_FOCUS_DISTANCE, 5f);
        assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));

        viewer.send("{\"focusMode\":\"auto\",\"focusPointX\":0.5,\"focusPointY\":0.5}");
        // The trigger may sit in any earlier request, not only the last, so all recorded requests
        // are searched.
        phone.await(() -> CameraStandIn.REQUESTS.stream().anyMatch(request ->
                Integer.valueOf(CameraMetadata.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))));
        // A 4032×3024 array's 16:9 crop is 2268 high, 378 in; the box is a twelfth of it.
        assertArrayEquals(new MeteringRectangle[]{new MeteringRectangle(new Rect(1848, 1418, 2184, 1606), 999)},
                lastRequest().get(CaptureRequest.CONTROL_AF_REGIONS));
        // Once the scan locks, continuous video autofocus comes back.
        phone.await(() -> Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                .equals(lastRequest().get(CaptureRequest.CONTROL_AF_MODE)));
    }

    @Test
    public void unreadableCommandsAndUnknownModesAreReported() throws Exception {
        open(true);
        broadcastToViewer();
        // A truncated command and an unknown mode each leave a screen message instead of changing
        // the request.
        viewer.send("{\"exposureMode\":");
        phone.await(() -> phone.screen().contains("Camera control command could not be read."));
        viewer.send("{\"exposureMode\":\"sideways\",\"iso\":400}");
        phone.await(() -> phone.screen().contains("The requested exposure mode is unsupported."));
    }
}
