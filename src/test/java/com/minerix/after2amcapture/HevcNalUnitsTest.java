/*
 * Checks that HevcNalUnits turns Annex B start-code framing into 4-byte length prefixes and picks
 * VPS, SPS and PPS out of a stream. It also runs one frame through an HevcEncoder to see which
 * parameter sets the encoder publishes. That encoder sits on a Robolectric MediaCodec whose
 * configuration reports csd-0 bytes the test chooses. Inputs come from annexB, which joins short
 * three-byte units, each behind a 4-byte start code. Those units cover the three parameter set
 * types plus an SEI, which is expected to be dropped. The encoder test waits on a latch for the
 * first encoded frame, then reads whatever the listener stored by that point.
 */
package com.minerix.after2amcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import com.minerix.after2amcapture.stubs.EncoderStandIn;
import com.minerix.after2amcapture.stubs.Phone;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class HevcNalUnitsTest {
    /**
     * In HEVC, a unit's first byte holds its NAL type shifted left by one. So 0x40 is type 32
     * (VPS), 0x42 is 33 (SPS), 0x44 is 34 (PPS) and 0x4e is 39 (prefix SEI).
     */
    static final byte[] VPS = {0x40, 0x01, 0x0c};
    static final byte[] SPS = {0x42, 0x01, 0x01};
    static final byte[] PPS = {0x44, 0x01, (byte) 0xc1};
    static final byte[] SEI = {0x4e, 0x01, 0x05};

    @Test
    public void annexBUnitsBecomeFourByteLengthPrefixedUnits() {
        // The input holds three units: 26 01 7f after a 4-byte start code, 02 01 after a 3-byte
        // code, and 44 01 c1 72 after a 4-byte code. Both start-code lengths are recognised, and
        // each unit gets a big-endian 4-byte length of 3, 2 and 4.
        byte[] annexB = {0, 0, 0, 1, 0x26, 0x01, 0x7f, 0, 0, 1, 0x02, 0x01, 0, 0, 0, 1, 0x44, 0x01, (byte) 0xc1, 0x72};
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0x26, 0x01, 0x7f, 0, 0, 0, 2, 0x02, 0x01, 0, 0, 0, 4, 0x44, 0x01, (byte) 0xc1, 0x72},
                HevcNalUnits.frameToLengthPrefixed(annexB));
        // A start code with nothing after it yields no unit, and bytes with no start code at all
        // also yield an empty result.
        assertEquals(0, HevcNalUnits.frameToLengthPrefixed(new byte[]{0, 0, 0, 1}).length);
        assertEquals(0, HevcNalUnits.frameToLengthPrefixed(new byte[]{0x26, 0x01}).length);
    }

    @Test
    public void parameterSetsKeepVpsSpsAndPpsWithoutStartCodes() {
        // The SEI between VPS and SPS is dropped, and the three remaining sets come back in stream
        // order with their start codes stripped.
        List<byte[]> sets = HevcNalUnits.parameterSets(annexB(VPS, SEI, SPS, PPS));
        assertEquals(3, sets.size());
        assertArrayEquals(VPS, sets.get(0));
        assertArrayEquals(SPS, sets.get(1));
        assertArrayEquals(PPS, sets.get(2));
    }

    @Test
    public void theEncoderPublishesAConfigurationOnlyWithVpsSpsAndPps() throws Exception {
        // SPS and VPS without a PPS must not publish a configuration, so the listener is never
        // called and the reference stays null.
        assertNull(configurationFrom(annexB(VPS, SPS, SEI)));
        // The sets arrive PPS first and VPS last, yet the expected order is VPS, SPS, PPS. So the
        // encoder has to order them by type, not by position in csd-0.
        List<byte[]> sets = configurationFrom(annexB(PPS, SEI, SPS, VPS));
        assertArrayEquals(VPS, sets.get(0));
        assertArrayEquals(SPS, sets.get(1));
        assertArrayEquals(PPS, sets.get(2));
    }

    /**
     * Each unit is put behind a 4-byte start code. Four 3-byte units take 28 of the 64 bytes;
     * input longer than 64 bytes overflows the buffer.
     */
    static byte[] annexB(byte[]... units) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        for (byte[] unit : units) {
            buffer.put(new byte[]{0, 0, 0, 1}).put(unit);
        }
        // After the puts, position equals the number of bytes written; flip then lets get copy
        // exactly those bytes.
        byte[] bytes = new byte[buffer.position()];
        buffer.flip();
        buffer.get(bytes);
        return bytes;
    }

    /** Runs one frame through an HevcEncoder whose codec reports csd as csd-0. */
    static List<byte[]> configurationFrom(byte[] csd) throws Exception {
        String name = "c2.test.hevc";
        // The codec info and the shadow encoder are registered under one name, so HevcEncoder can
        // select the codec by that name.
        ShadowMediaCodecList.addCodec(Phone.hevcEncoder(name));
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Output is the input copied unchanged, so each queued frame comes out and reaches
                // onEncodedFrame.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // csd-0 is placed in the configured format, which is where the encoder under test
                // is expected to find its parameter sets.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
            }
        }));
        AtomicReference<List<byte[]>> configuration = new AtomicReference<>();
        CountDownLatch framed = new CountDownLatch(1);
        HevcEncoder encoder = new HevcEncoder(name, 3840, 2160, 30, 35_000_000, new HevcEncoder.Listener() {
            @Override
            public void onVideoConfiguration(List<byte[]> parameterSets) {
                configuration.set(parameterSets);
            }

            @Override
            public void onEncodedFrame(byte[] payload, long presentationTimeNs, boolean keyFrame) {
                framed.countDown();
            }

            @Override
            public void onEncoderError(String message) {
            }
        });
        // Hands one frame, with timestamp 0, to the encoder bound to this input surface. Nothing
        // comes out until a frame has gone in.
        EncoderStandIn.frame(encoder.inputSurface(), 0);
        // If no frame is encoded within 5 seconds, the test fails here rather than reading an
        // empty configuration.
        assertTrue(framed.await(5, TimeUnit.SECONDS));
        // The encoder is stopped before returning so its work ends before the next test registers
        // another codec.
        encoder.stop();
        return configuration.get();
    }
}
