/*
 * Stand-in for the viewer on the local network: a small client of the wire protocol, not a video
 * player. It connects to HOST PORT, checks each 24-byte header, prints each packet (kind, flags,
 * length, timestamp, sequence; JSON payloads in full; a running count for video and audio frames)
 * and sends each JSON command given to it as a kind-9 packet, one after another.
 *
 *   java stubs/Viewer.java HOST PORT [JSON command ...]
 */
package com.minerix.after2amcapture.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Viewer implements AutoCloseable {
    private static final int MAGIC = 0x4132414D;

    /** One packet as it came off the wire. */
    public static final class Packet {
        public final int kind;
        public final int flags;
        public final long timestamp;
        public final int sequence;
        public final byte[] payload;

        Packet(int kind, int flags, long timestamp, int sequence, byte[] payload) {
            this.kind = kind;
            this.flags = flags;
            this.timestamp = timestamp;
            this.sequence = sequence;
            this.payload = payload;
        }

        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }
    }

    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;

    public Viewer(String host, int port) throws IOException {
        socket = new Socket(host, port);
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    /** The next packet; IOException when the header is not the protocol's or the stream ends. */
    public Packet read() throws IOException {
        int magic = input.readInt();
        int version = input.readUnsignedByte();
        int kind = input.readUnsignedByte();
        int flags = input.readUnsignedShort();
        int length = input.readInt();
        long timestamp = input.readLong();
        int sequence = input.readInt();
        if (magic != MAGIC || version != 2 || length < 0 || length > 64 * 1024 * 1024) {
            throw new IOException("Bad packet header: magic " + Integer.toHexString(magic)
                    + ", version " + version + ", length " + length);
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        return new Packet(kind, flags, timestamp, sequence, payload);
    }

    /** Sends a camera control command (kind 9). */
    public synchronized void send(String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        output.writeInt(MAGIC);
        output.writeByte(2);
        output.writeByte(9);
        output.writeShort(0);
        output.writeInt(payload.length);
        output.writeLong(0);
        output.writeInt(0);
        output.write(payload);
        output.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length < 2) {
            System.err.println("usage: java stubs/Viewer.java HOST PORT [JSON command ...]");
            System.exit(2);
        }
        try (Viewer viewer = new Viewer(arguments[0], Integer.parseInt(arguments[1]))) {
            Thread commands = new Thread(() -> {
                try {
                    for (int index = 2; index < arguments.length; index++) {
                        Thread.sleep(1_000);
                        System.out.println("sent kind 9: " + arguments[index]);
                        viewer.send(arguments[index]);
                    }
                } catch (IOException | InterruptedException ignored) {
                }
            });
            commands.setDaemon(true);
            commands.start();
            long videoFrames = 0;
            long audioFrames = 0;
            while (true) {
                Packet packet = viewer.read();
                String body;
                if (packet.kind == 3) {
                    body = "video frame " + ++videoFrames + ((packet.flags & 1) != 0 ? " (key frame)" : "");
                } else if (packet.kind == 7) {
                    body = "audio frame " + ++audioFrames;
                } else {
                    body = packet.text();
                }
                System.out.printf("kind %d flags %d length %d timestamp %d sequence %d: %s%n",
                        packet.kind, packet.flags, packet.payload.length, packet.timestamp,
                        packet.sequence, body);
            }
        } catch (IOException ended) {
            System.out.println("Connection ended: " + ended.getMessage());
        }
    }
}
