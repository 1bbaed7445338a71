package dev.alvizo.core;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.OcclusionGrid;
import dev.alvizo.culling.SectionCullingEngine;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.particle.ThoriumParticleBudget;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects mods that overlap Thorium's territory: competing renderers and
 * shader packs.
 *
 * <p>When a competing renderer is detected and auto-yield is on,
 * {@link #applyYieldToCompetingRenderer()} disables the overlapping Thorium
 * subsystems ({@link AsyncOcclusionCuller}, {@link OcclusionGrid},
 * {@link ThoriumBvhCuller}, {@link SectionCullingEngine} and
 * {@link ThoriumParticleBudget}). The yield is applied at most once per
 * session. When no competing renderer is detected it does nothing.
 */
public final class ThoriumCompatibility {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Compatibility");

    /** Mods that implement their own renderer/culling and would conflict. */
    private static final List<String> COMPETING_RENDERERS = List.of(
            "sodium", "embeddium", "rubidium", "magnesium", "lithium", "oclite", "vibrant");

    /** Mods under which fast-math is forced off. */
    private static final List<String> SHADER_PACKS = List.of(
            "oculus", "iris", "optifine", "continuity");

    private static final AtomicBoolean FAST_MATH_ENABLED = new AtomicBoolean(false);
    private static volatile boolean competingRenderer;
    private static volatile boolean shaderPack;
    /** Gate for competing-renderer auto-yield (default on). */
    private static volatile boolean autoYield = true;
    /** Whether {@link #applyYieldToCompetingRenderer()} has run this session. */
    private static volatile boolean yieldApplied;

    private ThoriumCompatibility() {
    }

    /**
     * Scan the loaded mod list.
     *
     * @param autoYield when {@code true} a later {@link #applyYieldToCompetingRenderer()}
     *                  call yields the overlapping culling subsystems
     */
    public static void detect(boolean autoYield) {
        ThoriumCompatibility.autoYield = autoYield;
        competingRenderer = anyLoaded(COMPETING_RENDERERS);
        shaderPack = anyLoaded(SHADER_PACKS);
        if (shaderPack) {
            // An enabled fast-math setting is dropped (with a warning) when a
            // shader pack is loaded. setFastMathEnabled guards shaderPack too,
            // so later toggles cannot re-enable it.
            if (FAST_MATH_ENABLED.getAndSet(false)) {
                LOGGER.warn("A shader pack is loaded - Thorium's fast-math overrides were disabled.");
            }
            LOGGER.info("Shader pack detected: fast-math overrides are off.");
        }
        if (competingRenderer) {
            LOGGER.info("Competing renderer detected - Thorium yields the overlapping "
                    + "culling subsystems (auto-yield {}).", autoYield ? "on" : "off");
        }
    }

    private static boolean anyLoaded(List<String> modIds) {
        // Detection must never take the mod down: any loader failure counts
        // as "not loaded".
        try {
            FabricLoader loader = FabricLoader.getInstance();
            for (String id : modIds) {
                if (loader.isModLoaded(id)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // Fall through to "not loaded".
        }
        return false;
    }

    public static boolean hasCompetingRenderer() {
        return competingRenderer;
    }

    public static boolean hasShaderPack() {
        return shaderPack;
    }

    public static boolean isFastMathEnabled() {
        return FAST_MATH_ENABLED.get();
    }

    /**
     * Set the fast-math override flag. An attempt to enable fast-math while a
     * shader pack is loaded is refused.
     *
     * @param enabled desired flag value (forced off under a shader pack)
     */
    public static void setFastMathEnabled(boolean enabled) {
        FAST_MATH_ENABLED.set(enabled && !shaderPack);
    }

    /** Whether competing-renderer auto-yield is enabled. Default on. */
    public static boolean isAutoYieldEnabled() {
        return autoYield;
    }

    /**
     * Enable or disable competing-renderer auto-yield. Takes effect on the next
     * {@link #applyYieldToCompetingRenderer()} call; an already applied yield is
     * not undone.
     *
     * @param enabled desired gate value
     */
    public static void setAutoYieldEnabled(boolean enabled) {
        autoYield = enabled;
    }

    /** Whether this session's competing-renderer yield has been applied. */
    public static boolean isYieldApplied() {
        return yieldApplied;
    }

    /**
     * Yield the Thorium subsystems that overlap a competing renderer. Applied
     * at most once per session, and only when a competing renderer is detected
     * and auto-yield is on; otherwise a no-op.
     */
    public static void applyYieldToCompetingRenderer() {
        if (!autoYield || !competingRenderer || yieldApplied) {
            return;
        }
        yieldApplied = true;
        // A failure here is logged rather than taking the mod down; subsystems
        // after the failing one stay active.
        try {
            AsyncOcclusionCuller.setEnabled(false);
            OcclusionGrid.setEnabled(false);
            ThoriumBvhCuller.setEnabled(false);
            SectionCullingEngine.setEnabled(false);
            ThoriumParticleBudget.setEnabled(false);
            LOGGER.info("Yielded entity/block-entity/particle culling, the occlusion "
                    + "grid, the BVH cluster culler and the section culler to the competing renderer.");
        } catch (Throwable failure) {
            LOGGER.warn("Could not yield the culling subsystems: {}", failure.toString());
        }
    }
}
