/*
 * Serves as the base for end-to-end tests of the app on the Phone harness. open starts the app and
 * waits for the ready screen. broadcastToViewer taps broadcast, connects a loopback Viewer to the
 * port advertised over NSD, and starts a daemon thread that appends each packet read to packets.
 * Tests poll those packets through await, first and kinds; each of these locks packets, because
 * the reader thread writes to it at the same time. After each test, leave closes the viewer, tears
 * the activity down and waits until no "After2AM camera" thread remains, so one test's camera
 * thread does not run into the next.
 */
package com.minerix.after2amcapture;

import android.hardware.camera2.CaptureRequest;
import com.minerix.after2amcapture.stubs.CameraStandIn;
import com.minerix.after2amcapture.stubs.Phone;
import com.minerix.after2amcapture.stubs.Viewer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app run from its launcher activity on the stand-in phone, with a viewer on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnThePhone {
    static final String SERVICE_NAME = "After2AM-robolectric";

    Phone phone;
    Viewer viewer;
    final List<Viewer.Packet> packets = new ArrayList<>();
    /**
     * Set by the reader thread once a read throws. It is volatile so the test thread sees the
     * change.
     */
    volatile boolean viewerEnded;

    /** Leaves the app and waits for its camera thread to end. */
    @After
    public void leave() throws Exception {
        // viewer is null in tests that never broadcast. phone, on the other hand, is assumed set,
        // so every subclass test must call open.
        if (viewer != null) {
            viewer.close();
        }
        // Skips the teardown when a test has already destroyed the activity itself.
        if (!phone.activity.isDestroyed()) {
            phone.controller.pause().stop().destroy();
        }
        // Uses Phone.await, so the teardown fails after ten seconds if the camera thread is still
        // alive.
        phone.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("After2AM camera")));
    }

    Phone open(boolean microphone) throws Exception {
        phone = Phone.start(true, true, microphone);
        phone.await(() -> phone.screen().contains("30 · Camera ready."));
        return phone;
    }

    /** Starts a broadcast and connects a viewer whose packets collect in packets. */
    void broadcastToViewer() throws Exception {
        phone.tap("broadcast");
        phone.await(() -> phone.screen().contains("Waiting for After2AM Viewfinder…"));
        // The port comes from the NSD registration made under SERVICE_NAME, so the app must
        // advertise under exactly that name.
        viewer = new Viewer("127.0.0.1", phone.advertisedService(SERVICE_NAME).getPort());
        Thread reader = new Thread(() -> {
            try {
                // The loop ends only when read throws an IOException, for example after leave
                // closes the viewer.
                while (true) {
                    Viewer.Packet packet = viewer.read();
                    synchronized (packets) {
                        packets.add(packet);
                    }
                }
            } catch (IOException ended) {
                viewerEnded = true;
            }
        });
        // Runs as a daemon so a read still blocked at the end of the run cannot keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits for the first packet of the kind whose text holds the given text; returns its JSON. */
    JSONObject await(int kind, String text) throws Exception {
        // Polls while the main looper runs. The second call to first returns the same packet,
        // because packets only grows and first returns the earliest match.
        phone.await(() -> first(kind, text) != null);
        return new JSONObject(first(kind, text).text());
    }

    JSONObject await(int kind) throws Exception {
        // Every string contains "", so this waits for the first packet of the kind, whatever its
        // text.
        return await(kind, "");
    }

    Viewer.Packet first(int kind, String text) {
        synchronized (packets) {
            return packets.stream().filter(packet -> packet.kind == kind && packet.text().contains(text))
                    .findFirst().orElse(null);
        }
    }

    List<Integer> kinds() {
        synchronized (packets) {
            return packets.stream().map(packet -> packet.kind).collect(Collectors.toList());
        }
    }

    static CaptureRequest lastRequest() {
        // Throws IndexOutOfBoundsException if no request has been submitted yet, because the index
        // would be -1.
        return CameraStandIn.REQUESTS.get(CameraStandIn.REQUESTS.size() - 1);
    }
}
