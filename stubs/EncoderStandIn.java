/*
 * Stand-in for the phone's hardware HEVC encoder (Robolectric shadow of MediaCodec): no video is
 * really encoded. It gives a real input Surface, reports VPS/SPS/PPS as csd-0 in Annex B once the
 * first frame is in, as a hardware encoder does, and turns each frame the camera stand-in hands it
 * into an Annex B access unit: a key frame first, then once a second and whenever a sync frame is
 * requested.
 */
package com.minerix.after2amcapture.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class EncoderStandIn extends ShadowMediaCodec {
    public static final String NAME = "c2.standin.hevc.encoder";
    /** VPS (type 32), SPS (33) and PPS (34), each behind a 4-byte start code. */
    static final byte[] PARAMETER_SETS = {
            0, 0, 0, 1, 0x40, 0x01, 0x0c, 0x01,
            0, 0, 0, 1, 0x42, 0x01, 0x01, 0x01,
            0, 0, 0, 1, 0x44, 0x01, (byte) 0xc1, 0x72
    };
    /** The codec bound to NAME: output is the queued input, and configuring sets csd-0. */
    public static final CodecConfig CODEC = new CodecConfig(4096, 4096, new CodecConfig.Codec() {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            configured = format;
            format.setByteBuffer("csd-0", ByteBuffer.wrap(PARAMETER_SETS));
        }
    });

    /** The format the app configured last, bit rate included; tests read it. */
    public static volatile MediaFormat configured;

    private static final Map<Surface, EncoderStandIn> BY_SURFACE = new ConcurrentHashMap<>();

    private volatile boolean framesArrived;
    private volatile boolean syncFrameRequested = true;
    private long frameCount;

    /** Hands one camera frame to the encoder whose input surface is target, if any. */
    public static void frame(Surface target, long timestampUs) {
        EncoderStandIn encoder = BY_SURFACE.get(target);
        if (encoder != null) {
            encoder.encode(timestampUs);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        BY_SURFACE.put(surface, this);
        return surface;
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            syncFrameRequested = true;
        }
    }

    @Implementation
    protected void native_stop() {
        BY_SURFACE.values().remove(this);
    }

    /** Nothing comes out, not even the output format, before the first frame goes in. */
    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!framesArrived) {
            try {
                Thread.sleep(timeoutUs / 1_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        return super.native_dequeueOutputBuffer(info, timeoutUs);
    }

    private synchronized void encode(long timestampUs) {
        int index = native_dequeueInputBuffer(0);
        if (index < 0) {
            return;
        }
        boolean keyFrame = syncFrameRequested || frameCount % 30 == 0;
        syncFrameRequested = false;
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        // One NAL unit: IDR_W_RADL (type 19) for a key frame, TRAIL_R (type 1) otherwise.
        input.put(new byte[]{0, 0, 0, 1, (byte) (keyFrame ? 19 << 1 : 1 << 1), 0x01});
        input.putLong(frameCount++);
        input.put(new byte[200]);
        native_queueInputBuffer(index, 0, input.position(), timestampUs,
                keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        framesArrived = true;
    }
}
