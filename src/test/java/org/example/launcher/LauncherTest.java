/*
 * Checks the XP curve: the XP needed starts at 100 and grows by 40 per level, level 0 counts as 1,
 * level 99 needs 0, and totals sum the levels below, so level 3 totals 100 + 140 = 240.
 */
package org.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LauncherTest {

    @Test
    void xpCurveGrowsByFortyAndStopsAtNinetyNine() {
        assertEquals(100, Launcher.xpForNext(1));
        assertEquals(140, Launcher.xpForNext(2));
        assertEquals(100, Launcher.xpForNext(0));
        assertEquals(3980, Launcher.xpForNext(98));
        assertEquals(0, Launcher.xpForNext(99));

        assertEquals(0, Launcher.totalXpFor(1));
        assertEquals(240, Launcher.totalXpFor(3));
        assertEquals(4420, Launcher.totalXpFor(14));
        assertEquals(Launcher.totalXpFor(99), Launcher.totalXpFor(150));
    }
}
