/*
 * Static helpers that build record-style hashCode and toString results for classes that hold these
 * fields.
 */
package com.minerix.after2amcapture;

import java.util.Objects;

public final class RecordBackports {
    private RecordBackports() {}

    public static int hashFields(
            boolean audioEnabled,
            int width,
            int height,
            int framesPerSecond,
            Object codec
    ) {
        // Uses the usual multiplier of 31 for each field in order; a null codec contributes 0.
        int result = Boolean.hashCode(audioEnabled);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + framesPerSecond;
        return 31 * result + Objects.hashCode(codec);
    }

    public static String toStringFields(Object[] values, Class<?> recordClass, String names) {
        // Names are separated by semicolons, and values must have at least as many entries as
        // names. For example, "width;height" with values 1920 and 1080 for class Foo gives
        // "Foo[width=1920, height=1080]", and an empty names string gives "Foo[]".
        String[] fieldNames = names.isEmpty() ? new String[] {} : names.split(";");
        StringBuilder result = new StringBuilder(recordClass.getSimpleName()).append("[");
        for (int index = 0; index < fieldNames.length; index++) {
            result.append(fieldNames[index]).append("=").append(values[index]);
            if (index != fieldNames.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }
}
