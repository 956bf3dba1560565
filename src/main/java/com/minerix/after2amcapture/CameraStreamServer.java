/*
 * Serves one TCP viewer at a time and advertises it over DNS-SD through NsdManager. start binds a
 * server socket on a port the system picks, runs an accept loop on its own thread, and registers
 * that port. Each accepted connection becomes a ClientSession that replaces the previous one. The
 * new session first gets the cached hello, orientation, status and configuration packets, then
 * live frames and updates through enqueue. Shared fields are guarded by lock, while each session
 * has its own queue guarded by queueLock. stop clears every cached payload, so configuration
 * updates sent before a restart must be sent again after it.
 */
package com.minerix.after2amcapture;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

final class CameraStreamServer {
    /**
     * Reported through publish: STOPPED after stop, ADVERTISING once registration succeeds or the
     * current viewer leaves, CONNECTED when a viewer is accepted, and FAILED on registration,
     * accept, queue-overflow or unregistration errors.
     */
    enum State {
        STOPPED,
        ADVERTISING,
        CONNECTED,
        FAILED
    }

    /**
     * onServerStateChanged always runs on the callback executor, but onCameraControlCommand is
     * called directly on the session's reader thread.
     */
    interface Listener {
        void onServerStateChanged(State state, String detail);

        void onCameraControlCommand(byte[] payload);
    }

    private static final String SERVICE_TYPE = "_after2am-camera._tcp.";
    /**
     * Per-session limit on queued packet bytes, 48 × 1024 × 1024 = 50,331,648. A packet that would
     * push the queue past it makes enqueue drop the whole session rather than discard that one
     * packet.
     */
    private static final long MAXIMUM_IN_FLIGHT_BYTES = 48L * 1024 * 1024;

    /**
     * Picks which cached field updateCachedAndSend overwrites.
     */
    private enum Cache {
        VIDEO,
        ORIENTATION,
        AUDIO,
        STATUS
    }

    private final NsdManager nsdManager;
    private final Executor callbackExecutor;
    private final Listener listener;
    /**
     * Guards running, client, serverSocket, registrationListener, cameraControlRequested and the
     * cached payloads, which are read from the caller, accept, reader, writer and NSD callback
     * threads.
     */
    private final Object lock = new Object();
    private final After2AMWire wire = new After2AMWire();

    private NsdManager.RegistrationListener registrationListener;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private ClientSession client;
    private boolean running;
    /**
     * True only after the current viewer has sent a camera control command. A new viewer resets
     * it, so control status reaches a viewer only after that viewer has issued a command itself.
     */
    private boolean cameraControlRequested;

    /**
     * Cached payloads replayed to each newly accepted viewer so it can decode the stream without
     * waiting for the next update.
     */
    private byte[] helloPayload;
    private byte[] orientationPayload;
    private byte[] statusPayload;
    private byte[] videoConfigurationPayload;
    private byte[] audioConfigurationPayload;
    private byte[] cameraControlStatusPayload;

    CameraStreamServer(Context context, Executor callbackExecutor, Listener listener) {
        this.nsdManager = context.getSystemService(NsdManager.class);
        this.callbackExecutor = callbackExecutor;
        this.listener = listener;
    }

    /**
     * Does nothing if already running. Port 0 lets the system pick a free port, which is then
     * advertised. If the ServerSocket constructor throws, running stays false and nothing is
     * registered. The hello payload is cloned, so later changes to the caller's array are not
     * seen.
     */
    void start(String serviceName, byte[] helloPayload) throws IOException {
        ServerSocket socket;
        synchronized (lock) {
            if (running) {
                return;
            }
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            serverSocket = socket;
            this.helloPayload = helloPayload.clone();
            running = true;
        }

        acceptThread = new Thread(() -> acceptConnections(socket), "After2AM accept");
        acceptThread.start();
        registerService(serviceName, socket.getLocalPort());
    }

