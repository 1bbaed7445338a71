package dev.alvizo.anim;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.culling.AsyncOcclusionCuller;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.player.Player;

/**
 * Mob farm and dense-cluster animation throttle.
 *
 * <p>Dense mob farms pack many identical mobs into a few blocks, each paying
 * the full per-frame cost of animation evaluation even though they sit
 * inside the camera frustum where culling cannot help.</p>
 *
 * <p><b>The technique: cluster detection + focus throttle</b></p>
 * <ol>
 *   <li>Spatial hash: entities bucket into cells of {@link #CLUSTER_CELL_SIZE}
 *       blocks on the XZ plane. A cell holding more than
 *       {@link #CLUSTER_THRESHOLD} non-exempt mobs of the <em>same species</em>
 *       is a dense cluster.</li>
 *   <li>Within a dense cluster, mobs <em>beyond {@link #FOCUS_DISTANCE} blocks
 *       of the camera</em> animate only every {@link #ANIMATION_DIVISOR}-th
 *       frame, staggered by entity hash. Mobs within the focus radius, and
 *       cells containing an exempt mob, are never throttled.</li>
 *   <li>Anything not throttled here still goes through
 *       {@link ThoriumEntityLodThrottler}'s distance throttle.</li>
 * </ol>
 *
 * <p>The spatial hash is a pair of fixed-capacity open-addressing tables
 * keyed with long arithmetic over {@link System#identityHashCode}; the two
 * tables are swapped each frame, so no allocation happens per frame. Every
 * entry point checks {@code ThoriumFeatureToggles.isMobFarmEnabled()} first.</p>
 */
public final class MobFarmOptimizer {

    /** Spatial-hash cell edge length in blocks (XZ plane). */
    public static final int CLUSTER_CELL_SIZE = 5;
    /** Same-species count above which a cell counts as a dense cluster. */
    public static final int CLUSTER_THRESHOLD = 15;
    /** Camera distance (blocks) inside which mobs animate at full rate. */
    public static final double FOCUS_DISTANCE = 4.0;
    /** Beyond focus distance, a dense-cluster mob animates every N-th frame. */
    public static final int ANIMATION_DIVISOR = 3;

    /** Dense clusters detected (threshold crossings). */
    private static final AtomicLong CLUSTERS_DETECTED = new AtomicLong(0L);
    /** Animation frames skipped by the dense-cluster throttle. */
    private static final AtomicLong ANIMATIONS_SKIPPED = new AtomicLong(0L);
    /** Mobs throttled by the dense-cluster throttle. */
    private static final AtomicLong THROTTLED_MOBS = new AtomicLong(0L);

    /** Completed table from the previous frame, read by throttle decisions. */
    private static volatile ClusterIndex active = new ClusterIndex();
    /** Cell -> same-species count table being built this extraction frame. */
    private static volatile ClusterIndex building = new ClusterIndex();
    /** Monotonic extraction-frame counter driving the divisor stagger. */
    private static final AtomicLong FRAME_INDEX = new AtomicLong(0L);

    private MobFarmOptimizer() {}

    /** Marks the mob-farm feature as wired. */
    public static void install() {
        ThoriumFeatureToggles.Feature.MOB_FARM.markWired();
    }

    /** Is the mob-farm throttle active? */
    public static boolean isEnabled() {
        return ThoriumFeatureToggles.isMobFarmEnabled();
    }

    // -- extraction-frame lifecycle -------------------------------------

    /**
     * Call once at the start of each extraction pass: swaps the freshly built
     * cluster index in and clears the other one for building this frame. Zero
     * allocation — the two index objects ping-pong.
     */
    public static void beginFrame() {
        ClusterIndex completed = building;
        ClusterIndex recycled = active;
        recycled.clear();
        building = recycled;
        active = completed;
        FRAME_INDEX.incrementAndGet();
    }

    // -- phase 1: spatial hash build ------------------------------------

