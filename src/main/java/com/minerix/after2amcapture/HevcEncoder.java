/*
 * Wraps a MediaCodec HEVC encoder fed through an input Surface. The constructor configures the
 * encoder for one key frame per second at realtime priority, starts it, and starts a drain thread.
 * The drain thread turns codec-config buffers and output format changes into a VPS, SPS, PPS list,
 * and turns the other buffers into length-prefixed frames through HevcNalUnits. Both kinds of
 * output reach the Listener on the drain thread. stop ends the stream, waits briefly for the drain
 * thread, then stops and releases the codec, so an instance cannot be restarted.
 */
package com.minerix.after2amcapture;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HevcEncoder {
    interface Listener {
        void onVideoConfiguration(List<byte[]> parameterSets);

        void onEncodedFrame(byte[] hvccPayload, long presentationTimeNs, boolean keyFrame);

        void onEncoderError(String message);
    }

    private final Listener listener;
    private final MediaCodec codec;
    private final Surface inputSurface;
    private final Thread drainThread;
    /**
     * volatile because stop writes it on the caller's thread while the drain loop reads it.
     */
    private volatile boolean running = true;

    HevcEncoder(
            String codecName,
            int width,
            int height,
            int framesPerSecond,
            int bitsPerSecond,
            Listener listener
    ) throws IOException {
        this.listener = listener;
        codec = MediaCodec.createByCodecName(codecName);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitsPerSecond);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            codec.start();
        } catch (RuntimeException error) {
            // No encoder is returned to stop, so the codec is released here.
            codec.release();
            throw error;
        }
        drainThread = new Thread(this::drain, "After2AM HEVC drain");
        drainThread.start();
    }

    Surface inputSurface() {
        return inputSurface;
    }

    /**
     * Asks for a sync frame as soon as possible. Once the codec has stopped, setParameters throws
     * IllegalStateException, which is ignored.
     */
    void requestKeyFrame() {
        Bundle parameters = new Bundle();
        parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        try {
            codec.setParameters(parameters);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * running is cleared first so errors caused by the shutdown are not reported. Signalling end
     * of input lets the drain thread exit when it sees the end-of-stream flag. The join is skipped
     * when stop runs on the drain thread itself, for example from a listener callback, and it
     * waits at most 1.5 s before stopping the codec anyway.
     */
    void stop() {
        running = false;
        try {
            codec.signalEndOfInputStream();
        } catch (IllegalStateException ignored) {
        }
        if (Thread.currentThread() != drainThread) {
            try {
                drainThread.join(1_500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            codec.stop();
        } catch (IllegalStateException ignored) {
        }
        inputSurface.release();
        codec.release();
    }

    private void drain() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (running) {
            try {
                // The 20 ms timeout lets the loop recheck running when no output arrives. Negative
                // indexes other than the two handled here are skipped.
                int index = codec.dequeueOutputBuffer(bufferInfo, 20_000);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    publishConfiguration(codec.getOutputFormat());
                    continue;
                }
                if (index < 0) {
                    continue;
                }

                ByteBuffer output = codec.getOutputBuffer(index);
                if (output != null && bufferInfo.size > 0) {
                    // Only the bytes between offset and offset + size are valid in the output
                    // buffer.
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] encoded = new byte[bufferInfo.size];
                    output.get(encoded);
                    // Codec-config buffers hold parameter sets, not picture data, so they go to
                    // the configuration path instead of being sent as frames.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        publishConfiguration(encoded);
                    } else {
                        byte[] payload = HevcNalUnits.frameToLengthPrefixed(encoded);
                        if (payload.length > 0) {
                            listener.onEncodedFrame(
                                    payload,
                                    Math.max(0L, bufferInfo.presentationTimeUs) * 1_000L,
                                    (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            );
                        }
                    }
                }
                // The end-of-stream flag is read before the buffer is released, and every dequeued
                // buffer is released, including empty ones.
                boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                codec.releaseOutputBuffer(index, false);
                if (endOfStream) {
                    return;
                }
            } catch (IllegalStateException | IllegalArgumentException error) {
                if (running) {
                    listener.onEncoderError("HEVC encoder failed: " + error.getLocalizedMessage());
                }
                return;
            }
        }
    }

    private void publishConfiguration(MediaFormat format) {
        List<byte[]> parameterBuffers = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            // Reads csd-0 to csd-2 when present. Each is read from a duplicate, so the format's
            // own buffer position is left unchanged.
            ByteBuffer buffer = format.getByteBuffer("csd-" + index);
            if (buffer == null) {
                continue;
            }
            ByteBuffer duplicate = buffer.duplicate();
            byte[] bytes = new byte[duplicate.remaining()];
            duplicate.get(bytes);
            parameterBuffers.add(bytes);
        }
        publishConfiguration(parameterBuffers);
    }

    private void publishConfiguration(byte[] codecSpecificData) {
        publishConfiguration(List.of(codecSpecificData));
    }

    private void publishConfiguration(List<byte[]> parameterBuffers) {
        // Keyed by HEVC NAL unit type: 32 VPS, 33 SPS, 34 PPS.
        Map<Integer, byte[]> byType = new LinkedHashMap<>();
        for (byte[] buffer : parameterBuffers) {
            for (byte[] unit : HevcNalUnits.parameterSets(buffer)) {
                // The NAL unit type is bits 1 to 6 of the first header byte. For example, 0x40 >>>
                // 1 = 32 (VPS), 0x42 gives 33 (SPS) and 0x44 gives 34 (PPS). A later unit of the
                // same type replaces an earlier one.
                byType.put((unit[0] >>> 1) & 0x3f, unit);
            }
        }
        // Nothing is published until all three parameter sets are present, and they are always
        // delivered in VPS, SPS, PPS order.
        if (!byType.containsKey(32) || !byType.containsKey(33) || !byType.containsKey(34)) {
            return;
        }
        listener.onVideoConfiguration(List.of(byType.get(32), byType.get(33), byType.get(34)));
    }
}
