/*
 * Stand-in for the phone's microphones (Robolectric shadow of AudioRecordingMonitorImpl, plus the
 * samples ShadowAudioRecord reads): the audio hardware is not rebuilt. Reads are paced at 48 kHz in
 * real time and carry a 440 Hz tone (660 Hz on a second channel); the active recording
 * configuration answers the format the record asked for.
 */
package com.minerix.after2amcapture.stubs;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
public class MicrophoneStandIn {
    private static final int SAMPLE_RATE = 48_000;

    @RealObject private Object monitor;

    /** Feeds every AudioRecord from here on with paced tone samples. */
    static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private final long startNanoseconds = System.nanoTime();
            private long frames;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int channels = record.getChannelCount();
                int count = size / (2 * channels);
                long due = startNanoseconds + (frames + count) * 1_000_000_000L / SAMPLE_RATE;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
                for (int frame = 0; frame < count; frame++, frames++) {
                    for (int channel = 0; channel < channels; channel++) {
                        double hertz = channel == 0 ? 440 : 660;
                        int sample = (int) (8000 * Math.sin(2 * Math.PI * hertz * frames / SAMPLE_RATE));
                        int at = offset + (frame * channels + channel) * 2;
                        data[at] = (byte) sample;
                        data[at + 1] = (byte) (sample >> 8);
                    }
                }
                return count * 2 * channels;
            }
        });
    }

    /** Plugs in a stereo USB microphone, which AudioCapture prefers to the built-in one. */
    public static void plugStereoUsbInput(Context context) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mChannelMasks", new int[]{AudioFormat.CHANNEL_IN_STEREO});
        ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
        ReflectionHelpers.setField(port, "mName", "USB stereo microphone");
        ReflectionHelpers.setField(port, "mRole", 1); // AudioPort.ROLE_SOURCE
        shadowOf(context.getSystemService(AudioManager.class)).addInputDevice(device, true);
    }

    @Implementation
    protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
        AudioRecord record = ReflectionHelpers.getField(monitor, "mClient");
        AudioFormat format = record.getFormat();
        // The source is fixed at CAMCORDER, and the device format is copied from the client
        // format, whatever the record was built with.
        return new AudioRecordingConfiguration(0, record.getAudioSessionId(),
                MediaRecorder.AudioSource.CAMCORDER, format, format, 0, "");
    }

    /**
     * Empty, so a registered AudioRecordingCallback is never called; the platform calls it when
     * recording configurations change.
     */
    @Implementation
    protected void registerAudioRecordingCallback(
            Executor executor, AudioManager.AudioRecordingCallback callback) {
    }

    @Implementation
    protected void unregisterAudioRecordingCallback(AudioManager.AudioRecordingCallback callback) {
    }
}