    /**
     * Registers one mob into the current frame's spatial hash.
     *
     * @param species identity of the mob's species — only same-species mobs cluster
     * @param x       mob X
     * @param z       mob Z
     * @param exempt  true for mobs that never throttle; they mark their cell
     *                as exempt instead of adding to its count
     */
    public static void observe(Object species, double x, double z, boolean exempt) {
        if (!isEnabled() || species == null) {
            return;
        }
        int cellX = cellCoordinate(x);
        int cellZ = cellCoordinate(z);
        ClusterIndex map = building;
        boolean becameDense = map.observe(species, cellX, cellZ, exempt);
        if (becameDense && !map.isDenseIn(active, species, cellX, cellZ)) {
            // Count the crossing only if this (species, cell) was not already
            // dense in the previous frame.
            CLUSTERS_DETECTED.incrementAndGet();
        }
    }

    // -- exemption predicate ----------------------------------------------

    /** Pure exemption predicate, testable without a Minecraft world. */
    public static boolean isExemptEntity(boolean isPlayer, boolean named,
                                          boolean leashed, boolean passenger) {
        return isPlayer || named || leashed || passenger;
    }

    /** Resolves {@link #isExemptEntity(boolean,boolean,boolean,boolean)} against a live entity. */
    public static boolean isExemptEntity(Entity entity) {
        if (entity == null) {
            return true; // unknown entity: treat as exempt
        }
        boolean leashed = false;
        try {
            leashed = (entity instanceof Leashable leashable) && leashable.isLeashed();
        } catch (Throwable ignored) {
            // API drift: treat as not-leashed.
        }
        return isExemptEntity(
                entity instanceof Player,
                entity.hasCustomName(),
                leashed,
                entity.isPassenger());
    }

    // -- phase 2: throttle decision ----------------------------------------

    /**
     * Combined animation-skip decision: the dense-cluster throttle first, then
     * the distance-based LOD throttler.
     *
     * @param species    identity of the mob's species
     * @param x          mob X
     * @param y          mob Y
     * @param z          mob Z
     * @param distanceSq squared camera distance
     * @param entityHash per-entity stagger key
     * @param isSpecial  true for entities the LOD throttler must never skip
     * @return true if this entity's animation evaluation may be skipped
     */
    public static boolean shouldSkipAnimation(Object species, double x, double y, double z,
                                               double distanceSq, int entityHash, boolean isSpecial) {
        if (shouldThrottle(species, x, y, z, entityHash)) {
            return true;
        }
        return ThoriumEntityLodThrottler.shouldSkipAnimation(distanceSq, entityHash, isSpecial);
    }

    /** Pure throttle decision: dense AND non-exempt AND beyond focus AND rate-limited. */
    static boolean decideThrottle(boolean dense, boolean cellExempt, boolean withinFocus,
                                  boolean rateLimited) {
        return dense && !cellExempt && !withinFocus && rateLimited;
    }

    /**
     * True if this mob should skip animation this frame: its (species, cell)
     * was dense in the last completed frame, the cell holds no exempt mob, the
     * mob is beyond the focus radius and this is not its animation frame.
     */
    public static boolean shouldThrottle(Object species, double x, double y, double z, int entityHash) {
        if (!isEnabled() || species == null) {
            return false;
        }
        int cellX = cellCoordinate(x);
        int cellZ = cellCoordinate(z);
        ClusterIndex map = active;
        boolean dense = isDenseCluster(map.count(species, cellX, cellZ));
        boolean cellExempt = map.hasExempt(species, cellX, cellZ);
        boolean withinFocus = distanceSqToCamera(x, y, z) <= FOCUS_DISTANCE * FOCUS_DISTANCE;
        boolean rateLimited = !isAnimationFrame(entityHash);
        if (decideThrottle(dense, cellExempt, withinFocus, rateLimited)) {
            ANIMATIONS_SKIPPED.incrementAndGet();
            THROTTLED_MOBS.incrementAndGet();
            return true;
        }
        return false;
    }

