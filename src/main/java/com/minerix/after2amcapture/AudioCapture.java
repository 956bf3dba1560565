/*
 * Records 48 kHz 16-bit PCM from a microphone, preferring a USB input, and hands it to a Listener
 * in 20 ms chunks. start checks permission, picks a device and channel count, and tries up to
 * three configurations through openRecording before starting a capture thread; stop unwinds this.
 * The capture thread timestamps each chunk and asks a StereoChannelResolver whether a stereo input
 * really carries two channels. It downmixes with pcm16Payload when it does not, sending
 * onAudioReady again whenever the output channel count changes. A recording callback on the main
 * executor keeps the shared volatile deviceChannelCount current while the thread reads it.
 */
package com.minerix.after2amcapture;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

final class AudioCapture {
    /**
     * onAudioReady and onAudioFrame run on the capture thread; onAudioUnavailable runs either on
     * the thread that called start or on the capture thread.
     */
    interface Listener {
        void onAudioReady(int sampleRate, int channelCount, String inputName);

        /**
         * Interleaved 16-bit samples whose channel count matches the most recent onAudioReady.
         */
        void onAudioFrame(byte[] pcmLittleEndian, long timestampNanoseconds);

        void onAudioUnavailable(String reason);
    }

    private static final int SAMPLE_RATE = 48_000;
    private static final int MONO_CHANNEL_COUNT = 1;
    private static final int STEREO_CHANNEL_COUNT = 2;
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int TIMESTAMP_TIMEBASE = AudioTimestamp.TIMEBASE_MONOTONIC;

    private final Context context;
    private final Listener listener;

    private AudioRecord audioRecord;
    private Thread captureThread;
    private AudioManager.AudioRecordingCallback recordingCallback;
    /**
     * Written by start, stop and the capture thread and read in the capture loop, hence volatile.
     */
    private volatile boolean running;
    /**
     * Channel count the system reports for the active recording, 0 when unknown; written by start,
     * stop and the main-thread callback, read by the capture thread on each chunk.
     */
    private volatile int deviceChannelCount;

    AudioCapture(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A second call while recording does nothing.
     */
    void start() {
        if (running) {
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            listener.onAudioUnavailable("Microphone access is off");
            return;
        }

        // Devices that report no channel counts get an empty array, which requestedChannelCount
        // treats as worth trying in stereo.
        AudioDeviceInfo preferredDevice = preferredUsbInput();
        int[] preferredChannelCounts = preferredDevice == null ?
                new int[0] : preferredDevice.getChannelCounts();
        int requestedChannelCount = requestedChannelCount(
                preferredDevice != null,
                preferredChannelCounts
        );
        // Fallback chain, e.g. for a USB device: stereo on USB fails, then mono on USB, then mono
        // on the default input; without a USB device only the first mono attempt runs.
        RecordingSetup setup = openRecording(preferredDevice, requestedChannelCount);
        if (setup == null && requestedChannelCount != MONO_CHANNEL_COUNT) {
            setup = openRecording(preferredDevice, MONO_CHANNEL_COUNT);
        }
        if (setup == null && preferredDevice != null) {
            setup = openRecording(null, MONO_CHANNEL_COUNT);
        }
        if (setup == null) {
            listener.onAudioUnavailable("Microphone could not be initialized");
            return;
        }

        audioRecord = setup.record();
        deviceChannelCount = setup.deviceChannelCount();
        // Set before the thread starts so its loop condition is already true.
        running = true;
        // A local copy binds the thread and the callback to this record even after stop clears the
        // field.
        AudioRecord capturedRecord = audioRecord;
        registerRecordingCallback(capturedRecord);
        int bufferSize = setup.bufferSize();
        int channelCount = setup.inputChannelCount();
        boolean usbInput = setup.usbInput();
        captureThread = new Thread(
                () -> capture(capturedRecord, bufferSize, channelCount, usbInput),
                "After2AM audio"
        );
        captureThread.start();
    }

    void stop() {
        // Cleared first so the capture loop ends after its current read.
        running = false;
        AudioRecord record = audioRecord;
        AudioManager.AudioRecordingCallback callback = recordingCallback;
        recordingCallback = null;
        if (record != null && callback != null) {
            record.unregisterAudioRecordingCallback(callback);
        }
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
        }
        Thread thread = captureThread;
        // Skipped when stop is called from the capture thread itself, e.g. from a listener
        // callback, since joining itself would only stall for the full second.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1_000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        // Release comes after the join so that, in the normal case, the capture thread has
        // finished reading before the record is freed.
        if (record != null) {
            record.release();
        }
        audioRecord = null;
        deviceChannelCount = 0;
        captureThread = null;
    }

