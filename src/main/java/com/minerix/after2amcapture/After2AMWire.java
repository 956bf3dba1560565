/*
 * Builds and parses the binary messages of a capture stream, where each message is a fixed 24-byte
 * big-endian header followed by a payload. The static builders turn stream, video, orientation,
 * audio, device and camera-control details into compact UTF-8 JSON payloads. A caller wraps a
 * payload with packet, together with one of the kind bytes declared here. cameraControlCommand
 * goes the other way and decodes an incoming JSON payload into a CameraControlCommand. The only
 * mutable state is the per-instance sequence counter that packet stamps on every header.
 */
package com.minerix.after2amcapture;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class After2AMWire {
    static final int MAGIC = 0x4132414D; // A2AM
    static final byte VERSION = 2;
    /**
     * Sum of the fields packet writes: magic 4 + version 1 + kind 1 + flags 2 + payload length 4 +
     * timestamp 8 + sequence 4 = 24 bytes.
     */
    static final int HEADER_SIZE = 24;
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes; packet rejects anything larger before allocating the
     * output buffer.
     */
    static final int MAXIMUM_PAYLOAD_SIZE = 64 * 1024 * 1024;
    /**
     * Bit for packet's flags argument; it only appears in the header's 2-byte flags field.
     */
    static final short KEY_FRAME = 0x0001;

    /**
     * Values for packet's kind byte; the header carries exactly one of them per message.
     */
    static final byte HELLO = 0x01;
    static final byte VIDEO_CONFIGURATION = 0x02;
    static final byte VIDEO_FRAME = 0x03;
    static final byte STATUS = 0x04;
    static final byte VIDEO_ORIENTATION = 0x05;
    static final byte AUDIO_CONFIGURATION = 0x06;
    static final byte AUDIO_FRAME = 0x07;
    static final byte CAMERA_CONTROL_STATUS = 0x08;
    static final byte CAMERA_CONTROL_COMMAND = 0x09;

    /**
     * Shared by every packet call on this instance; AtomicLong gives concurrent callers distinct
     * values, and packet writes only the low 32 bits.
     */
    private final AtomicLong sequenceNumber = new AtomicLong();

    /**
     * Returns one array holding the header followed by the payload, so a 100-byte payload yields a
     * 124-byte packet; the payload length field lets a reader find where the next packet starts.
     */
    byte[] packet(byte kind, short flags, long timestampNanoseconds, byte[] payload) {
        if (payload.length > MAXIMUM_PAYLOAD_SIZE) {
            throw new IllegalArgumentException("Wire payload exceeds the 64 MiB safety limit.");
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + payload.length)
                .order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(MAGIC);
        buffer.put(VERSION);
        buffer.put(kind);
        buffer.putShort(flags);
        buffer.putInt(payload.length);
        // Negative timestamps are written as 0 so the field never carries a negative value.
        buffer.putLong(Math.max(0, timestampNanoseconds));
        // The first packet from an instance gets 0; the int cast keeps the low 32 bits, so the
        // field repeats after 2^32 packets.
        buffer.putInt((int) sequenceNumber.getAndIncrement());
        buffer.put(payload);
        return buffer.array();
    }

    /**
     * The codec is fixed to "hevc" here and in videoConfiguration; bitRate is sent under the key
     * averageBitRate.
     */
    static byte[] hello(
            String sourceId,
            String deviceName,
            String cameraName,
            int width,
            int height,
            int framesPerSecond,
            int bitRate
    ) throws JSONException {
        JSONObject object = new JSONObject()
                .put("sourceID", sourceId)
                .put("deviceName", deviceName)
                .put("cameraName", cameraName)
                .put("codec", "hevc")
                .put("width", width)
                .put("height", height)
                .put("framesPerSecond", framesPerSecond)
                .put("averageBitRate", bitRate);
        return json(object);
    }

    static byte[] videoConfiguration(int width, int height, List<byte[]> parameterSets)
            throws JSONException {
        JSONArray encodedSets = new JSONArray();
        // Each parameter set becomes one Base64 string without line breaks, in list order; an
        // empty list gives an empty array.
        for (byte[] parameterSet : parameterSets) {
            encodedSets.put(Base64.encodeToString(parameterSet, Base64.NO_WRAP));
        }
        JSONObject object = new JSONObject()
                .put("codec", "hevc")
                .put("width", width)
                .put("height", height)
                .put("nalUnitHeaderLength", 4)
                .put("parameterSets", encodedSets);
        return json(object);
    }

    static byte[] videoOrientation(int rotationDegrees) throws JSONException {
        // Maps any angle, negative included, into 0–359: -90 gives (-90 + 360) % 360 = 270, and
        // 450 gives (90 + 360) % 360 = 90.
        int normalized = ((rotationDegrees % 360) + 360) % 360;
        JSONObject object = new JSONObject().put("rotationAngleDegrees", normalized);
        return json(object);
    }

    static byte[] audioConfiguration(int sampleRate, int channelCount) throws JSONException {
        JSONObject object = new JSONObject()
                .put("codec", "linearPCM16LittleEndian")
                .put("sampleRate", sampleRate)
                .put("channelCount", channelCount);
        return json(object);
    }

    /**
     * The nullable arguments are stored as JSONObject.NULL, because put with a plain null removes
     * the key instead of sending null; batteryState and audioCaptureState are passed as-is, so a
     * null there leaves the key out.
     */
    static byte[] deviceStatus(
            Double batteryLevel,
            String batteryState,
            double[] attitude,
            String audioCaptureState,
            String microphoneInputName
    ) throws JSONException {
        JSONObject object = new JSONObject()
                .put("batteryLevel", batteryLevel == null ? JSONObject.NULL : batteryLevel)
                .put("batteryState", batteryState)
                .put("audioCaptureState", audioCaptureState)
                .put(
                        "audioInputName",
                        microphoneInputName == null ? JSONObject.NULL : microphoneInputName
                );
        if (attitude == null) {
            object.put("attitude", JSONObject.NULL);
        } else {
            // A non-null attitude must have at least four entries, read as x, y, z, w; a shorter
            // array throws ArrayIndexOutOfBoundsException.
            object.put(
                    "attitude",
                    new JSONObject()
                            .put("x", attitude[0])
                            .put("y", attitude[1])
                            .put("z", attitude[2])
                            .put("w", attitude[3])
            );
        }
        return json(object);
    }

    static byte[] cameraControlStatus(
            boolean exposureCompensationSupported,
            double minimumExposureCompensation,
            double maximumExposureCompensation,
            boolean exposureLockSupported,
            boolean manualExposureSupported,
            Double minimumIso,
            Double maximumIso,
            Double minimumExposureDurationSeconds,
            Double maximumExposureDurationSeconds,
            boolean autoFocusSupported,
            boolean focusLockSupported,
            boolean focusPointSupported,
            boolean manualFocusSupported,
            String exposureMode,
            double exposureCompensation,
            double isoValue,
            double exposureDurationSeconds,
            boolean isAdjustingExposure,
            String focusMode,
            double focusLensPosition,
            boolean isAdjustingFocus,
            boolean isManualFocusActive
    ) throws JSONException {
        // Capabilities describe the ranges and features the camera supports, while state below
        // holds current values. Unknown ISO or duration limits go out as JSON null via
        // nullableNumber. A NaN or infinite primitive double makes put throw JSONException.
        JSONObject capabilities = new JSONObject()
                .put("supportsExposureCompensation", exposureCompensationSupported)
                .put("minimumExposureBiasEV", minimumExposureCompensation)
                .put("maximumExposureBiasEV", maximumExposureCompensation)
                .put("supportsExposureLock", exposureLockSupported)
                .put("supportsManualExposure", manualExposureSupported)
                .put("minimumISO", nullableNumber(minimumIso))
                .put("maximumISO", nullableNumber(maximumIso))
                .put(
                        "minimumExposureDurationSeconds",
                        nullableNumber(minimumExposureDurationSeconds)
                )
                .put(
                        "maximumExposureDurationSeconds",
                        nullableNumber(maximumExposureDurationSeconds)
                )
                .put("supportsAutoFocus", autoFocusSupported)
                .put("supportsFocusLock", focusLockSupported)
                .put("supportsFocusPoint", focusPointSupported)
                .put("supportsManualFocus", manualFocusSupported);
        JSONObject state = new JSONObject()
                .put("exposureMode", exposureMode)
                .put("exposureBiasEV", exposureCompensation)
                .put("iso", isoValue)
                .put("exposureDurationSeconds", exposureDurationSeconds)
                .put("isAdjustingExposure", isAdjustingExposure)
                .put("focusMode", focusMode)
                .put("lensPosition", focusLensPosition)
                .put("isAdjustingFocus", isAdjustingFocus)
                .put("isManualFocus", isManualFocusActive);
        return json(new JSONObject()
                .put("capabilities", capabilities)
                .put("state", state));
    }

    /**
     * A payload that is not a JSON object throws JSONException. Absent or null keys become null
     * fields, requestStatus defaults to false, so a command with only {"requestStatus":true}
     * changes nothing and only asks for status.
     */
    static CameraControlCommand cameraControlCommand(byte[] payload) throws JSONException {
        JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        return new CameraControlCommand(
                object.optBoolean("requestStatus", false),
                nullableString(object, "exposureMode"),
                nullableDouble(object, "exposureBiasEV"),
                nullableDouble(object, "iso"),
                nullableDouble(object, "exposureDurationSeconds"),
                nullableString(object, "focusMode"),
                nullableDouble(object, "focusPointX"),
                nullableDouble(object, "focusPointY"),
                nullableDouble(object, "lensPosition")
        );
    }

    private static Object nullableNumber(Double value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String nullableString(JSONObject object, String name) {
        // isNull is true for both a missing key and an explicit JSON null; any other value is
        // returned as text.
        if (object.isNull(name)) {
            return null;
        }
        return object.optString(name, null);
    }

    private static Double nullableDouble(JSONObject object, String name) {
        if (object.isNull(name) || !object.has(name)) {
            return null;
        }
        // optDouble also accepts numeric strings; a value that cannot be read as a number comes
        // back as NaN rather than null.
        return object.optDouble(name);
    }

    private static byte[] json(JSONObject object) {
        // Compact JSON text encoded as UTF-8; this is the payload format every builder returns.
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decoded camera command: each null field means the sender did not set that control.
     */
    static final class CameraControlCommand {
        final boolean requestStatus;
        final String exposureMode;
        final Double exposureBiasEV;
        final Double iso;
        final Double exposureDurationSeconds;
        final String focusMode;
        final Double focusPointX;
        final Double focusPointY;
        final Double lensPosition;

        CameraControlCommand(
                boolean requestStatus,
                String exposureMode,
                Double exposureBiasEV,
                Double iso,
                Double exposureDurationSeconds,
                String focusMode,
                Double focusPointX,
                Double focusPointY,
                Double lensPosition
        ) {
            this.requestStatus = requestStatus;
            this.exposureMode = exposureMode;
            this.exposureBiasEV = exposureBiasEV;
            this.iso = iso;
            this.exposureDurationSeconds = exposureDurationSeconds;
            this.focusMode = focusMode;
            this.focusPointX = focusPointX;
            this.focusPointY = focusPointY;
            this.lensPosition = lensPosition;
        }
    }
}