    /**
     * Takes the registration, client and socket out under the lock, then does the slow teardown
     * outside it. Closing the server socket makes accept throw, and acceptConnections treats that
     * as a normal exit because running is already false. Once past the early return, it always
     * publishes STOPPED, including when called from onRegistrationFailed after FAILED.
     */
    void stop() {
        NsdManager.RegistrationListener listenerToRemove;
        ClientSession clientToStop;
        ServerSocket socketToClose;
        synchronized (lock) {
            if (!running && serverSocket == null) {
                return;
            }
            running = false;
            listenerToRemove = registrationListener;
            registrationListener = null;
            clientToStop = client;
            client = null;
            socketToClose = serverSocket;
            serverSocket = null;
            clearCachedStreamState();
        }

        // unregisterService throws IllegalArgumentException for a listener it does not know, for
        // example when registration never completed; stop ignores it.
        if (listenerToRemove != null) {
            try {
                nsdManager.unregisterService(listenerToRemove);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (clientToStop != null) {
            clientToStop.stop();
        }
        if (socketToClose != null) {
            try {
                socketToClose.close();
            } catch (IOException ignored) {
            }
        }
        publish(State.STOPPED, "");
    }

    /**
     * Each update caches a copy for future viewers and also sends it to the current viewer, if
     * any.
     */
    void updateVideoConfiguration(byte[] payload) {
        updateCachedAndSend(After2AMWire.VIDEO_CONFIGURATION, payload, Cache.VIDEO);
    }

    void updateVideoOrientation(byte[] payload) {
        updateCachedAndSend(After2AMWire.VIDEO_ORIENTATION, payload, Cache.ORIENTATION);
    }

    void updateAudioConfiguration(byte[] payload) {
        updateCachedAndSend(After2AMWire.AUDIO_CONFIGURATION, payload, Cache.AUDIO);
    }

    void updateDeviceStatus(byte[] payload) {
        updateCachedAndSend(After2AMWire.STATUS, payload, Cache.STATUS);
    }

    /**
     * The payload is always cached, but it is sent only after the current viewer has requested
     * camera control.
     */
    void updateCameraControlStatus(byte[] payload) {
        byte[] copy = payload.clone();
        boolean notify;
        synchronized (lock) {
            cameraControlStatusPayload = copy;
            notify = cameraControlRequested;
        }
        if (notify) {
            enqueue(wire.packet(After2AMWire.CAMERA_CONTROL_STATUS, (short) 0, 0L, copy));
        }
    }

    /**
     * Frames are never cached; with no viewer they are dropped before a packet is built. Key
     * frames carry the KEY_FRAME flag, and the timestamp is passed through in nanoseconds.
     */
    void sendVideoFrame(byte[] payload, long presentationTimeNs, boolean keyFrame) {
        if (!hasClient()) {
            return;
        }
        enqueue(wire.packet(
                After2AMWire.VIDEO_FRAME,
                keyFrame ? After2AMWire.KEY_FRAME : (short) 0,
                presentationTimeNs,
                payload
        ));
    }

    void sendAudioFrame(byte[] payload, long presentationTimeNs) {
        if (!hasClient()) {
            return;
        }
        enqueue(wire.packet(After2AMWire.AUDIO_FRAME, (short) 0, presentationTimeNs, payload));
    }

    /**
     * The listener is stored before registerService is called, so a stop that runs before any
     * callback can still unregister it. Each callback checks isRunning so that events arriving
     * after stop publish nothing.
     */
    private void registerService(String serviceName, int port) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);

        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo registeredInfo) {
                if (isRunning()) {
                    publish(State.ADVERTISING, registeredInfo.getServiceName());
                }
            }

            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (!isRunning()) {
                    return;
                }
                publish(State.FAILED, "Bonjour registration failed (" + errorCode + ").");
                stop();
            }

            @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }

            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                if (isRunning()) {
                    publish(State.FAILED, "Bonjour could not stop cleanly (" + errorCode + ").");
                }
            }
        };

        synchronized (lock) {
            registrationListener = listener;
        }
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    /**
     * Loops until accept throws. Each viewer socket gets TCP_NODELAY, so small control and frame
     * packets are not held back to be coalesced, and keep-alive so a silent dead peer is
     * eventually detected.
     */
    private void acceptConnections(ServerSocket socket) {
        try {
            while (true) {
                Socket accepted = socket.accept();
                accepted.setTcpNoDelay(true);
                accepted.setKeepAlive(true);
                replaceClient(accepted);
            }
        } catch (SocketException error) {
            // Closing the server socket during stop() ends accept() without being a failure.
            synchronized (lock) {
                // A SocketException is expected when stop closed this socket. The identity check
                // also covers a restart where a newer socket has replaced this one, so only an
                // unexpected error on the current socket publishes FAILED.
                if (!running || serverSocket != socket) {
                    return;
                }
            }
            publish(State.FAILED, error.getLocalizedMessage());
        } catch (IOException error) {
            publish(State.FAILED, error.getLocalizedMessage());
        }
    }

    /**
     * A connection accepted while stopping is closed at once. Otherwise the old session is stopped
     * outside the lock; its threads then call clientStopped, which does nothing because client
     * already points at the new session, so no spurious ADVERTISING follows CONNECTED.
     */
    private void replaceClient(Socket socket) {
        ClientSession previous;
        ClientSession session;
        synchronized (lock) {
            if (!running) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return;
            }
            previous = client;
            session = new ClientSession(socket);
            // Queued before the session becomes the client, so no other packet overtakes the hello.
            enqueueInitialState(session);
            client = session;
            cameraControlRequested = false;
        }

        if (previous != null) {
            previous.stop();
        }
        // Published before the session's threads start, so a viewer that leaves at once is
        // reported after it connected.
        publish(State.CONNECTED, "Viewfinder connected");
        session.start();
    }

    /**
     * Fixed order: hello, orientation, status, video configuration, audio configuration, each
     * skipped when nothing is cached. It is called with lock already held, which works because
     * Java monitors are reentrant.
     */
    private void enqueueInitialState(ClientSession session) {
        synchronized (lock) {
            enqueueIfPresent(session, After2AMWire.HELLO, helloPayload);
            enqueueIfPresent(session, After2AMWire.VIDEO_ORIENTATION, orientationPayload);
            enqueueIfPresent(session, After2AMWire.STATUS, statusPayload);
            enqueueIfPresent(session, After2AMWire.VIDEO_CONFIGURATION, videoConfigurationPayload);
            enqueueIfPresent(session, After2AMWire.AUDIO_CONFIGURATION, audioConfigurationPayload);
        }
    }

    private void enqueueIfPresent(ClientSession session, byte type, byte[] payload) {
        if (payload != null) {
            session.enqueue(wire.packet(type, (short) 0, 0L, payload));
        }
    }

    /**
     * The copy is made before locking so the caller may reuse its array. The same copy is cached
     * and sent, and the send happens after the lock is released.
     */
    private void updateCachedAndSend(byte type, byte[] payload, Cache cache) {
        byte[] copy = payload.clone();
        synchronized (lock) {
            switch (cache) {
                case VIDEO:
                    videoConfigurationPayload = copy;
                    break;
                case ORIENTATION:
                    orientationPayload = copy;
                    break;
                case AUDIO:
                    audioConfigurationPayload = copy;
                    break;
                case STATUS:
                    statusPayload = copy;
                    break;
            }
        }
        enqueue(wire.packet(type, (short) 0, 0L, copy));
    }

    /**
     * A refused packet, from a stopped session or one over the byte limit, publishes FAILED and
     * stops the session. Its writer thread then calls clientStopped, which publishes ADVERTISING
     * while still running.
     */
    private void enqueue(byte[] packet) {
        ClientSession activeClient;
        synchronized (lock) {
            activeClient = client;
        }
        if (activeClient != null && !activeClient.enqueue(packet)) {
            publish(State.FAILED, "Viewfinder is not keeping up with the camera stream.");
            activeClient.stop();
        }
    }

    private boolean hasClient() {
        synchronized (lock) {
            return running && client != null;
        }
    }

    private boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Both session threads call this when they end. Only the first call for the current client
     * clears it and publishes ADVERTISING; the second call, or one from a replaced session, finds
     * a different client and stays silent.
     */
    private void clientStopped(ClientSession stopped) {
        boolean shouldPublish;
        synchronized (lock) {
            if (client == stopped) {
                client = null;
                shouldPublish = running;
            } else {
                shouldPublish = false;
            }
        }
        if (shouldPublish) {
            publish(State.ADVERTISING, "");
        }
    }

    /**
     * Called only from stop with lock held. Leaving cameraControlRequested set would forward
     * control status to the next viewer before it asked for it.
     */
    private void clearCachedStreamState() {
        helloPayload = null;
        orientationPayload = null;
        statusPayload = null;
        videoConfigurationPayload = null;
        audioConfigurationPayload = null;
        cameraControlStatusPayload = null;
        cameraControlRequested = false;
    }

    private void publish(State state, String detail) {
        // A null detail, such as an exception with no message, becomes an empty string.
        String safeDetail = detail == null ? "" : detail;
        callbackExecutor.execute(() -> listener.onServerStateChanged(state, safeDetail));
    }

    /**
     * One viewer connection. Its writer thread drains the queue to the socket, and its reader
     * thread parses the viewer's packets. queueLock guards queue, queuedBytes and stopped.
     */
    private final class ClientSession {
        private final Socket socket;
        private final Object queueLock = new Object();
        private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        private long queuedBytes;
        private boolean stopped;
        private Thread writerThread;
        private Thread readerThread;

        private ClientSession(Socket socket) {
            this.socket = socket;
        }

        /**
         * Packets may be enqueued before start, which is how the initial state is queued ahead of
         * anything else.
         */
        void start() {
            writerThread = new Thread(this::writePackets, "After2AM stream writer");
            readerThread = new Thread(this::readPackets, "After2AM control reader");
            writerThread.start();
            readerThread.start();
        }

        /**
         * queuedBytes also counts the packet being written, because the writer subtracts it only
         * after flushing. For example, with 50,331,600 bytes pending, a 100-byte packet is refused
         * because the total would be 50,331,700.
         */
        boolean enqueue(byte[] packet) {
            synchronized (queueLock) {
                if (stopped || queuedBytes + packet.length > MAXIMUM_IN_FLIGHT_BYTES) {
                    return false;
                }
                queue.addLast(packet);
                queuedBytes += packet.length;
                queueLock.notifyAll();
                return true;
            }
        }

        /**
         * Safe to call more than once. Clearing the queue and notifying wakes the writer so it can
         * return, and closing the socket makes the reader's blocking read throw, which ends both
         * threads.
         */
        void stop() {
            synchronized (queueLock) {
                if (stopped) {
                    return;
                }
                stopped = true;
                queue.clear();
                queuedBytes = 0;
                queueLock.notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * Each packet is flushed on its own, so the 256 KiB buffer never holds a packet back
         * waiting for more data.
         */
        private void writePackets() {
            try (BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024)) {
                while (true) {
                    byte[] packet;
                    synchronized (queueLock) {
                        while (!stopped && queue.isEmpty()) {
                            queueLock.wait();
                        }
                        if (stopped) {
                            return;
                        }
                        packet = queue.removeFirst();
                    }
                    output.write(packet);
                    output.flush();
                    synchronized (queueLock) {
                        // Math.max keeps the count at 0 when stop reset it while this packet was
                        // being written; otherwise the subtraction would leave it negative.
                        queuedBytes = Math.max(0, queuedBytes - packet.length);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            } finally {
                stop();
                clientStopped(this);
            }
        }

        /**
         * Reads a 24-byte header: magic (4 bytes), version (1), type (1), an ignored short,
         * payload length (4), an ignored long and an ignored int. A bad magic, a version outside
         * 1..VERSION, or a negative or oversized length throws and ends the session. The payload
         * is read for every type so the stream stays aligned, but only camera control commands are
         * acted on.
         */
        private void readPackets() {
            try (DataInputStream input = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    // Fixed-size packet header followed by the payload.
                    int magic = input.readInt();
                    int version = input.readUnsignedByte();
                    int type = input.readUnsignedByte();
                    input.readUnsignedShort();
                    int payloadLength = input.readInt();
                    input.readLong();
                    input.readInt();
                    if (magic != After2AMWire.MAGIC || version < 1 || version > After2AMWire.VERSION ||
                            payloadLength < 0 || payloadLength > After2AMWire.MAXIMUM_PAYLOAD_SIZE) {
                        throw new IOException("Invalid camera control packet.");
                    }
                    byte[] payload = readPayload(input, payloadLength);
                    if (type == After2AMWire.CAMERA_CONTROL_COMMAND) {
                        // The flag is set before the callback so that a control status update
                        // produced while handling the command is already forwarded.
                        synchronized (lock) {
                            cameraControlRequested = true;
                        }
                        listener.onCameraControlCommand(payload);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                stop();
                clientStopped(this);
            }
        }

        /**
         * Reads in chunks of at most 64 KiB, so memory grows only as bytes actually arrive rather
         * than being reserved for the full declared length. For example, 150,000 bytes are read as
         * 65,536, 65,536 and 18,928. A length of 0 skips the loop and returns an empty array.
         */
        private byte[] readPayload(DataInputStream input, int length) throws IOException {
            int chunkSize = Math.min(length, 64 * 1024);
            ByteArrayOutputStream payload = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = length;
            while (remaining > 0) {
                int count = Math.min(remaining, chunk.length);
                input.readFully(chunk, 0, count);
                payload.write(chunk, 0, count);
                remaining -= count;
            }
            return payload.toByteArray();
        }
    }
}