    /**
     * Returns a record that is already recording, or null after releasing whatever was created;
     * every failure path, thrown or checked, ends in release.
     */
    private RecordingSetup openRecording(AudioDeviceInfo preferredDevice, int channelCount) {
        int channelMask = channelCount == STEREO_CHANNEL_COUNT ?
                AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minimumBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if (minimumBufferSize <= 0) {
            return null;
        }

        // Twice the platform minimum, but at least 100 ms of audio: 2 × 20 × (48,000 / 200) × 2 =
        // 19,200 bytes for stereo, i.e. 4,800 frames of 4 bytes; mono gives 9,600.
        int bufferSize = Math.max(
                minimumBufferSize * 2,
                channelCount * 20 * (SAMPLE_RATE / 200) * BYTES_PER_SAMPLE
        );
        AudioRecord record = null;
        try {
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            // A device that cannot be bound counts as a failure, so start's next attempt can fall
            // back to mono or the default input.
            if (preferredDevice != null && !record.setPreferredDevice(preferredDevice)) {
                record.release();
                return null;
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                record.release();
                return null;
            }
            // Only 1 or 2 channels are accepted, because pcm16Payload and the resolver handle
            // nothing else.
            int activeChannelCount = record.getChannelCount();
            if (activeChannelCount != MONO_CHANNEL_COUNT &&
                    activeChannelCount != STEREO_CHANNEL_COUNT) {
                record.stop();
                record.release();
                return null;
            }
            int deviceChannelCount = deviceChannelCount(record);
            return new RecordingSetup(
                    record,
                    bufferSize,
                    activeChannelCount,
                    deviceChannelCount,
                    preferredDevice != null
            );
        } catch (IllegalArgumentException | UnsupportedOperationException |
                IllegalStateException | SecurityException ignored) {
            if (record != null) {
                record.release();
            }
            return null;
        }
    }

    private void capture(
            AudioRecord record,
            int bufferSize,
            int inputChannelCount,
            boolean usbInput
    ) {
        // Audio priority lowers the chance of the blocking reads falling behind.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        String inputName = inputName(record);
        // The starting output count comes from the reported device count; for USB with an unknown
        // count this starts at mono.
        StereoChannelResolver channelResolver = new StereoChannelResolver(
                effectiveChannelCount(inputChannelCount, deviceChannelCount, usbInput)
        );
        int outputChannelCount = channelResolver.channelCount();
        // Announced before the first frame so the listener knows the format of what follows.
        listener.onAudioReady(SAMPLE_RATE, outputChannelCount, inputName);
        int frameBytes = inputChannelCount * BYTES_PER_SAMPLE;
        // 20 ms of audio per read.
        int chunkBytes = SAMPLE_RATE * 20 / 1_000 * frameBytes;
        // Chunk for stereo: 960 frames × 4 bytes = 3,840 bytes. Since halfBufferBytes is never
        // above chunkBytes, the buffer length works out to chunkBytes.
        int halfBufferBytes = Math.min(bufferSize / 2, chunkBytes);
        byte[] buffer = new byte[Math.max(chunkBytes, halfBufferBytes - halfBufferBytes % frameBytes)];
        // Used when the hardware timestamp is unavailable: chunk time = start + frames so far ×
        // 1e9 / 48,000, so 960 frames add 20 ms.
        long fallbackStartNanoseconds = System.nanoTime();
        AudioTimestamp timestamp = new AudioTimestamp();
        long capturedFrameCount = 0L;

        while (running) {
            int bytesRead = record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
            if (bytesRead > 0) {
                long timestampNanoseconds = fallbackStartNanoseconds +
                        capturedFrameCount * 1_000_000_000L / SAMPLE_RATE;
                // Computed before this chunk's frames are counted, so it dates the chunk's first
                // frame. Example: 4,800 frames captured, timestamp at frame 4,320 → 480 frames
                // ahead → nanoTime + 10 ms.
                if (record.getTimestamp(timestamp, TIMESTAMP_TIMEBASE) == AudioRecord.SUCCESS) {
                    long framesAhead = capturedFrameCount - timestamp.framePosition;
                    timestampNanoseconds = timestamp.nanoTime +
                            framesAhead * 1_000_000_000L / SAMPLE_RATE;
                }
                // Any trailing partial frame is dropped so counts and payloads stay frame-aligned.
                int completeBytes = bytesRead - bytesRead % frameBytes;
                capturedFrameCount += frameCountForBytes(completeBytes, inputChannelCount);
                int resolvedChannelCount = channelResolver.resolve(
                        buffer,
                        completeBytes,
                        inputChannelCount,
                        deviceChannelCount,
                        usbInput
                );
                // A changed count is announced before the frame that uses it.
                if (resolvedChannelCount != outputChannelCount) {
                    outputChannelCount = resolvedChannelCount;
                    listener.onAudioReady(SAMPLE_RATE, outputChannelCount, inputName);
                }
                listener.onAudioFrame(
                        pcm16Payload(
                                buffer,
                                completeBytes,
                                inputChannelCount,
                                outputChannelCount
                        ),
                        Math.max(0L, timestampNanoseconds)
                );
            } else if (bytesRead == AudioRecord.ERROR_DEAD_OBJECT || !running) {
                break;
            }
        }

        // Still running means the loop ended on a dead object rather than a stop call, so the
        // listener is told.
        if (running) {
            running = false;
            listener.onAudioUnavailable("Microphone stream stopped unexpectedly");
        }
    }

