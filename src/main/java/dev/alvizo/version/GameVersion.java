/*
 * Parses a version string into a scheme and a list of integer segments, then compares versions
 * segment by segment, reading missing trailing segments as zero. Weekly snapshot names are mapped
 * onto release-style segments so that they sort among releases, and the era depends on whether the
 * segments reach 26.1. Strings that cannot be parsed become UNKNOWN, never satisfy isAtLeast, and
 * sort before every known version.
 */
package dev.alvizo.version;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameVersion implements Comparable<GameVersion> {
    public enum Scheme { OLD_LINE, YEAR_DROP, WEEKLY_SNAPSHOT, DEV_SNAPSHOT, UNKNOWN }

    private static final Pattern NUMERIC_PREFIX = Pattern.compile("^(\\d+(?:\\.\\d+)*)");
    private static final Pattern WEEKLY_SNAPSHOT = Pattern.compile("^(\\d{2})w(\\d{2})([a-z])$");

    private final String raw;
    private final Scheme scheme;
    private final int[] segments;

    private GameVersion(String raw, Scheme scheme, int[] segments) {
        this.raw = raw;
        this.scheme = scheme;
        this.segments = segments;
    }

    public static GameVersion parse(String rawVersion) {
        if (rawVersion == null || rawVersion.isBlank()) {
            return new GameVersion("unknown", Scheme.UNKNOWN, new int[0]);
        }

        String trimmed = rawVersion.trim();

        Matcher weeklyMatcher = WEEKLY_SNAPSHOT.matcher(trimmed);
        if (weeklyMatcher.matches()) {
            // Snapshots of the 1.21 cycle (24w, 25w) sit under 1.21, earlier years under older lines.
            int year = Integer.parseInt(weeklyMatcher.group(1));
            int week = Integer.parseInt(weeklyMatcher.group(2));
            // "24w33a" becomes [1, 21, 0, 24, 33] and "23w10a" becomes [1, 20, 0, 23, 10]; years
            // past 24 stay at 1.21. Because the extra segments follow a 0, 24w33a sorts above 1.21
            // and below 1.21.1.
            return new GameVersion(trimmed, Scheme.WEEKLY_SNAPSHOT, new int[]{1, Math.min(21, year - 3), 0, year, week});
        }

        Matcher numericMatcher = NUMERIC_PREFIX.matcher(trimmed);
        // Only a leading run of dot-separated digits is read, so "1.20.1-pre2" yields [1, 20, 1].
        if (!numericMatcher.find()) {
            return new GameVersion(trimmed, Scheme.UNKNOWN, new int[0]);
        }

        String[] parts = numericMatcher.group(1).split("\\.");
        int[] segments = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                segments[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                // The pattern admits only digits, so this path is taken only for a segment too
                // large for an int.
                return new GameVersion(trimmed, Scheme.UNKNOWN, new int[0]);
            }
        }

        Scheme scheme;
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The "snapshot" test runs first, so "26.1-snapshot-3" is DEV_SNAPSHOT with segments [26,
        // 1], while "26.1" is YEAR_DROP and "1.21.4" is OLD_LINE.
        if (lower.contains("snapshot")) {
            scheme = Scheme.DEV_SNAPSHOT;
        } else if (segments.length > 0 && segments[0] >= 26) {
            scheme = Scheme.YEAR_DROP;
        } else {
            scheme = Scheme.OLD_LINE;
        }

        return new GameVersion(trimmed, scheme, segments);
    }

    public boolean isKnown() {
        return scheme != Scheme.UNKNOWN;
    }

    public Era era() {
        if (!isKnown()) return Era.UNKNOWN;
        return isAtLeast(26, 1) ? Era.UNOBFUSCATED : Era.LEGACY;
    }

    public boolean isAtLeast(int major, int minor, int patch) {
        if (!isKnown()) return false;
        return compareSegments(segments, new int[]{major, minor, patch}) >= 0;
    }

    public boolean isAtLeast(int major, int minor) {
        return isAtLeast(major, minor, 0);
    }

    public boolean isAtLeast(String spec) {
        GameVersion other = parse(spec);
        // Returns false when either this version or the spec cannot be parsed, instead of letting
        // unknowns sort below every known version.
        if (!isKnown() || !other.isKnown()) return false;
        return compareTo(other) >= 0;
    }

    public Scheme scheme() {
        return scheme;
    }

    public String raw() {
        return raw;
    }

    @Override
    public int compareTo(GameVersion other) {
        if (scheme == Scheme.UNKNOWN || other.scheme == Scheme.UNKNOWN) {
            // Unknown versions sort before everything
            if (scheme == other.scheme) return 0;
            return scheme == Scheme.UNKNOWN ? -1 : 1;
        }
        return compareSegments(segments, other.segments);
    }

    private static int compareSegments(int[] a, int[] b) {
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int va = i < a.length ? a[i] : 0;
            int vb = i < b.length ? b[i] : 0;
            int cmp = Integer.compare(va, vb);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GameVersion other)) return false;
        // Equality follows compareTo, so "1.21" equals "1.21.0" even though their raw strings
        // differ, and any two unknown versions are equal.
        return compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        // Use trimmed segments for hashing stability (strip trailing zeros)
        int len = segments.length;
        while (len > 1 && segments[len - 1] == 0) len--;
        // Worked example: [1, 21, 0] hashes the same as [1, 21], giving 31*(31+1)+21 = 1013.
        // Unknown versions have no segments and hash to 1.
        int h = 1;
        for (int i = 0; i < len; i++) {
            h = 31 * h + segments[i];
        }
        return h;
    }

    @Override
    public String toString() {
        return raw;
    }
}
