/*
 * Unit tests for AudioCapture's pure helpers. They cover cutting PCM to whole frames and mixing
 * stereo down to mono, choosing how many channels to request and to use, and the resolver that
 * decides, chunk by chunk, whether a stereo USB input really carries two channels. The chunk and
 * pcm helpers build interleaved 16-bit little-endian input.
 */
package com.minerix.after2amcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AudioCaptureTest {
    /** 960 stereo frames (20 ms): a tone on the left, and on the right the same, another or none. */
    static byte[] chunk(double leftHertz, double rightHertz, int amplitude) {
        // Interleaved: even indexes hold left samples and odd indexes right ones; 960 frames at 48
        // kHz span 20 ms.
        short[] samples = new short[960 * 2];
        for (int frame = 0; frame < 960; frame++) {
            samples[frame * 2] = (short) (amplitude * Math.sin(2 * Math.PI * leftHertz * frame / 48_000));
            samples[frame * 2 + 1] = (short) (amplitude * Math.sin(2 * Math.PI * rightHertz * frame / 48_000));
        }
        return pcm(samples);
    }

    static byte[] pcm(short... samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int index = 0; index < samples.length; index++) {
            // Low byte first, then the high byte, giving 16-bit little-endian samples.
            bytes[index * 2] = (byte) samples[index];
            bytes[index * 2 + 1] = (byte) (samples[index] >> 8);
        }
        return bytes;
    }

    @Test
    public void pcmIsCutToWholeFramesAndStereoBecomesMonoByAverageOrTheDominantChannel() {
        byte[] mono = pcm((short) 1, (short) -2);
        // The 4-byte buffer is read with a count of 3, so only the one whole 2-byte frame
        // survives.
        assertArrayEquals(pcm((short) 1), AudioCapture.pcm16Payload(mono, 3, 1, 1));
        // Frames (100, 300) and (−1, −1) average to 200 and −1, since neither channel dominates.
        assertArrayEquals(pcm((short) 200, (short) -1), AudioCapture.pcm16Payload(pcm((short) 100, (short) 300, (short) -1, (short) -1), 8, 2, 1));
        // Left energy 1700² is over 16 times right's 100², so left alone.
        assertArrayEquals(pcm((short) 1700), AudioCapture.pcm16Payload(pcm((short) 1700, (short) 100), 4, 2, 1));
        // Asking for two output channels from one input channel throws.
        assertThrows(IllegalArgumentException.class, () -> AudioCapture.pcm16Payload(mono, 4, 1, 2));
    }

    @Test
    public void stereoIsRequestedOnlyFromADeviceThatListsItOrListsNothing() {
        // Without the stereo wish the answer is 1 whatever the device lists; with it, an empty
        // list allows 2, otherwise 2 only if listed.
        assertEquals(1, AudioCapture.requestedChannelCount(false, new int[]{2}));
        assertEquals(2, AudioCapture.requestedChannelCount(true, new int[0]));
        assertEquals(1, AudioCapture.requestedChannelCount(true, new int[]{1}));
        assertEquals(2, AudioCapture.requestedChannelCount(true, new int[]{1, 2}));
    }

    @Test
    public void theEffectiveLayoutFollowsTheInputAndDevice() {
        // In these cases the result never exceeds either of the first two counts; with 0 as the
        // second count, the flag decides between 1 (true) and 2 (false).
        assertEquals(1, AudioCapture.effectiveChannelCount(1, 2, false));
        assertEquals(1, AudioCapture.effectiveChannelCount(2, 1, false));
        assertEquals(2, AudioCapture.effectiveChannelCount(2, 2, true));
        assertEquals(1, AudioCapture.effectiveChannelCount(2, 0, true));
        assertEquals(2, AudioCapture.effectiveChannelCount(2, 0, false));
    }

    @Test
    public void aStereoUsbInputSwitchesToMonoAfter8AlikeChunksAndBackAfter4DifferentOnes() {
        AudioCapture.StereoChannelResolver resolver = new AudioCapture.StereoChannelResolver(2);
        byte[] alike = chunk(440, 440, 8000);
        byte[] different = chunk(440, 660, 8000);
        byte[] quiet = chunk(440, 440, 100);
        for (int index = 0; index < 7; index++) {
            assertEquals(2, resolver.resolve(alike, alike.length, 2, 2, true));
        }
        // A quiet chunk restarts the alike run: seven more alike chunks still give 2, and only the
        // eighth after it switches.
        assertEquals(2, resolver.resolve(quiet, quiet.length, 2, 2, true));
        for (int index = 0; index < 7; index++) {
            assertEquals(2, resolver.resolve(alike, alike.length, 2, 2, true));
        }
        // The eighth consecutive loud alike chunk switches the layout to mono.
        assertEquals(1, resolver.resolve(alike, alike.length, 2, 2, true));
        for (int index = 0; index < 3; index++) {
            assertEquals(1, resolver.resolve(different, different.length, 2, 2, true));
        }
        // The fourth different chunk in a row brings stereo back.
        assertEquals(2, resolver.resolve(different, different.length, 2, 2, true));
        // Not a USB input: the layout is fixed at once.
        assertEquals(2, new AudioCapture.StereoChannelResolver(1).resolve(alike, alike.length, 2, 2, false));
    }
}
