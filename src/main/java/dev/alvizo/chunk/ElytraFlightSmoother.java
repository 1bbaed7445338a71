/*
 * Holds the latest camera position and velocity in volatile statics, set through publishCamera and
 * publishVelocity, and ranks chunk sections by their direction from the camera compared with the
 * direction of travel. A section within 45 degrees of the velocity is FORWARD, within 45 degrees
 * of the opposite direction is BEHIND, and otherwise is NEUTRAL. shouldDefer acts on that only
 * while speed exceeds the fast-flight threshold and the section is at least 16 units away. Each
 * component is a separate volatile, so a reader may see values from two different publishes.
 */
package dev.alvizo.chunk;

import java.util.concurrent.atomic.AtomicLong;

public final class ElytraFlightSmoother {
    /**
     * The threshold works out to 0.75 per tick and must be strictly exceeded: a speed of 0.8
     * counts as fast, while exactly 0.75 does not.
     */
    public static final double FAST_FLIGHT_SPEED_THRESHOLD = 15.0 / 20.0; // 15 blocks/s; the published velocity is per tick
    public static final double FORWARD_CONE_DEGREES = 45.0;
    public static final double FORWARD_CONE_COSINE = 0.7071067811865476; // cos(45 deg)
    public static final double MIN_DEFER_DISTANCE = 16.0;
    /**
     * Keeping the square lets shouldDefer compare squared distance without taking a square root.
     */
    public static final double MIN_DEFER_DISTANCE_SQUARED = MIN_DEFER_DISTANCE * MIN_DEFER_DISTANCE;

    public enum Priority {
        FORWARD,  // inside the cone of travel: highest mesh-release priority
        NEUTRAL,  // not clearly behind: releases in neutral order
        BEHIND    // substantially behind the player: defer longest
    }

    private static volatile double cameraX;
    private static volatile double cameraY;
    private static volatile double cameraZ;
    private static volatile double velocityX;
    private static volatile double velocityY;
    private static volatile double velocityZ;
    private static volatile double speed;

    /**
     * Both counters only grow, and only resetForTests sets them back to zero.
     */
    private static final AtomicLong FAST_FLIGHT_FRAMES = new AtomicLong();
    private static final AtomicLong DEFERRED_BEHIND = new AtomicLong();

    private ElytraFlightSmoother() {
    }

    public static void publishCamera(double x, double y, double z) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    public static void publishVelocity(double vx, double vy, double vz) {
        velocityX = vx;
        velocityY = vy;
        velocityZ = vz;
        // Speed is cached so isFastFlight does not recompute the magnitude. The fast-flight
        // counter rises once per publish above the threshold, so it counts publishes, not elapsed
        // time.
        speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (isFastFlight()) {
            FAST_FLIGHT_FRAMES.incrementAndGet();
        }
    }

    public static void clearVelocity() {
        velocityX = 0.0;
        velocityY = 0.0;
        velocityZ = 0.0;
        speed = 0.0;
    }

    public static double cameraX() { return cameraX; }
    public static double cameraY() { return cameraY; }
    public static double cameraZ() { return cameraZ; }
    public static double velocityX() { return velocityX; }
    public static double velocityY() { return velocityY; }
    public static double velocityZ() { return velocityZ; }
    public static double speed() { return speed; }

    public static boolean isFastFlight() {
        return speed() > FAST_FLIGHT_SPEED_THRESHOLD;
    }

    static Priority classify(double sx, double sy, double sz, double vx, double vy, double vz) {
        double sl = sx * sx + sy * sy + sz * sz;
        double vl = vx * vx + vy * vy + vz * vz;
        if (sl <= 0.0 || vl <= 0.0) return Priority.NEUTRAL; // under-constrained: defer to neutral order
        double dot = sx * vx + sy * vy + sz * vz;
        // This is the cosine of the angle between the offset and the velocity. Offset (3,0,4) with
        // velocity (1,0,0) gives 0.6, which is NEUTRAL. Offset (0,0,-5) with velocity (0,0,1)
        // gives -1, which is BEHIND.
        double cos = dot / (Math.sqrt(sl) * Math.sqrt(vl));
        if (cos >= FORWARD_CONE_COSINE) return Priority.FORWARD;
        if (cos <= -FORWARD_CONE_COSINE) return Priority.BEHIND;
        return Priority.NEUTRAL;
    }

    public static Priority classify(int sectionX, int sectionY, int sectionZ) {
        // The integer coordinates are subtracted directly from the published camera position, so
        // both must be in the same coordinate space.
        return classify(sectionX - cameraX, sectionY - cameraY, sectionZ - cameraZ,
                velocityX, velocityY, velocityZ);
    }

    public static boolean isInForwardCone(int sectionX, int sectionY, int sectionZ) {
        return classify(sectionX, sectionY, sectionZ) == Priority.FORWARD;
    }

    public static boolean shouldDefer(int sectionX, int sectionY, int sectionZ) {
        if (!isFastFlight()) return false;
        double dx = sectionX - cameraX;
        double dy = sectionY - cameraY;
        double dz = sectionZ - cameraZ;
        if (dx * dx + dy * dy + dz * dz < MIN_DEFER_DISTANCE_SQUARED) return false; // nearby: never defer
        // Only BEHIND defers, while FORWARD and NEUTRAL sections are released normally. A section
        // exactly 16 units away passes the distance check. This method does not touch
        // DEFERRED_BEHIND.
        return classify(dx, dy, dz, velocityX, velocityY, velocityZ) == Priority.BEHIND;
    }

    public static long getFastFlightFrames() { return FAST_FLIGHT_FRAMES.get(); }

    public static long getDeferredBehind() { return DEFERRED_BEHIND.get(); }

    /**
     * shouldDefer does not call this, so the deferred count rises only when a caller reports a
     * deferral separately.
     */
    static void countDeferredBehind() { DEFERRED_BEHIND.incrementAndGet(); }

    public static String describeActivity() {
        return FAST_FLIGHT_FRAMES.get() + " fast-flight frames, " + DEFERRED_BEHIND.get()
                + " sections deferred behind the player";
    }

    /**
     * Everything returns to zero, and because clearVelocity also zeroes speed, isFastFlight is
     * false afterwards.
     */
    public static void resetForTests() {
        cameraX = 0.0;
        cameraY = 0.0;
        cameraZ = 0.0;
        clearVelocity();
        FAST_FLIGHT_FRAMES.set(0);
        DEFERRED_BEHIND.set(0);
    }
}