    private void registerRecordingCallback(AudioRecord record) {
        recordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) {
                // Ignores callbacks for a record that has since been stopped or replaced.
                if (audioRecord != record) {
                    return;
                }
                deviceChannelCount = deviceChannelCount(record);
            }
        };
        record.registerAudioRecordingCallback(context.getMainExecutor(), recordingCallback);
    }

    /**
     * Returns the first USB input that can do stereo (or reports no channel counts), otherwise the
     * first USB input, otherwise null.
     */
    private AudioDeviceInfo preferredUsbInput() {
        AudioManager manager = context.getSystemService(AudioManager.class);
        if (manager == null) {
            return null;
        }
        AudioDeviceInfo firstUsb = null;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (!isUsbInput(device.getType())) {
                continue;
            }
            if (requestedChannelCount(true, device.getChannelCounts()) ==
                    STEREO_CHANNEL_COUNT) {
                return device;
            }
            if (firstUsb == null) {
                firstUsb = device;
            }
        }
        return firstUsb;
    }

    /**
     * No device means mono; an empty list is unknown, so stereo is tried and openRecording can
     * still fall back to mono.
     */
    static int requestedChannelCount(boolean hasPreferredDevice, int[] channelCounts) {
        if (!hasPreferredDevice) {
            return MONO_CHANNEL_COUNT;
        }
        if (channelCounts.length == 0) {
            return STEREO_CHANNEL_COUNT;
        }
        for (int channelCount : channelCounts) {
            if (channelCount == STEREO_CHANNEL_COUNT) {
                return STEREO_CHANNEL_COUNT;
            }
        }
        return MONO_CHANNEL_COUNT;
    }

    /**
     * Equal counts copy the whole frames only; stereo to mono is the one conversion supported, and
     * any other pair throws.
     */
    static byte[] pcm16Payload(
            byte[] bytes,
            int byteCount,
            int inputChannelCount,
            int outputChannelCount
    ) {
        int completeByteCount = byteCount - byteCount % (inputChannelCount * BYTES_PER_SAMPLE);
        if (inputChannelCount == outputChannelCount) {
            return Arrays.copyOf(bytes, completeByteCount);
        }

        if (inputChannelCount != STEREO_CHANNEL_COUNT ||
                outputChannelCount != MONO_CHANNEL_COUNT) {
            throw new IllegalArgumentException("Unsupported PCM channel conversion");
        }
        int frameCount = completeByteCount / (STEREO_CHANNEL_COUNT * BYTES_PER_SAMPLE);
        long leftEnergy = 0;
        long rightEnergy = 0;
        for (int frame = 0; frame < frameCount; frame++) {
            int offset = frame * STEREO_CHANNEL_COUNT * BYTES_PER_SAMPLE;
            int left = pcm16Sample(bytes, offset);
            int right = pcm16Sample(bytes, offset + BYTES_PER_SAMPLE);
            leftEnergy += (long) left * left;
            rightEnergy += (long) right * right;
        }
        // If one channel has over 16 times the other's energy, that channel is used alone, so a
        // one-sided input is not halved in level. Example: left samples of 1,000 and right 0 → 0 ×
        // 16 < left energy → left only.
        boolean useLeftChannel = rightEnergy * 16L < leftEnergy;
        boolean useRightChannel = leftEnergy * 16L < rightEnergy;
        byte[] output = new byte[frameCount * MONO_CHANNEL_COUNT * BYTES_PER_SAMPLE];
        for (int frame = 0; frame < frameCount; frame++) {
            int outputOffset = frame * BYTES_PER_SAMPLE;
            int inputOffset = frame * STEREO_CHANNEL_COUNT * BYTES_PER_SAMPLE;
            int left = pcm16Sample(bytes, inputOffset);
            int right = pcm16Sample(bytes, inputOffset + BYTES_PER_SAMPLE);
            int mono;
            if (useLeftChannel || useRightChannel) {
                mono = useLeftChannel ? left : right;
            } else {
                // The sum of two 16-bit samples fits an int, so the average stays within 16-bit
                // range.
                mono = (left + right) / 2;
            }
            // Written back little-endian, low byte first, matching the input.
            output[outputOffset] = (byte) mono;
            output[outputOffset + 1] = (byte) (mono >> 8);
        }
        return output;
    }

    static long frameCountForBytes(int byteCount, int channelCount) {
        return byteCount / (channelCount * BYTES_PER_SAMPLE);
    }

    /**
     * 0 when the system reports no active configuration; effectiveChannelCount treats 0 as
     * unknown.
     */
    private static int deviceChannelCount(AudioRecord record) {
        AudioRecordingConfiguration configuration =
                record.getActiveRecordingConfiguration();
        return configuration == null ?
                0 : configuration.getFormat().getChannelCount();
    }

    private static int pcm16Sample(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8));
    }

    /**
     * Uses the routed device's trimmed product name, or "Android microphone" when there is none or
     * it is blank.
     */
    private static String inputName(AudioRecord record) {
        AudioDeviceInfo device = record.getRoutedDevice();
        String name = device == null || device.getProductName() == null ?
                "" : device.getProductName().toString().trim();
        return name.isEmpty() ? "Android microphone" : name;
    }

    /**
     * Mono input, or a device reported as mono, always yields mono; a reported count of 2 or more
     * yields stereo.
     */
    static int effectiveChannelCount(
            int inputChannelCount,
            int deviceChannelCount,
            boolean preferredUsbInput
    ) {
        if (inputChannelCount <= MONO_CHANNEL_COUNT) {
            return MONO_CHANNEL_COUNT;
        }
        if (deviceChannelCount == MONO_CHANNEL_COUNT) {
            return MONO_CHANNEL_COUNT;
        }
        if (deviceChannelCount >= STEREO_CHANNEL_COUNT) {
            return STEREO_CHANNEL_COUNT;
        }
        // Unknown device channel count: USB inputs are treated as mono, others as stereo.
        return preferredUsbInput ? MONO_CHANNEL_COUNT : STEREO_CHANNEL_COUNT;
    }

    private static boolean isUsbInput(int deviceType) {
        return deviceType == AudioDeviceInfo.TYPE_USB_DEVICE ||
                deviceType == AudioDeviceInfo.TYPE_USB_HEADSET ||
                deviceType == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    /**
     * The monotonic timebase used with getTimestamp, the same clock System.nanoTime reads, so
     * hardware and fallback timestamps line up.
     */
    static int timestampTimebase() {
        return TIMESTAMP_TIMEBASE;
    }

    /**
     * Decides, chunk by chunk, whether a stereo USB stream carries two distinct channels.
     * Hysteresis applies, with consecutive chunks needed before a switch.
     */
    static final class StereoChannelResolver {
        /**
         * 256² is a mean squared deviation of 65,536, i.e. an RMS of 256 in 16-bit units; quieter
         * chunks are inconclusive.
         */
        private static final double MINIMUM_SIGNAL_MEAN_SQUARE = 256.0 * 256.0;
        private static final double MINIMUM_BALANCED_POWER_RATIO = 0.5;
        private static final double MINIMUM_MONO_CORRELATION = 0.98;
        /**
         * With 20 ms chunks, switching to mono needs 8 × 20 = 160 ms of consecutive mono-like
         * audio and switching to stereo 4 × 20 = 80 ms.
         */
        private static final int MONO_CONFIRMATION_CHUNKS = 8;
        private static final int STEREO_CONFIRMATION_CHUNKS = 4;

        private int channelCount;
        private int monoEvidenceChunks;
        private int stereoEvidenceChunks;

        StereoChannelResolver(int initialChannelCount) {
            channelCount = initialChannelCount;
        }

        int channelCount() {
            return channelCount;
        }

        int resolve(
                byte[] pcmLittleEndian,
                int byteCount,
                int inputChannelCount,
                int deviceChannelCount,
                boolean preferredUsbInput
        ) {
            // An unknown USB count starts as mono, but is not fixed: the content decides below.
            int fixedChannelCount = effectiveChannelCount(
                    inputChannelCount,
                    deviceChannelCount,
                    false
            );
            if (fixedChannelCount == MONO_CHANNEL_COUNT) {
                channelCount = MONO_CHANNEL_COUNT;
                resetEvidence();
                return channelCount;
            }
            // Non-USB or mono input takes the reported count directly; only a stereo USB input
            // goes on to the content test, even when the device reports two channels.
            if (!preferredUsbInput || inputChannelCount != STEREO_CHANNEL_COUNT) {
                channelCount = fixedChannelCount;
                resetEvidence();
                return channelCount;
            }

            int evidence = stereoEvidence(pcmLittleEndian, byteCount);
            // 0 is inconclusive and clears both counters, so silence breaks any run of evidence.
            if (evidence == 0) {
                monoEvidenceChunks = 0;
                stereoEvidenceChunks = 0;
            } else if (evidence == 1) {
                monoEvidenceChunks++;
                stereoEvidenceChunks = 0;
                if (monoEvidenceChunks >= MONO_CONFIRMATION_CHUNKS) {
                    channelCount = MONO_CHANNEL_COUNT;
                    monoEvidenceChunks = 0;
                }
            } else {
                stereoEvidenceChunks++;
                monoEvidenceChunks = 0;
                if (stereoEvidenceChunks >= STEREO_CONFIRMATION_CHUNKS) {
                    channelCount = STEREO_CHANNEL_COUNT;
                    stereoEvidenceChunks = 0;
                }
            }
            return channelCount;
        }

        private void resetEvidence() {
            monoEvidenceChunks = 0;
            stereoEvidenceChunks = 0;
        }

        /**
         * Returns 0 for too little or too quiet signal, 2 for distinct channels, 1 for
         * near-identical ones.
         */
        private static int stereoEvidence(byte[] bytes, int byteCount) {
            int frameCount = byteCount / (STEREO_CHANNEL_COUNT * BYTES_PER_SAMPLE);
            if (frameCount < 2) {
                return 0;
            }

            long leftSum = 0;
            long rightSum = 0;
            long leftSquares = 0;
            long rightSquares = 0;
            long crossProduct = 0;
            for (int frame = 0; frame < frameCount; frame++) {
                int offset = frame * STEREO_CHANNEL_COUNT * BYTES_PER_SAMPLE;
                int left = pcm16Sample(bytes, offset);
                int right = pcm16Sample(bytes, offset + BYTES_PER_SAMPLE);
                leftSum += left;
                rightSum += right;
                leftSquares += (long) left * left;
                rightSquares += (long) right * right;
                crossProduct += (long) left * right;
            }
            // Sum of squared deviations from the mean, not yet divided by the frame count;
            // removing the mean keeps a DC offset from counting as signal.
            double leftVariance = leftSquares - (double) leftSum * leftSum / frameCount;
            double rightVariance = rightSquares - (double) rightSum * rightSum / frameCount;
            double maximumChannelVariance = Math.max(leftVariance, rightVariance);
            // Also catches both variances being 0, which prevents the divisions below from
            // dividing by zero.
            if (maximumChannelVariance / frameCount < MINIMUM_SIGNAL_MEAN_SQUARE) {
                return 0;
            }
            // One channel with less than half the other's power counts as stereo, e.g. a single
            // connected side.
            if (Math.min(leftVariance, rightVariance) / maximumChannelVariance <
                    MINIMUM_BALANCED_POWER_RATIO) {
                return 2;
            }

            double covariance = crossProduct - (double) leftSum * rightSum / frameCount;
            // Reaching here means both variances are positive, so the root is non-zero; a
            // correlation of at least 0.98 means the two channels are nearly identical.
            double correlation = covariance / Math.sqrt(leftVariance * rightVariance);
            return correlation >= MINIMUM_MONO_CORRELATION ? 1 : 2;
        }
    }

    /**
     * inputChannelCount is what the record delivers; deviceChannelCount is the system-reported
     * count, 0 when unknown.
     */
    private record RecordingSetup(
            AudioRecord record,
            int bufferSize,
            int inputChannelCount,
            int deviceChannelCount,
            boolean usbInput
    ) {
    }
}
