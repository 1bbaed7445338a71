package dev.alvizo.particle;

import dev.alvizo.core.ThoriumFeatureToggles;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A burst-shaped particle budget.
 *
 * <p>Governed particles are grouped into one-block cells. The first particle of
 * each category in a cell is admitted as a priority particle; further particles
 * spend per-cell and global credit, both of which refill continuously with
 * elapsed time. A particle is dropped when its cell or the global budget has
 * run out of credit.
 */
public final class ExplosionShield {

    /** Credit one admitted particle costs, from both the cell and the global budget. */
    static final int PARTICLE_COST = 1000;

    /** Longest gap that counts towards a refill. */
    private static final long MAX_REFILL_MS = 1000L;

    /**
     * Each category owns one distinct bit, so a cell's seen categories fit in one int mask. NONE
     * has no bit and is never governed.
     */
    public enum Category {
        NONE(0),
        EXPLOSION(1 << 0),
        EXPLOSION_EMITTER(1 << 1),
        FIREWORK(1 << 2),
        CAMPFIRE_SMOKE(1 << 3),
        LARGE_SMOKE(1 << 4);

        private final int bit;

        Category(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    public enum Decision {
        /** Forward the particle to the occlusion culler untouched. */
        ADMIT,
        /** The particle's category has not yet been seen in this cell. */
        ADMIT_PRIORITY,
        /** The cell has spent its credit. */
        CULL_REDUNDANT,
        /** The global window credit is spent. */
        CULL_OVER_RATE
    }

    private static final AtomicLong ADMITTED = new AtomicLong();
    private static final AtomicLong CULLED_REDUNDANT = new AtomicLong();
    private static final AtomicLong CULLED_OVER_RATE = new AtomicLong();
    /** Uncovered particles admitted past the shield. */
    private static final AtomicLong PRIORITY_ADMITTED = new AtomicLong();

    /**
     * The global governor. It refills continuously at {@link #BURST_RATE_LIMIT}
     * credit per millisecond, i.e. {@link #BURST_RATE_LIMIT} particles per second,
     * and holds at most that many particles' worth of credit.
     */
    static final long GLOBAL_CREDIT_LIMIT = (long) PARTICLE_COST * ExplosionShield.BURST_RATE_LIMIT;

    /**
     * A cell holds credit for {@link #CELL_RATE_LIMIT} particles and refills by
     * elapsed time at {@link #CELL_RATE_LIMIT} credit per millisecond.
     */
    static final long CELL_CREDIT_LIMIT = (long) PARTICLE_COST * ExplosionShield.CELL_RATE_LIMIT;

    /**
     * The limits above refer to this by qualified name, which Java allows before the declaration,
     * and as a constant it is already 250 there. The global budget holds 250,000 credit and
     * refills 250 per millisecond, so 4 ms restores one particle.
     */
    public static final int BURST_RATE_LIMIT = 250;
    /**
     * A cell holds 48,000 credit. At 48 per millisecond an empty cell is full again after 1000 ms,
     * which is the refill cap.
     */
    public static final int CELL_RATE_LIMIT = 48;
    /** A cell quiet for longer than this may be reclaimed, and its seen categories are forgotten. */
    public static final long CELL_IDLE_MS = 250L;

    /**
     * Open-addressed per-cell table, indexed by a hash of the packed cell key
     * and probed linearly.
     */
    private static final int CELL_SLOTS = 2048;
    /**
     * Must stay CELL_SLOTS - 1, with CELL_SLOTS a power of two, so that masking wraps the probe.
     */
    private static final int SLOT_MASK = 2047;

    private static final long[] CELL_KEYS = new long[CELL_SLOTS];
    private static final long[] CELL_STAMPS = new long[CELL_SLOTS];
    private static final long[] CELL_CREDIT = new long[CELL_SLOTS];
    private static final int[] CELL_MASKS = new int[CELL_SLOTS];
    private static final boolean[] CELL_USED = new boolean[CELL_SLOTS];

    /**
     * Starts full, so the first burst can admit 250 particles at once.
     */
    private static final AtomicLong GLOBAL_CREDIT = new AtomicLong(GLOBAL_CREDIT_LIMIT);
    private static final AtomicLong GLOBAL_STAMP = new AtomicLong();

    private ExplosionShield() {}

    /**
     * A pure decision rule: no clock, no table. A category absent from the cell
     * passes as {@link Decision#ADMIT_PRIORITY}; otherwise the cell credit is
     * checked before the global credit.
     */
    static Decision decide(boolean priorityPermitted, boolean cellOverRate, boolean globalOverRate) {
        // A first sighting wins over both budgets, so it passes even when every credit is spent.
        if (priorityPermitted) {
            return Decision.ADMIT_PRIORITY;
        }
        if (cellOverRate) {
            return Decision.CULL_REDUNDANT;
        }
        return globalOverRate ? Decision.CULL_OVER_RATE : Decision.ADMIT;
    }

    /**
     * Classify a single particle. A category bit inside the cell's mask, not a
     * category alone, is what gets remembered: a cell that has seen explosion
     * rings has not seen a firework, and its firework earns its place.
     */
    public static Decision evaluate(Category category, double x, double y, double z, long nowMs) {
        // These bypass the table and both budgets entirely.
        if (category == null || category == Category.NONE) {
            return Decision.ADMIT;
        }
        long key = cellKey(x, y, z);
        int slot = cellSlot(key, nowMs);
        // globalCredit runs for every decision, so it refills the global budget even when priority
        // wins.
        Decision decision = decide(
                (CELL_MASKS[slot] & category.bit()) == 0,
                CELL_CREDIT[slot] < PARTICLE_COST,
                globalCredit(nowMs) < PARTICLE_COST);
        if (decision == Decision.ADMIT_PRIORITY) {
            // A first sighting is recorded but spends no credit.
            CELL_MASKS[slot] |= category.bit();
        } else if (decision == Decision.ADMIT) {
            // ADMIT means the cell held at least PARTICLE_COST, so cell credit never goes
            // negative.
            spendCell(slot);
            consumeGlobalCredit();
        }
        return decision;
    }

    /** Packs the block coordinates into one key, 21 bits per axis. */
    public static long cellKey(double x, double y, double z) {
        // Each axis keeps its low 21 bits, so coordinates 2,097,152 blocks apart share a key, and
        // -1 becomes 0x1fffff. The int mask on z leaves it non-negative, so widening adds no sign
        // bits.
        return (cellCoordinate(x) & 0x1fffffL) << 42
                | (cellCoordinate(y) & 0x1fffffL) << 21
                | cellCoordinate(z) & 0x1fffff;
    }

    public static int cellCoordinate(double value) {
        // Floor, not truncation: -0.5 lands in cell -1, not 0.
        return (int) Math.floor(value);
    }

    private static int cellSlot(long key, long nowMs) {
        long m = key;
        // Mixes the whole key into the low bits the mask keeps, so neighbouring cells spread
        // across the table.
        m = (m ^ (m >>> 30)) * 0xbf58476d1ce4e5b9L;
        m = (m ^ (m >>> 27)) * 0x94d049bb133111ebL;
        m = m ^ (m >>> 31);
        int slot = (int) (m & SLOT_MASK);
        int firstStale = -1;
        // Slots are only ever emptied all at once, so an unused slot ends the chain and the key
        // cannot lie further on. A stale slot is reclaimed only when every slot is in use.
        for (int probe = 0; probe < CELL_SLOTS; probe++) {
            if (!CELL_USED[slot]) {
                return refresh(slot, key, nowMs);
            }
            if (CELL_KEYS[slot] == key) {
                refill(slot, nowMs);
                return slot;
            }
            firstStale = firstStale < 0 && (nowMs - CELL_STAMPS[slot]) > CELL_IDLE_MS ? slot : firstStale;
            slot = (slot + 1) & SLOT_MASK;
        }
        if (firstStale >= 0) {
            return refresh(firstStale, key, nowMs);
        }
        // With no slot free or stale, every cell is forgotten and starts over with full credit and
        // no seen categories.
        clearCells();
        return refresh(slot, key, nowMs); // the full probe has wrapped back to the hashed slot
    }

    private static int refresh(int slot, long key, long nowMs) {
        CELL_USED[slot] = true;
        CELL_KEYS[slot] = key;
        CELL_STAMPS[slot] = nowMs;
        CELL_CREDIT[slot] = CELL_CREDIT_LIMIT;
        CELL_MASKS[slot] = 0;
        return slot;
    }

    /**
     * Elapsed time is capped at 1000 ms, which is enough to fill any cell. A clock that stands
     * still or runs back adds nothing.
     */
    private static void refill(int slot, long nowMs) {
        long elapsed = nowMs - CELL_STAMPS[slot];
        if (elapsed > 0L) {
            elapsed = Math.min(MAX_REFILL_MS, elapsed);
            CELL_CREDIT[slot] = Math.min(CELL_CREDIT_LIMIT, CELL_CREDIT[slot] + elapsed * CELL_RATE_LIMIT);
            // After an idle gap every kind is admissible for that cell once more.
            if (elapsed > CELL_IDLE_MS) {
                CELL_MASKS[slot] = 0;
            }
        }
        // Moved on every lookup, so idleness counts from the cell's last particle.
        CELL_STAMPS[slot] = nowMs;
    }

    private static void clearCells() {
        // Only the used flags are cleared. refresh overwrites the other arrays when a slot is
        // reused.
        Arrays.fill(CELL_USED, false);
    }

    private static void spendCell(int slot) {
        CELL_CREDIT[slot] -= PARTICLE_COST;
    }

    /**
     * Only the caller that wins the stamp swap credits that interval, so elapsed time is never
     * added twice. Losers see the current credit without a refill.
     */
    private static long globalCredit(long nowMs) {
        long last = GLOBAL_STAMP.get();
        long elapsed = nowMs - last;
        if (elapsed <= 0L) {
            return GLOBAL_CREDIT.get();
        } else {
            elapsed = Math.min(MAX_REFILL_MS, elapsed);
        }
        if (!GLOBAL_STAMP.compareAndSet(last, nowMs)) {
            return GLOBAL_CREDIT.get();
        }
        long credit;
        long next;
        // Retried because consumeGlobalCredit may lower the credit concurrently.
        do {
            credit = GLOBAL_CREDIT.get();
            next = Math.min(GLOBAL_CREDIT_LIMIT, credit + elapsed * BURST_RATE_LIMIT);
        } while (!GLOBAL_CREDIT.compareAndSet(credit, next));
        return next;
    }

    /**
     * Credit can fall between the check in evaluate and this spend. In that case nothing is taken,
     * and credit never goes negative.
     */
    private static void consumeGlobalCredit() {
        for (;;) {
            long credit = GLOBAL_CREDIT.get();
            if (credit < PARTICLE_COST) {
                return;
            }
            if (GLOBAL_CREDIT.compareAndSet(credit, credit - PARTICLE_COST)) {
                return;
            }
        }
    }

    public static void install() {
        ThoriumFeatureToggles.Feature.EXPLOSION_SHIELD.markWired();
    }

    public static boolean isEnabled() {
        return ThoriumFeatureToggles.isExplosionShieldEnabled();
    }

    /** A particle forwarded to the occlusion culler. */
    static void recordAdmitted() { ADMITTED.incrementAndGet(); }

    static void recordRedundantCull() { CULLED_REDUNDANT.incrementAndGet(); }

    /** The cell kept its credit, but the global credit was spent. */
    static void recordOverRateCull() { CULLED_OVER_RATE.incrementAndGet(); }

    /** Genuinely uncovered: counted both as protected and as admitted. */
    static void recordPriorityAdmitted() {
        PRIORITY_ADMITTED.incrementAndGet();
        ADMITTED.incrementAndGet();
    }

    public static long getAdmitted() { return ADMITTED.get(); }

    public static long getCulledRedundant() { return CULLED_REDUNDANT.get(); }

    public static long getCulledOverRate() { return CULLED_OVER_RATE.get(); }

    public static long getPriorityAdmitted() { return PRIORITY_ADMITTED.get(); }

    public static String describeActivity() {
        long admitted = getAdmitted();
        long culled = getCulledRedundant() + getCulledOverRate();
        long priority = getPriorityAdmitted();
        return admitted + " admitted, " + culled + " culled, " + priority + " protected";
    }

    /**
     * Also restores the full global budget and empties the cell table.
     */
    public static void resetMetrics() {
        ADMITTED.set(0L);
        CULLED_REDUNDANT.set(0L);
        CULLED_OVER_RATE.set(0L);
        PRIORITY_ADMITTED.set(0L);
        GLOBAL_CREDIT.set(GLOBAL_CREDIT_LIMIT);
        GLOBAL_STAMP.set(0L);
        clearCells();
    }
}
