/*
 * Produces orientation and status telemetry for the capture stream. An OrientationEventListener
 * snaps the device angle to quarter turns, adds the camera sensor orientation, and reports the
 * result only when it changes. The rotation vector sensor, delivered on the given handler every
 * 100 ms, keeps the latest attitude quaternion. Status reports combine the sticky battery intent
 * with that attitude, and are sent from start, from refreshStatus, and at most once per 100 ms of
 * sensor time. The running flag gates every callback between start and stop.
 */
package com.minerix.after2amcapture;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.OrientationEventListener;

final class DeviceTelemetry implements SensorEventListener {
    interface Listener {
        void onOrientationChanged(int rotationDegrees);

        void onStatusChanged(Double batteryLevel, String batteryState, double[] attitudeQuaternion);
    }

    private final Context context;
    private final Handler handler;
    private final Listener listener;
    /**
     * Degrees added to the snapped device angle, and the rotation reported when the device angle
     * cannot be detected.
     */
    private final int cameraSensorOrientation;
    private final SensorManager sensorManager;
    private final Sensor rotationVector;
    private final OrientationEventListener orientationListener;

    private boolean running;
    private int lastRotation = -1;
    private long lastStatusNanoseconds;
    private double[] latestAttitude;

    DeviceTelemetry(Context context, Handler handler, int cameraSensorOrientation, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.cameraSensorOrientation = cameraSensorOrientation;
        this.listener = listener;
        sensorManager = context.getSystemService(SensorManager.class);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Worked example with a sensor orientation of 90: an angle of 130 gives (175 / 90) × 90 =
        // 90 and then (90 + 90) % 360 = 180. An angle of 350 snaps to 360, which becomes 0 and
        // then 90.
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (!running || orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Snap to the nearest multiple of 90 degrees.
                int quantized = ((orientation + 45) / 90) * 90;
                int rotation = (quantized % 360 + cameraSensorOrientation) % 360;
                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    listener.onOrientationChanged(rotation);
                }
            }
        };
    }

    /**
     * lastRotation is reset to -1 so the first reading after a restart is always reported. 100_000
     * is the sensor sampling period in microseconds, that is 100 ms. Status is published once at
     * the end so the consumer gets battery data even before any sensor event arrives.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        lastRotation = -1;
        lastStatusNanoseconds = 0;
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            publishFallbackOrientation();
        }
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, 100_000, handler);
        }
        publishStatus();
    }

    /**
     * The attitude is cleared so a status published after a later start does not carry a stale
     * quaternion.
     */
    void stop() {
        running = false;
        orientationListener.disable();
        sensorManager.unregisterListener(this);
        latestAttitude = null;
    }

    /**
     * If no rotation is known yet, this publishes the fallback rotation to the listener as a side
     * effect before returning it.
     */
    int currentRotation() {
        if (lastRotation < 0) {
            publishFallbackOrientation();
        }
        return Math.max(0, lastRotation);
    }

    void refreshStatus() {
        if (running) {
            publishStatus();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The quaternion SensorManager returns is ordered w, x, y, z. The throttle compares event
        // timestamps in nanoseconds, and 100_000_000 ns is 100 ms; the first event after start
        // always publishes because lastStatusNanoseconds is 0.
        if (!running || event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        float[] quaternion = new float[4];
        SensorManager.getQuaternionFromVector(quaternion, event.values);
        // Reorder from (w, x, y, z) to (x, y, z, w).
        latestAttitude = new double[]{quaternion[1], quaternion[2], quaternion[3], quaternion[0]};
        if (event.timestamp - lastStatusNanoseconds >= 100_000_000) {
            lastStatusNanoseconds = event.timestamp;
            publishStatus();
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void publishFallbackOrientation() {
        lastRotation = cameraSensorOrientation % 360;
        listener.onOrientationChanged(lastRotation);
    }

    private void publishStatus() {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery intent
        // without keeping any registration.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Double level = null;
        String state = "unknown";
        if (battery != null) {
            int charge = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (charge >= 0 && scale > 0) {
                // For example, level 57 with scale 100 gives 0.57, clamped to the range 0..1. A
                // missing level or a scale of 0 or less leaves the level null.
                level = Math.min(1.0, Math.max(0.0, charge / (double) scale));
            }
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                state = "full";
            } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                state = "charging";
            } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                state = "unplugged";
            }
        }
        listener.onStatusChanged(
                level,
                state,
                latestAttitude == null ? null : latestAttitude.clone()
        );
    }
}
