package com.minerix.after2amcapture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits Annex B HEVC buffers (start codes 00 00 01 or 00 00 00 01) into NAL units.
 */
final class HevcNalUnits {
    private HevcNalUnits() {}

    /**
     * The same NAL units, each behind a 4-byte big-endian length, as the video configuration's
     * nalUnitHeaderLength says. A buffer with no NAL unit gives an empty array.
     */
    static byte[] frameToLengthPrefixed(byte[] annexB) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(annexB.length + 16);
        for (byte[] unit : nalUnits(annexB)) {
            output.writeBytes(ByteBuffer.allocate(4).putInt(unit.length).array());
            output.writeBytes(unit);
        }
        return output.toByteArray();
    }

    /**
     * The VPS (32), SPS (33) and PPS (34) NAL units of the buffer, without start codes.
     */
    static List<byte[]> parameterSets(byte[] annexB) {
        List<byte[]> sets = new ArrayList<>();
        for (byte[] unit : nalUnits(annexB)) {
            int type = (unit[0] >>> 1) & 0x3f;
            if (type >= 32 && type <= 34) {
                sets.add(unit);
            }
        }
        return sets;
    }

    private static List<byte[]> nalUnits(byte[] bytes) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        int index = 0;
        while (index + 2 < bytes.length) {
            if (bytes[index] == 0 && bytes[index + 1] == 0 && bytes[index + 2] == 1) {
                // A zero before the start code belongs to its 4-byte form, not to the unit.
                int end = index > 0 && bytes[index - 1] == 0 ? index - 1 : index;
                addUnit(units, bytes, start, end);
                index += 3;
                start = index;
            } else {
                index++;
            }
        }
        addUnit(units, bytes, start, bytes.length);
        return units;
    }

    private static void addUnit(List<byte[]> units, byte[] bytes, int start, int end) {
        if (start >= 0 && end > start) {
            units.add(Arrays.copyOfRange(bytes, start, end));
        }
    }
}
