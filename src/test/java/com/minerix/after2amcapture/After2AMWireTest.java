/*
 * Unit tests for After2AMWire's packet framing and its JSON payloads. The header is read at fixed
 * offsets: a 4-byte magic, a byte of 2, the kind byte, 2-byte flags, the payload length at 8, an
 * 8-byte timestamp at 12 and the sequence number at 20, with the payload from byte 24.
 */
package com.minerix.after2amcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class After2AMWireTest {
    /**
     * JUnit creates a new test instance for each test method, so every test starts from a fresh
     * sequence counter.
     */
    final After2AMWire wire = new After2AMWire();

    @Test
    public void theHeaderIsBigEndianAndTheSequenceWrapsAt32Bits() throws Exception {
        ByteBuffer packet = ByteBuffer.wrap(wire.packet(After2AMWire.VIDEO_FRAME, After2AMWire.KEY_FRAME, 1234L, new byte[]{7}));
        assertEquals(0x4132414D, packet.getInt());
        assertEquals(2, packet.get());
        assertEquals(3, packet.get());
        assertEquals(1, packet.getShort());
        // Payload length 1 for the single byte; the timestamp and then a sequence of 0 follow, 0
        // because this is the wire's first packet.
        assertEquals(1, packet.getInt());
        assertEquals(1234L, packet.getLong());
        assertEquals(0, packet.getInt());
        assertEquals(7, packet.get());

        // Reflection sets the private counter to 2^32−1, so the wrap can be reached without
        // sending billions of packets.
        Field counter = After2AMWire.class.getDeclaredField("sequenceNumber");
        counter.setAccessible(true);
        ((AtomicLong) counter.get(wire)).set(0xFFFFFFFFL);
        // Only the counter's low 32 bits are sent: 0xFFFFFFFF reads back as −1, and the next
        // packet, with the counter at 2^32, carries 0.
        assertEquals(-1, ByteBuffer.wrap(wire.packet(After2AMWire.STATUS, (short) 0, 0, new byte[0])).getInt(20));
        assertEquals(0, ByteBuffer.wrap(wire.packet(After2AMWire.STATUS, (short) 0, 0, new byte[0])).getInt(20));
    }

    @Test
    public void negativeTimestampsGoOutAsZeroAndOversizePayloadsAreRefused() {
        // A timestamp of −5 is written as 0 at offset 12.
        assertEquals(0L, ByteBuffer.wrap(wire.packet(After2AMWire.AUDIO_FRAME, (short) 0, -5L, new byte[0])).getLong(12));
        // A payload one byte over MAXIMUM_PAYLOAD_SIZE throws instead of producing a packet.
        assertThrows(IllegalArgumentException.class, () -> wire.packet(After2AMWire.VIDEO_FRAME, (short) 0, 0,
                new byte[After2AMWire.MAXIMUM_PAYLOAD_SIZE + 1]));
    }

    @Test
    public void orientationIsNormalisedInto0To359() throws Exception {
        // Angles are folded modulo 360 into 0..359: −90 becomes 270 and 450 becomes 90.
        assertEquals("{\"rotationAngleDegrees\":270}", text(After2AMWire.videoOrientation(-90)));
        assertEquals("{\"rotationAngleDegrees\":90}", text(After2AMWire.videoOrientation(450)));
    }

    @Test
    public void deviceStatusWritesNullLevelNameAndAttitudeButDropsNullStates() throws Exception {
        // With every argument null, the level, input name and attitude keys stay present as JSON
        // null, while both state keys are left out.
        JSONObject status = new JSONObject(text(After2AMWire.deviceStatus(null, null, null, null, null)));
        assertTrue(status.has("batteryLevel") && status.isNull("batteryLevel"));
        assertTrue(status.has("audioInputName") && status.isNull("audioInputName"));
        assertTrue(status.has("attitude") && status.isNull("attitude"));
        assertFalse(status.has("batteryState"));
        assertFalse(status.has("audioCaptureState"));
        // The four attitude values map in order to x, y, z and w.
        JSONObject attitude = new JSONObject(text(After2AMWire.deviceStatus(0.5, "full", new double[]{1, 2, 3, 4}, "ready", "USB")))
                .getJSONObject("attitude");
        assertEquals("{\"x\":1,\"y\":2,\"z\":3,\"w\":4}", attitude.toString());
    }

    @Test
    public void commandFieldsAreNullWhenAbsentOrNullAndMalformedJsonThrows() throws Exception {
        // Each field shows one parsing rule: explicit null gives null, the string "1.5" parses to
        // 1.5, a non-numeric string gives NaN, and the number 5 in a text field becomes "5";
        // absent fields give false and null.
        After2AMWire.CameraControlCommand command = After2AMWire.cameraControlCommand(
                "{\"exposureMode\":null,\"iso\":\"1.5\",\"exposureBiasEV\":\"high\",\"focusMode\":5}".getBytes(StandardCharsets.UTF_8));
        assertFalse(command.requestStatus);
        assertNull(command.exposureMode);
        assertEquals(1.5, command.iso, 0);
        assertTrue(command.exposureBiasEV.isNaN());
        assertEquals("5", command.focusMode);
        assertNull(command.lensPosition);
        // Truncated JSON surfaces as a JSONException instead of a default command.
        assertThrows(JSONException.class, () -> After2AMWire.cameraControlCommand("{".getBytes(StandardCharsets.UTF_8)));
    }

    static String text(byte[] payload) {
        return new String(payload, StandardCharsets.UTF_8);
    }
}
