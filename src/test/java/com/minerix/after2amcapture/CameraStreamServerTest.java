/*
 * Tests CameraStreamServer over a loopback socket, with a Viewer client reading packets. Before
 * each test the server starts as "Camera" with a hello payload and the advertised port is looked
 * up; after each test the server is stopped. Listener callbacks run inline through Runnable::run,
 * and the states they report are collected in a list that the tests poll.
 */
package com.minerix.after2amcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.minerix.after2amcapture.stubs.Phone;
import com.minerix.after2amcapture.stubs.Viewer;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamServerTest {
    /**
     * Copy-on-write, because server threads append while the test thread reads.
     */
    final List<CameraStreamServer.State> states = new CopyOnWriteArrayList<>();
    /**
     * Runnable::run runs each callback at once on the thread that raises it.
     */
    final CameraStreamServer server = new CameraStreamServer(RuntimeEnvironment.getApplication(), Runnable::run,
            new CameraStreamServer.Listener() {
                @Override
                public void onServerStateChanged(CameraStreamServer.State state, String detail) {
                    states.add(state);
                }

                @Override
                public void onCameraControlCommand(byte[] payload) {
                }
            });
    int port;

    @Before
    public void advertise() throws Exception {
        server.start("Camera", bytes("hello"));
        // The port is read from the advertised service, so the test connects wherever the server
        // actually listens.
        port = Phone.advertisedService(RuntimeEnvironment.getApplication(), "Camera").getPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aNewViewerGetsTheCachedStateInOrderThenWhatIsSent() throws Exception {
        // Set in audio, video, status, orientation order, yet replayed as hello, orientation,
        // status, video, audio, so the replay order is the server's own.
        server.updateAudioConfiguration(bytes("audio"));
        server.updateVideoConfiguration(bytes("video"));
        server.updateDeviceStatus(bytes("status"));
        server.updateVideoOrientation(bytes("orientation"));
        try (Viewer viewer = new Viewer("127.0.0.1", port)) {
            for (String expected : new String[]{"1 hello", "5 orientation", "4 status", "2 video", "6 audio"}) {
                Viewer.Packet packet = viewer.read();
                assertEquals(expected, packet.kind + " " + packet.text());
            }
            // Waits for CONNECTED before sending, so the frame is meant for this viewer.
            while (!states.contains(CameraStreamServer.State.CONNECTED)) {
                Thread.sleep(5);
            }
            server.sendVideoFrame(new byte[]{9}, 5L, true);
            Viewer.Packet frame = viewer.read();
            assertEquals(3, frame.kind);
            // Flag bit 1 marks the key frame passed as true.
            assertEquals(1, frame.flags);
            assertArrayEquals(new byte[]{9}, frame.payload);
        }
    }

    @Test
    public void aViewerJoiningWhileFramesAreSentGetsTheHelloFirst() throws Exception {
        // Keeps sending frames until a viewer connects, so the hello must still arrive first while
        // frames are in flight.
        Thread sender = new Thread(() -> {
            while (!states.contains(CameraStreamServer.State.CONNECTED)) {
                server.sendVideoFrame(new byte[]{9}, 5L, false);
            }
        });
        sender.start();
        try (Viewer viewer = new Viewer("127.0.0.1", port)) {
            assertEquals(1, viewer.read().kind);
        }
        sender.join();
    }

    @Test
    public void aSecondViewerReplacesTheFirst() throws Exception {
        try (Viewer first = new Viewer("127.0.0.1", port)) {
            assertEquals(1, first.read().kind);
            try (Viewer second = new Viewer("127.0.0.1", port)) {
                assertEquals(1, second.read().kind);
                // Accepting the second viewer closes the first connection, so reading from it
                // fails.
                assertThrows(IOException.class, first::read);
            }
        }
    }

    @Test
    public void aViewerSendingABadHeaderIsDroppedAndTheServerAdvertisesAgain() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // 24 zero bytes fill a whole header but cannot hold a valid one, so the server drops
            // this client.
            socket.getOutputStream().write(new byte[24]);
            InputStream input = socket.getInputStream();
            while (input.read() >= 0) {
                // The hello may come first; the server then closes the connection.
            }
        }
        // Waits for the third state, the return to advertising after the drop.
        while (states.size() < 3) {
            Thread.sleep(5);
        }
        assertEquals(List.of(CameraStreamServer.State.ADVERTISING, CameraStreamServer.State.CONNECTED,
                CameraStreamServer.State.ADVERTISING), states);
    }
}
