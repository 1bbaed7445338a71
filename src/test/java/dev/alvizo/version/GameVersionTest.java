/*
 * Checks that GameVersionDetector reports the game's version with its era and runtime namespace,
 * and that a non-blank alvizo.gameVersion system property overrides it. It also checks how
 * GameVersion.parse assigns eras and orders releases and week snapshots, and that unparsable input
 * gives Era.UNKNOWN, which never passes isAtLeast.
 */
package dev.alvizo.version;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GameVersionTest {

    // Version detection (game's version, -Dalvizo.gameVersion override)
    @Test
    void detectReadsGameVersionOrOverride() {
        // With no override set, the detector reports 26.1 in this test environment.
        GameVersion hosted = GameVersionDetector.detect();
        assertEquals("26.1", hosted.raw());
        assertEquals(Era.UNOBFUSCATED, hosted.era());
        assertEquals("mojmap", hosted.era().runtimeNamespace());
        try {
            // An override below 26.1 switches both the era and the namespace.
            System.setProperty("alvizo.gameVersion", "1.21.10");
            GameVersion legacy = GameVersionDetector.detect();
            assertEquals(Era.LEGACY, legacy.era());
            assertEquals("intermediary", legacy.era().runtimeNamespace());
            // A blank override is treated as absent.
            System.setProperty("alvizo.gameVersion", "  ");
            assertEquals("26.1", GameVersionDetector.detect().raw(), "blank override ignored");
        } finally {
            // Cleared so later tests detect the real version again.
            System.clearProperty("alvizo.gameVersion");
        }
    }

    // Era boundary, snapshot schemes, unparsable versions
    @Test
    void eraBoundariesAndUnparsableVersions() {
        assertEquals(Era.LEGACY, GameVersion.parse("26.0.9").era());
        assertEquals(Era.UNOBFUSCATED, GameVersion.parse("26.1-snapshot-2").era());
        assertEquals(Era.LEGACY, GameVersion.parse("25w14a").era());
        // Week snapshots are ordered by year first, then by week.
        assertTrue(GameVersion.parse("20w14a").compareTo(GameVersion.parse("1.21")) < 0, "a 2020 snapshot");
        assertTrue(GameVersion.parse("25w14a").compareTo(GameVersion.parse("24w14a")) > 0, "same week, later year");
        // Null, blank, free text, and a major part too large to parse all count as unparsable.
        for (String bad : new String[] {null, " ", "not a version", "99999999999.1"}) {
            GameVersion v = GameVersion.parse(bad);
            assertEquals(Era.UNKNOWN, v.era(), bad);
            assertEquals("unknown", v.era().runtimeNamespace());
            assertFalse(v.isAtLeast("1.0"), bad);
        }
    }
}