    /** True while a cell's same-species count makes it a dense cluster. */
    public static boolean isDenseCluster(int sameSpeciesCount) {
        return sameSpeciesCount > CLUSTER_THRESHOLD;
    }

    /** Stagger: which entities get an animation update this extraction frame. */
    static boolean isAnimationFrame(int entityHash) {
        long frame = FRAME_INDEX.get();
        return ((frame + entityHash) % ANIMATION_DIVISOR) == 0L;
    }

    // -- camera math ---------------------------------------------------------

    public static double distanceSqToCamera(double x, double y, double z) {
        double dx = x - AsyncOcclusionCuller.getCameraX();
        double dy = y - AsyncOcclusionCuller.getCameraY();
        double dz = z - AsyncOcclusionCuller.getCameraZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public static int cellCoordinate(double coordinate) {
        return (int) Math.floor(coordinate / CLUSTER_CELL_SIZE);
    }

    /** True if the cell containing (x, z) was dense for any species in the last completed frame. */
    public static boolean isDenseCell(double x, double z) {
        if (!isEnabled()) {
            return false;
        }
        return active.isDenseCell(cellCoordinate(x), cellCoordinate(z));
    }

    // -- counters --------------------------------------------------------------

    /** Distinct dense-cluster crossings observed (cumulative). */
    public static long getClustersDetected() {
        return CLUSTERS_DETECTED.get();
    }

    /** Animation frames skipped by the dense-cluster throttle (cumulative). */
    public static long getAnimationsSkipped() {
        return ANIMATIONS_SKIPPED.get();
    }

    /** Mobs throttled by the dense-cluster throttle (cumulative). */
    public static long getThrottledMobs() {
        return THROTTLED_MOBS.get();
    }

    /** One-line activity summary. */
    public static String describeActivity() {
        return CLUSTERS_DETECTED.get() + " clusters, "
                + ANIMATIONS_SKIPPED.get() + " animations skipped";
    }

    /** Resets the counters, both cluster tables and the frame counter. */
    public static void resetMetrics() {
        CLUSTERS_DETECTED.set(0L);
        ANIMATIONS_SKIPPED.set(0L);
        THROTTLED_MOBS.set(0L);
        active.clear();
        building.clear();
        FRAME_INDEX.set(0L);
    }

    // -- the spatial hash ---------------------------------------------------

    /**
     * Fixed-capacity open-addressing table: (cell x, cell z, species) -> count.
     * Pure long arithmetic — no allocation after construction. At most
     * {@link #MAX_CELLS} distinct (cell, species) pairs per frame; overflow
     * mobs are simply unindexed (treated as non-dense).
     */
    private static final class ClusterIndex {

        private static final int CAPACITY = 1024; // power of two, load <= 50%
        private static final int MASK = CAPACITY - 1;
        private static final int MAX_CELLS = CAPACITY / 2;

        private final long[] keys = new long[CAPACITY];
        private final Object[] species = new Object[CAPACITY];
        private final int[] counts = new int[CAPACITY];
        // Per-slot: does this (cell, species) contain any exempt mob? Such a
        // cell never throttles even when dense.
        private final boolean[] exempt = new boolean[CAPACITY];
        private int size;

        // Separate occupied-cell set: which cells are dense (any species).
        private final long[] cellKeys = new long[CAPACITY];
        private final boolean[] cellUsed = new boolean[CAPACITY];

        void clear() {
            // Keys/counts need no reset (used flag + species==null gate
            // validity); only the occupancy markers are cleared.
            Arrays.fill(species, null);
            Arrays.fill(cellUsed, false);
            size = 0;
        }

        /** Records one mob; returns true if its (cell, species) just became dense. */
        boolean observe(Object speciesKey, int cellX, int cellZ, boolean isExempt) {
            int slot = findSlot(speciesKey, cellX, cellZ);
            if (slot < 0) {
                slot = freeSlot(speciesKey, cellX, cellZ);
                if (slot < 0) {
                    return false; // table full: treat as non-dense (safe)
                }
            }
            int before = counts[slot];
            if (isExempt) {
                exempt[slot] = true;
            } else {
                counts[slot]++;
            }
            boolean dense = MobFarmOptimizer.isDenseCluster(counts[slot]);
            if (dense) {
                markCellDense(cellX, cellZ);
            }
            return dense && !MobFarmOptimizer.isDenseCluster(before);
        }

        /** True if the given (cell, species) is dense in the other table (for edge detection). */
        boolean isDenseIn(ClusterIndex other, Object speciesKey, int cellX, int cellZ) {
            return MobFarmOptimizer.isDenseCluster(other.count(speciesKey, cellX, cellZ));
        }

        int count(Object speciesKey, int cellX, int cellZ) {
            int slot = findSlot(speciesKey, cellX, cellZ);
            return slot < 0 ? 0 : counts[slot];
        }

        boolean hasExempt(Object speciesKey, int cellX, int cellZ) {
            int slot = findSlot(speciesKey, cellX, cellZ);
            return slot >= 0 && exempt[slot];
        }

        boolean isDenseCell(int cellX, int cellZ) {
            long key = cellKey(cellX, cellZ);
            int slot = (int) (mix(key) & MASK);
            for (int probe = 0; probe < CAPACITY; probe++) {
                if (!cellUsed[slot]) {
                    return false;
                }
                if (cellKeys[slot] == key) {
                    return true;
                }
                slot = (slot + 1) & MASK;
            }
            return false;
        }

        private void markCellDense(int cellX, int cellZ) {
            long key = cellKey(cellX, cellZ);
            int slot = (int) (mix(key) & MASK);
            for (int probe = 0; probe < CAPACITY; probe++) {
                if (!cellUsed[slot]) {
                    cellUsed[slot] = true;
                    cellKeys[slot] = key;
                    return;
                }
                if (cellKeys[slot] == key) {
                    return;
                }
                slot = (slot + 1) & MASK;
            }
        }

        private int findSlot(Object speciesKey, int cellX, int cellZ) {
            long key = clusterKey(speciesKey, cellX, cellZ);
            int slot = (int) (mix(key) & MASK);
            for (int probe = 0; probe < CAPACITY; probe++) {
                Object stored = species[slot];
                if (stored == null) {
                    return -1;
                }
                if (keys[slot] == key && stored == speciesKey) {
                    return slot;
                }
                slot = (slot + 1) & MASK;
            }
            return -1;
        }

        private int freeSlot(Object speciesKey, int cellX, int cellZ) {
            if (size >= MAX_CELLS) {
                return -1;
            }
            long key = clusterKey(speciesKey, cellX, cellZ);
            int slot = (int) (mix(key) & MASK);
            for (int probe = 0; probe < CAPACITY; probe++) {
                if (species[slot] == null) {
                    species[slot] = speciesKey;
                    keys[slot] = key;
                    counts[slot] = 0;
                    exempt[slot] = false;
                    size++;
                    return slot;
                }
                slot = (slot + 1) & MASK;
            }
            return -1;
        }

        private static long clusterKey(Object speciesKey, int cellX, int cellZ) {
            long cell = cellKey(cellX, cellZ);
            long species = System.identityHashCode(speciesKey) & 0xFFFFFFFFL;
            return mix(cell * 0x9E3779B97F4A7C15L ^ species);
        }

        private static long cellKey(int cellX, int cellZ) {
            return ((long) (cellX & 0xFFFFF) << 20) | (cellZ & 0xFFFFF);
        }

        // SplitMix64 finalizer — cheap, well-distributed, no allocation.
        private static long mix(long value) {
            long z = value;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
    }
}
