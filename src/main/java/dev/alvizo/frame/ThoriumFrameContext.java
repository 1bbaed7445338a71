package dev.alvizo.frame;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.adaptive.RenderDistanceGovernor;
import dev.alvizo.anim.MobFarmOptimizer;
import dev.alvizo.anim.ThoriumEntityLodThrottler;
import dev.alvizo.bench.BenchmarkCapture;
import dev.alvizo.chunk.ElytraFlightSmoother;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.FrustumCache;
import dev.alvizo.culling.OcclusionGrid;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.telemetry.ThoriumGcWatcher;
import dev.alvizo.telemetry.ThoriumPhaseTimer;
import dev.alvizo.telemetry.ThoriumStutterHunter;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.BlockGetter;

/**
 * The canonical frame clock. Counts client and world frames, measures frame
 * deltas and camera movement, and drives the per-frame components (adaptive
 * render distance, culling, eco mode, frame pacing).
 *
 * <h4>Invariants</h4>
 * <ul>
 * <li>Frame deltas come from {@code System.nanoTime()}.</li>
 * <li>All published fields are {@code volatile}; every counter is an
 * {@code AtomicLong}.</li>
 * <li>While eco mode is active, the GC watcher, frametime tracker, stutter
 * hunter and benchmark capture are skipped.</li>
 * </ul>
 */
public final class ThoriumFrameContext {

    /** Grace period before the adaptive distance algorithm is allowed to act. */
    public static final long ADAPTIVE_WARMUP_NANOS = 10_000_000_000L;

    private static final AtomicLong CLIENT_FRAMES = new AtomicLong();
    private static final AtomicLong WORLD_FRAMES  = new AtomicLong();

    private static volatile long lastClientFrameNanos = System.nanoTime();
    private static volatile long lastWorldFrameNanos  = System.nanoTime();
    private static volatile long lastClientDeltaNanos = 0L;
    private static volatile long lastWorldDeltaNanos  = 0L;
    /** 0 = no level has been seen yet. */
    private static volatile long firstWorldFrameNanos = 0L;
    private static volatile BlockGetter currentLevel = null;

    private static volatile double previousCameraX;
    private static volatile double previousCameraY;
    private static volatile double previousCameraZ;
    private static volatile boolean cameraPrimed;
    private static volatile double lastCameraMovement;

    private ThoriumFrameContext() {}

    /** Called once per client frame. */
    public static void beginClientFrame(boolean levelLoaded, boolean windowFocused) {
        long now = System.nanoTime();
        lastClientDeltaNanos = now - lastClientFrameNanos;
        lastClientFrameNanos = now;
        CLIENT_FRAMES.incrementAndGet();

        // Statisztikák - de csak ha nincs AFK/idle eco módban!
        if (!ThoriumAfkManager.isEcoActive()) {
            ThoriumGcWatcher.poll(now);
            ThoriumFrametimeTracker.recordFrame();
            ThoriumStutterHunter.onFrameEnd(lastClientDeltaNanos,
                    now - lastClientDeltaNanos);
            BenchmarkCapture.captureFrame(
                    lastClientDeltaNanos,
                    ThoriumPhaseTimer.tickNanos(),
                    ThoriumPhaseTimer.entitiesNanos(),
                    ThoriumPhaseTimer.chunkUploadNanos(),
                    ThoriumPhaseTimer.swapNanos(),
                    lastCameraMovement,
                    levelLoaded);
        }

        // Ezeket MINDIG meg kell hívni, függetlenül az AFK state-től.
        ThoriumPhaseTimer.beginFrame(now);
        ThoriumAfkManager.update(now, windowFocused);

        if (levelLoaded) ThoriumFramePacer.paceFrame();
        if (ThoriumAfkManager.isEcoActive()) {
            ThoriumAfkManager.parkEcoFrame();
            // Reset frametime tracker so the idle gap doesn't cause a spike
            ThoriumFrametimeTracker.resetClock();
        }
    }

    /**
     * Called once per world render frame. Camera deltas, culling updates and
     * the adaptive distance algorithm are driven from here.
     */
    public static void beginWorldFrame(double cameraX, double cameraY, double cameraZ,
                                       Frustum frustum, BlockGetter level) {
        long now = System.nanoTime();
        long deltaNanos = now - lastWorldFrameNanos;
        lastWorldFrameNanos = now;
        lastWorldDeltaNanos = deltaNanos;
        WORLD_FRAMES.incrementAndGet();
        ThoriumPhaseTimer.markWorldFrameStart(now);

        if (level != null && level != currentLevel) {
            currentLevel = level;
            firstWorldFrameNanos = now;
        }

        AsyncOcclusionCuller.publishCamera(cameraX, cameraY, cameraZ, level);
        OcclusionGrid.onCameraUpdate(cameraX, cameraY, cameraZ);

        if (cameraPrimed) {
            final double dx = cameraX - previousCameraX;
            final double dy = cameraY - previousCameraY;
            final double dz = cameraZ - previousCameraZ;
            lastCameraMovement = Math.sqrt(dx * dx + dy * dy + dz * dz);
        } else {
            cameraPrimed = true;
            lastCameraMovement = 0.0;
        }
        previousCameraX = cameraX;
        previousCameraY = cameraY;
        previousCameraZ = cameraZ;

        // Publish camera for elytra flight smoothing
        ElytraFlightSmoother.publishCamera(cameraX, cameraY, cameraZ);

        if (frustum != null) {
            FrustumCache.update(frustum);
        }

        ThoriumBvhCuller.onFrameBegin();

        AsyncOcclusionCuller.updateDynamicDistanceScale(deltaNanos);
        AdaptiveDistanceController.getInstance().onFrame(deltaNanos);
        RenderDistanceGovernor.pollUserOverride();
        // Warm-up spans wall-clock time since the level was first seen, not frames.
        if (firstWorldFrameNanos != 0 && now - firstWorldFrameNanos >= ADAPTIVE_WARMUP_NANOS
                && !RenderDistanceGovernor.isUserOverrideActive()) {
            AdaptiveDistanceController.getInstance().checkAndAdjust(System.currentTimeMillis());
        }

        ThoriumEntityLodThrottler.onFrame();
        MobFarmOptimizer.beginFrame();
        if (level != null) {
            ThoriumChunkUploadPacer.releaseDeferredSections();
        }
    }

    public static long clientFrameCount() { return CLIENT_FRAMES.get(); }
    public static long worldFrameCount()  { return WORLD_FRAMES.get(); }
    public static long lastClientDeltaNanos() { return lastClientDeltaNanos; }
    public static long lastWorldDeltaNanos()  { return lastWorldDeltaNanos; }
    public static double lastCameraMovement() { return lastCameraMovement; }
}
