package com.minerix.after2amcapture;

import android.view.Surface;

/**
 * Rotation arithmetic for the camera preview.
 */
final class PreviewOrientation {
    private PreviewOrientation() {}

    /**
     * Surface.ROTATION_0, _90, _180 and _270 in degrees.
     */
    static int displayRotationDegrees(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The rotation from the camera sensor to the display, in 0..359: sensor − display for a rear
     * camera, sensor + display for a front one.
     */
    static int relativeRotationDegrees(int sensorOrientation, int displayDegrees, boolean frontFacing) {
        int rotation = frontFacing
                ? sensorOrientation + displayDegrees
                : sensorOrientation - displayDegrees;
        return ((rotation % 360) + 360) % 360;
    }
}
