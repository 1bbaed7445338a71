package dev.alvizo.audio;

import dev.alvizo.anim.MobFarmOptimizer;
import dev.alvizo.mixin.core.AbstractSoundInstanceAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1113;

/**
 * Governs the sounds handed to the sound engine. Consulted by the legacy
 * sound-engine mixin at the head of every play call.
 *
 * <p>While enabled:</p>
 * <ul>
 *   <li><b>Duplicate suppression:</b> a sound started again with the same id
 *       at the same block position within 50 ms
 *       of the last one that played is suppressed and counted.</li>
 *   <li><b>Mob farm dampening:</b> a sound inside a dense mob-farm cell
 *       ({@link MobFarmOptimizer#isDenseCell(double, double)}) plays at
 *       a base volume of 0.3 and is counted as dampened. The value is
 *       written as the instance's base volume, not multiplied into it: the
 *       accessor can only write the field, and the instance's own volume
 *       getter cannot be read before the engine has resolved the sound.
 *       The dampening needs the sound to implement
 *       {@link AbstractSoundInstanceAccessor}; other sounds play unchanged.</li>
 * </ul>
 *
 * <p>Relative sounds (UI clicks, music) have no world position and are never
 * governed. The dedupe table keeps one timestamp per (id, block) pair and is
 * purged of entries older than the window, so it stays bounded.</p>
 */
public final class ThoriumSoundGovernor {

    /** Window within which a repeated identical sound is suppressed. */
    private static final long DUPLICATE_WINDOW_MILLIS = 50L;
    /** Base volume given to a sound inside a dense mob-farm cell. */
    private static final float CLUSTER_VOLUME = 0.3F;

    private static final long DUPLICATE_WINDOW_NANOS =
            TimeUnit.MILLISECONDS.toNanos(DUPLICATE_WINDOW_MILLIS);
    /** Table size above which stale entries are purged on the next call. */
    private static final int PURGE_THRESHOLD = 256;
    /** Hard bound: if purging cannot get below it, the table is cleared. */
    private static final int MAX_TRACKED = 1_024;
    /** Stale entries are also purged at least this often. */
    private static final long PURGE_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1L);

    private static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    private static final AtomicLong SOUNDS_SUPPRESSED = new AtomicLong(0L);
    private static final AtomicLong CLUSTER_SOUNDS_DAMPENED = new AtomicLong(0L);

    /** (sound id, block position) -> nano time the sound last played. */
    private static final Map<SoundKey, Long> LAST_PLAYED = new ConcurrentHashMap<>();
    private static volatile long lastPurgeNanos = System.nanoTime();

    private ThoriumSoundGovernor() {}

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
        if (!enabled) {
            LAST_PLAYED.clear();
        }
    }

    /** Sounds suppressed as duplicates (cumulative). */
    public static long getSoundsSuppressed() {
        return SOUNDS_SUPPRESSED.get();
    }

    /** Sounds played at reduced volume inside a dense mob-farm cell (cumulative). */
    public static long getClusterSoundsDampened() {
        return CLUSTER_SOUNDS_DAMPENED.get();
    }

    /**
     * Decides whether a sound about to be played should be dropped, and
     * dampens it if it plays inside a dense mob-farm cell.
     *
     * @param sound the sound instance handed to the sound engine
     * @return {@code true} if the play call should be cancelled
     */
    public static boolean shouldSuppressSound(class_1113 sound) {
        if (!ENABLED.get() || sound == null || sound.method_4787()) {
            return false;
        }
        double x = sound.method_4784();
        double y = sound.method_4779();
        double z = sound.method_4778();
        long now = System.nanoTime();
        purgeIfDue(now);

        SoundKey key = new SoundKey(sound.method_4775(), blockKey(x, y, z));
        Long previous = LAST_PLAYED.get(key);
        if (previous != null && now - previous < DUPLICATE_WINDOW_NANOS) {
            // The timestamp is left alone, so a steady stream of repeats still
            // lets one sound through per window.
            SOUNDS_SUPPRESSED.incrementAndGet();
            return true;
        }
        LAST_PLAYED.put(key, now);

        if (MobFarmOptimizer.isDenseCell(x, z)
                && sound instanceof AbstractSoundInstanceAccessor accessor) {
            accessor.thorium$setVolume(CLUSTER_VOLUME);
            CLUSTER_SOUNDS_DAMPENED.incrementAndGet();
        }
        return false;
    }

    /** Drops entries older than the window; clears the table if it is still over the bound. */
    private static void purgeIfDue(long now) {
        if (LAST_PLAYED.size() < PURGE_THRESHOLD && now - lastPurgeNanos < PURGE_INTERVAL_NANOS) {
            return;
        }
        lastPurgeNanos = now;
        LAST_PLAYED.values().removeIf(playedAt -> now - playedAt >= DUPLICATE_WINDOW_NANOS);
        if (LAST_PLAYED.size() >= MAX_TRACKED) {
            LAST_PLAYED.clear();
        }
    }

    /** Packs the block containing (x, y, z) into one long (26 bits x, 26 bits z, 12 bits y). */
    private static long blockKey(double x, double y, double z) {
        long bx = (long) Math.floor(x) & 0x3FFFFFFL;
        long by = (long) Math.floor(y) & 0xFFFL;
        long bz = (long) Math.floor(z) & 0x3FFFFFFL;
        return (bx << 38) | (bz << 12) | by;
    }

    /** Identity of a sound for duplicate detection: its id plus its block. */
    private record SoundKey(Object soundId, long block) {}
}
