/*
 * Checks that Versions compares versions as numbers: 1.10.0 is above 1.9.0, missing trailing parts
 * count as zero, "2-beta.1" equals 2.1, and any version is newer than null.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionsTest {

    @Test
    void ordersByNumberNotByText() {
        assertTrue(Versions.compare("1.10.0", "1.9.0") > 0);
        assertEquals(0, Versions.compare("1.0", "1.0.0.0"));
        assertEquals(0, Versions.compare("2-beta.1", "2.1"));
        assertTrue(Versions.newer("0.0.1", null));
        assertFalse(Versions.newer("1.0.1", "1.0.1"));
        assertTrue(Versions.newer("1.0.10", "1.0.9"));
    }
}
