/*
 * Stand-in for the Android phone that hosts the app (Robolectric is the Android host; the camera,
 * encoder and microphone are the stand-ins beside this file). It sets up a 4K/30 rear camera, a
 * hardware HEVC encoder, a microphone, rotation vector and accelerometer sensors and a battery,
 * grants the permissions (-Dphone.microphone=off denies the microphone), launches the manifest's
 * launcher activity, gives the preview its surface and keeps the main looper going. Run as a
 * program it prints the screen whenever it changes and the advertised NSD service, and takes typed
 * taps: 20, 35, 50, broadcast, stop, rotate DEGREES, pause, resume, quit.
 */
package com.minerix.after2amcapture.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
    private static final String SERVICE_TYPE = "_after2am-camera._tcp.";

    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    private final Sensor accelerometer;
    private final Sensor rotationVector;
    private int degrees;
    private long lastSensorNanoseconds;

    private Phone(ActivityController<? extends Activity> controller, Sensor accelerometer, Sensor rotationVector) {
        this.controller = controller;
        this.activity = controller.get();
        this.accelerometer = accelerometer;
        this.rotationVector = rotationVector;
    }

    /**
     * Sets up the devices (those given as false are left out), grants the permissions and starts
     * the app's launcher activity with its preview surface available. Runs inside Robolectric.
     */
    @SuppressWarnings("unchecked")
    public static Phone start(boolean camera, boolean encoder, boolean microphone) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        if (camera) {
            shadowOf(application.getSystemService(CameraManager.class)).addCamera("0", rearCamera());
        }
        if (encoder) {
            ShadowMediaCodecList.addCodec(hevcEncoder(EncoderStandIn.NAME));
            ShadowMediaCodec.addEncoder(EncoderStandIn.NAME, EncoderStandIn.CODEC);
        }
        MicrophoneStandIn.install();
        SensorManager sensors = application.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(rotationVector);
        // The battery is fixed at 80 % and discharging. This sticky intent is never updated,
        // unlike on a real phone.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        if (microphone) {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Phone phone = new Phone(Robolectric.buildActivity(launcher, launch).setup(), accelerometer, rotationVector);
        TextureView preview = phone.find(TextureView.class).get(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // The listener is called by hand with a fixed 1920×1080 size. On a device, the TextureView
        // calls it itself once its surface exists.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        phone.rotate(0);
        return phone;
    }

    /** Keeps the main looper going until the condition holds; fails after ten seconds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out; the screen shows:\n" + screen());
            }
            Thread.sleep(10);
        }
    }

    /** Runs what the main looper has due, and streams the sensors every 100 ms as a phone does. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Sensor events are sent only from idle, at most once per 100 ms. Between calls to idle or
        // await nothing is delivered, whereas a real phone streams at the rate each listener
        // registered for.
        if (System.nanoTime() - lastSensorNanoseconds >= 100_000_000L) {
            rotate(degrees);
        }
    }

    /** Each text on screen, one a line; the broadcast button with "(disabled)" when it is. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        for (TextView view : find(TextView.class)) {
            if (view instanceof RadioButton && !((RadioButton) view).isChecked()) {
                continue;
            }
            text.append(view.getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        return text.toString();
    }

    /** Types a tap: 20, 35 or 50 (Mbit/s), broadcast, stop, rotate DEGREES, pause or resume. */
    public void tap(String command) {
        String[] words = command.trim().split("\\s+");
        switch (words[0]) {
            case "20":
            case "35":
            case "50":
                for (RadioButton button : find(RadioButton.class)) {
                    if (button.getText().toString().startsWith(words[0])) {
                        button.performClick();
                    }
                }
                break;
            case "broadcast":
            case "stop":
                Button button = find(Button.class).stream()
                        .filter(view -> view.getText().toString().startsWith(
                                words[0].equals("stop") ? "Stop" : "Start"))
                        .findFirst().orElse(null);
                if (button != null) {
                    button.performClick();
                }
                break;
            case "rotate":
                rotate(Integer.parseInt(words[1]));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            default:
                System.out.println("Taps: 20, 35, 50, broadcast, stop, rotate DEGREES, pause, resume, quit");
        }
    }

    /**
     * Turns the phone to the given orientation (0 upright, clockwise): gravity for the
     * orientation listener and an attitude turned about the screen's normal.
     */
    public void rotate(int degrees) {
        this.degrees = degrees;
        lastSensorNanoseconds = System.nanoTime();
        double radians = Math.toRadians(degrees);
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[]{(float) (-9.81 * Math.sin(radians)), (float) (9.81 * Math.cos(radians)), 0})
                .setTimestamp(System.nanoTime()).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationVector)
                .setValues(new float[]{0, 0, (float) Math.sin(-radians / 2), (float) Math.cos(-radians / 2)})
                .setTimestamp(System.nanoTime()).build(), rotationVector);
    }

    /** The NSD service the app advertises under the name on screen, or null. */
    public NsdServiceInfo advertisedService(String name) {
        return advertisedService(activity, name);
    }

    /** The NSD service registered through the context's NsdManager under the name, or null. */
    public static NsdServiceInfo advertisedService(Context context, String name) {
        NsdServiceInfo query = new NsdServiceInfo();
        query.setServiceName(name);
        query.setServiceType(SERVICE_TYPE);
        NsdManager nsd = context.getSystemService(NsdManager.class);
        NsdManager.RegistrationListener listener = shadowOf(nsd).getRegistrationListener(query);
        return listener == null ? null : shadowOf(nsd).getRegisteredServiceInfo(listener);
    }

    public <T extends View> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), type, found);
            }
        }
    }

    private static CameraCharacteristics rearCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics camera = shadowOf(characteristics);
        camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(3840, 2160))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .build());
        camera.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        // Only one camera, "0", exists: rear-facing with a fixed 90° sensor orientation, two
        // output sizes and a 4032×3024 active array. A test therefore never sees another layout.
        camera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        camera.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        camera.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 200_000_000L));
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        camera.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        camera.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        camera.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        camera.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        return characteristics;
    }

    /** A hardware HEVC encoder that takes Surface input at 3840×2160 and 30 fps. */
    public static MediaCodecInfo hevcEncoder(String name) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(true)
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    /** Starts the phone and reads typed taps until "quit" or the end of input. */
    public static void main(String[] arguments) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            LinkedBlockingQueue<String> taps = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line = input.readLine(); line != null; line = input.readLine()) {
                        taps.add(line);
                    }
                } catch (java.io.IOException ignored) {
                }
                taps.add("quit");
            }, "Phone taps");
            reader.setDaemon(true);
            reader.start();

            Phone phone = start(true, true, !"off".equals(System.getProperty("phone.microphone")));
            String shown = "";
            String advertised = "";
            while (true) {
                phone.idle();
                String screen = phone.screen();
                if (!screen.equals(shown)) {
                    shown = screen;
                    System.out.println("---- screen ----\n" + screen.trim());
                }
                // The service name is read from the first TextView on screen, so the lookup
                // depends on that view holding the name.
                NsdServiceInfo service = phone.advertisedService(phone.find(TextView.class).get(0).getText().toString());
                String line = service == null ? ""
                        : "Advertised: " + service.getServiceName() + " " + service.getServiceType() + " port " + service.getPort();
                if (!line.equals(advertised)) {
                    advertised = line;
                    System.out.println(line.isEmpty() ? "No service advertised." : line);
                }
                String tap = taps.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
                if ("quit".equals(tap)) {
                    // quit tears down the activity through the controller and drains the main
                    // looper once so its last work runs before the test ends.
                    phone.controller.pause().stop().destroy();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                } else if (tap != null && !tap.isBlank()) {
                    phone.tap(tap);
                }
            }
        }
    }
}
