/*
 * Checks that PreviewOrientation maps Surface rotation constants to degrees, and that with the
 * flag false and a 90° sensor the preview turns by sensor minus display rotation, wrapped into
 * 0–359.
 */
package com.minerix.after2amcapture;

import static org.junit.Assert.assertEquals;

import android.view.Surface;
import org.junit.Test;

public class PreviewOrientationTest {
    @Test
    public void theRearCameraTurnsAgainstTheDisplay() {
        assertEquals(0, PreviewOrientation.displayRotationDegrees(Surface.ROTATION_0));
        assertEquals(90, PreviewOrientation.displayRotationDegrees(Surface.ROTATION_90));
        assertEquals(180, PreviewOrientation.displayRotationDegrees(Surface.ROTATION_180));
        assertEquals(270, PreviewOrientation.displayRotationDegrees(Surface.ROTATION_270));
        assertEquals(90, PreviewOrientation.relativeRotationDegrees(90, 0, false));
        assertEquals(0, PreviewOrientation.relativeRotationDegrees(90, 90, false));
        // 90 − 270 = −180, which wraps to 180.
        assertEquals(180, PreviewOrientation.relativeRotationDegrees(90, 270, false));
    }
}
