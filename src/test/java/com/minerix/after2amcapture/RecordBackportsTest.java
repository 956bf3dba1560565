/*
 * Checks that RecordBackports formats fields as Name[a=1, b=2] from a semicolon-separated name
 * list, that no fields give Name[], and that hashing folds 31·h + field starting from the first
 * field.
 */
package com.minerix.after2amcapture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordBackportsTest {
    @Test
    public void fieldsFormatLikeARecordAndHashInOrder() {
        assertEquals("RecordBackportsTest[a=1, b=2]",
                RecordBackports.toStringFields(new Object[]{1, 2}, RecordBackportsTest.class, "a;b"));
        assertEquals("RecordBackportsTest[]", RecordBackports.toStringFields(new Object[0], RecordBackportsTest.class, ""));
        // true contributes 1231, its Boolean hash, as the starting value.
        assertEquals((((1231 * 31 + 3840) * 31 + 2160) * 31 + 30) * 31 + "hevc".hashCode(),
                RecordBackports.hashFields(true, 3840, 2160, 30, "hevc"));
    }
}
