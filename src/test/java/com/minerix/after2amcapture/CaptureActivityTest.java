package com.minerix.after2amcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaFormat;
import android.widget.RadioGroup;
import com.minerix.after2amcapture.stubs.CameraStandIn;
import com.minerix.after2amcapture.stubs.EncoderStandIn;
import com.minerix.after2amcapture.stubs.MicrophoneStandIn;
import com.minerix.after2amcapture.stubs.Phone;
import com.minerix.after2amcapture.stubs.Viewer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodecList;

/** One test for each thing the app does, run from the app's launcher activity on the stand-in phone. */
public class CaptureActivityTest extends OnThePhone {
    @Test
    public void openingTheAppAsksForAccessAndShowsTheReadyCamera() throws Exception {
        // As in the test without microphone access below, open(false) leaves audio ungranted, so
        // the activity must ask for RECORD_AUDIO.
        open(false);
        assertTrue(Arrays.asList(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // The screen lists the panel in order: service name, then summary and message, then empty
        // server, message and audio lines, the preselected 35 Mbit/s and the button.
        assertEquals(SERVICE_NAME + "\n3840×2160 · 30 · Camera ready.\n\n\n\n35 Mbit/s\nStart broadcast\n",
                phone.screen().replace("After2AM Capture\n", ""));
    }

    @Test
    public void openingWithoutCameraAccessOrHardwareSaysWhy() throws Exception {
        // This camera lacks 3840×2160 at 30 fps, so the screen says why and the button stays
        // disabled.
        phone = Phone.start(false, true, true);
        phone.await(() -> phone.screen().contains("The rear camera does not provide 3840×2160 at 30 fps."));
        assertTrue(phone.screen().contains("Start broadcast (disabled)"));
        phone.controller.pause().stop().destroy();

        // The codec list is reset before the second start, leaving this phone without a hardware
        // HEVC encoder.
        ShadowMediaCodecList.reset();
        phone = Phone.start(true, false, true);
        phone.await(() -> phone.screen().contains("This phone has no hardware 4K/30 HEVC encoder."));
        phone.controller.pause();
        // Access is withdrawn while paused, so the next resume finds it missing and reports it.
        shadowOf(phone.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        phone.controller.resume();
        phone.await(() -> phone.screen().contains("Camera access is required."));
    }

    @Test
    public void theChosenBitRateGoesToTheHelloAndTheEncoderButNotWhileBroadcasting() throws Exception {
        open(true).tap("50");
        broadcastToViewer();
        // The 50 Mbit/s choice reaches both the hello's averageBitRate and the encoder's
        // KEY_BIT_RATE.
        assertEquals(50_000_000, await(1).getInt("averageBitRate"));
        assertEquals(50_000_000, EncoderStandIn.configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertTrue(phone.screen().contains("50 Mbit/s (disabled)"));

        // Checking 20 on the group gets around the disabled buttons; the restart still configures
        // 50, so a change made while broadcasting is not applied.
        phone.find(RadioGroup.class).get(0).check(20);
        phone.tap("stop");
        phone.await(() -> phone.screen().contains("Start broadcast\n"));
        phone.tap("broadcast");
        phone.await(() -> phone.screen().contains("Stop broadcast"));
        assertEquals(50_000_000, EncoderStandIn.configured.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void startingABroadcastAdvertisesItAndFeedsTheEncoder() throws Exception {
        open(true).tap("broadcast");
        // Two request targets while broadcasting, against one after stopping, show the camera
        // feeding a second surface besides the preview.
        phone.await(() -> phone.screen().contains("Stop broadcast") && lastRequest().getTargets().size() == 2);
        assertTrue(phone.screen().contains("ADVERTISING · Waiting for After2AM Viewfinder…"));
        assertTrue(phone.advertisedService(SERVICE_NAME).getPort() > 0);
    }

    @Test
    public void aViewerGetsTheStateThenVideoWithConfigurationBeforeEveryKeyFrame() throws Exception {
        open(true);
        broadcastToViewer();
        // Waits for 40 video frames before checking order, so the run spans more than one key
        // frame.
        phone.await(() -> kinds().stream().filter(kind -> kind == 3).count() >= 40);
        assertEquals(1, (int) kinds().get(0));
        assertTrue(kinds().containsAll(Arrays.asList(5, 4, 2, 6, 7)));
        assertEquals(phone.activity.getSharedPreferences("after2am-capture", 0).getString("source-id", null),
                await(1).getString("sourceID"));
        List<Viewer.Packet> received;
        synchronized (packets) {
            received = new ArrayList<>(packets);
        }
        // Every key frame must follow a video configuration with no video frame in between:
        // configured is set by kind 2, kept across non-frame packets and cleared by any frame.
        int keyFrames = 0;
        boolean configured = false;
        for (Viewer.Packet packet : received) {
            if (packet.kind == 3 && (packet.flags & 1) != 0) {
                keyFrames++;
                assertTrue(configured);
                assertEquals(0x26, packet.payload[4]); // an IDR NAL unit behind its 4-byte length
            }
            configured = packet.kind == 2 || configured && packet.kind != 3;
        }
        assertTrue(keyFrames >= 2);
    }

    @Test
    public void audioGoesOutAs20MillisecondPcmFrames() throws Exception {
        open(true);
        broadcastToViewer();
        // Mono 16-bit PCM at 48 kHz, so one 20 ms frame is 960 samples × 2 bytes.
        assertEquals("{\"codec\":\"linearPCM16LittleEndian\",\"sampleRate\":48000,\"channelCount\":1}",
                await(6).toString());
        phone.await(() -> first(7, "") != null);
        assertEquals(960 * 2, first(7, "").payload.length);
        phone.await(() -> phone.screen().contains("Audio ready · Android microphone · 1 channel"));
    }

    @Test
    public void aStereoUsbMicrophoneIsPreferred() throws Exception {
        open(true);
        MicrophoneStandIn.plugStereoUsbInput(phone.activity);
        broadcastToViewer();
        assertEquals(2, await(6).getInt("channelCount"));
        phone.await(() -> first(7, "") != null);
        // Stereo doubles each 20 ms frame to 3840 bytes.
        assertEquals(960 * 2 * 2, first(7, "").payload.length);
    }

    @Test
    public void withoutMicrophoneAccessTheStatusSaysDeniedAndVideoGoesOn() throws Exception {
        open(false);
        broadcastToViewer();
        // Video still flows without microphone access, but no audio configuration packet is sent.
        assertEquals("denied", await(4).getString("audioCaptureState"));
        phone.await(() -> first(3, "") != null);
        assertTrue(phone.screen().contains("Microphone access is off"));
        assertNull(first(6, ""));
    }

    @Test
    public void telemetryCarriesBatteryAttitudeAndTurns() throws Exception {
        open(true);
        broadcastToViewer();
        // Waits for a status whose text contains "w", i.e. one that carries an attitude.
        JSONObject status = await(4, "\"w\"");
        assertEquals(0.8, status.getDouble("batteryLevel"), 1e-9);
        assertEquals("unplugged", status.getString("batteryState"));
        // Orientation starts at 90, and rotating the display by 90 turns it to 180.
        assertEquals(90, await(5).getInt("rotationAngleDegrees"));
        phone.tap("rotate 90");
        await(5, "180");
    }

    @Test
    public void aCameraControlCommandIsAnsweredAndApplied() throws Exception {
        open(true);
        broadcastToViewer();
        // An empty command is answered with a kind 8 status listing capabilities and the current
        // state.
        viewer.send("{}");
        JSONObject status = await(8);
        assertTrue(status.getJSONObject("capabilities").getBoolean("supportsManualExposure"));
        assertEquals("auto", status.getJSONObject("state").getString("exposureMode"));

        // Manual ISO with locked focus turns off both auto-exposure and autofocus, and the next
        // status reports ISO 400.
        viewer.send("{\"exposureMode\":\"manual\",\"iso\":400,\"focusMode\":\"locked\"}");
        phone.await(() -> Integer.valueOf(400).equals(lastRequest().get(CaptureRequest.SENSOR_SENSITIVITY)));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) lastRequest().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
        await(8, "\"iso\":400");
    }

    @Test
    public void stoppingEndsTheViewerAndTheAdvertisingAndRestoresPreview() throws Exception {
        open(true);
        broadcastToViewer();
        await(1);
        phone.tap("stop");
        // Stopping ends the viewer's connection and resets the button; the advertisement is gone
        // afterwards.
        phone.await(() -> viewerEnded && phone.screen().contains("Start broadcast\n"));
        assertNull(phone.advertisedService(SERVICE_NAME));
        // Only the preview remains as a request target.
        phone.await(() -> lastRequest().getTargets().size() == 1);
    }

    @Test
    public void leavingStopsTheBroadcastAndClosesTheCameraUntilComingBack() throws Exception {
        open(true).tap("broadcast");
        phone.await(() -> phone.screen().contains("Stop broadcast"));
        phone.tap("pause");
        // Leaving ends the broadcast and keeps the button disabled until the camera reopens on
        // resume.
        phone.await(() -> phone.screen().contains("Camera paused.") && phone.screen().contains("Start broadcast (disabled)"));
        assertNull(phone.advertisedService(SERVICE_NAME));
        phone.tap("resume");
        phone.await(() -> phone.screen().contains("30 · Camera ready."));
        leave();
    }
}
