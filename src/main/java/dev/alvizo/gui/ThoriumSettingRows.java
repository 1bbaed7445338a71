/*
 * Builds the rows of a three-tab settings screen (General, Performance, Advanced), each row
 * pairing a title, a status supplier and a click action with its control type, enabled supplier,
 * description and badge. The suppliers and actions read and change static state held by other
 * subsystems, so a row shows whatever that state is when it is evaluated, not when the list was
 * built. Some click actions also write a config key and call saveNow; others change only the
 * running state. Rows backed by a feature toggle are all built by featureRow, which takes its
 * titles from a map filled once in the static initializer. Every builder returns an unmodifiable
 * list and builds new row objects on each call.
 */
package dev.alvizo.gui;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.anim.ThoriumEntityLodThrottler;
import dev.alvizo.audio.ThoriumSoundGovernor;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.core.ThoriumCompatibility;
import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.core.ThreadGovernor;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.discord.ThoriumDiscordInvite;
import dev.alvizo.frame.ThoriumFramePacer;
import dev.alvizo.memory.ThoriumMemoryOptimizer;
import dev.alvizo.particle.ThoriumParticleBudget;
import dev.alvizo.texture.ThoriumTextureThrottler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Data-driven control rows for the Thorium settings screen. A row is plain data,
 * and every screen interaction is a lambda that receives a callback for updating
 * the row's status text. Each row's status getter and click action live together.
 */
public final class ThoriumSettingRows {

    /** How a row's value is changed and presented. */
    public enum ControlType { CHECKBOX, CYCLE, ACTION }

    /** A click handler. Receives the callback to update the status text with. */
    @FunctionalInterface
    public interface RowAction {
        /**
         * The action gets the status-text callback from the screen. Some actions push their new
         * text through it right away (AFK timeout, weather, RAM purge, unwired features); others
         * never call it and only change state, leaving the status supplier as the only source of
         * their text.
         */
        void run(Consumer<String> setStatus);
    }

    /** One control row. */
    public record Spec(
            String title,
            Supplier<String> status,
            ControlType controlType,
            Supplier<Boolean> enabled,
            RowAction onClick,
            String description,
            String impactBadge) { }

    /**
     * AFK timeouts in seconds, in ascending order. The AFK row's click relies on that order: it
     * picks the first entry larger than the current value, so sorting these differently would make
     * the cycle skip values.
     */
    private static final int[] AFK_TIMEOUT_CYCLE = {30, 60, 120, 300};

    /** Titles of the rows backed directly by a feature toggle. */
    private static final Map<ThoriumFeatureToggles.Feature, String> FEATURE_TITLES =
            new EnumMap<>(ThoriumFeatureToggles.Feature.class);

    static {
        // EnumMap keeps one title per Feature constant. A feature with no entry here gets a null
        // title from both titleOf and featureRow, so each feature passed to featureRow needs a
        // line in this block.
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.AFK_ECO, "AFK Battery & Power Saver");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.REFLEX, "Ultra Low-Latency Reflex");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.STUTTER_ALERT, "Instant Lag Spike Alert");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.MOB_FARM, "Mob Farm Optimizer");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.STORAGE_ITEM_FRAMES, "Storage & Item Frame Culling");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.ELYTRA_SMOOTHER, "Elytra Flight Smoother");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.EXPLOSION_SHIELD, "Explosion & Firework Shield");
        FEATURE_TITLES.put(ThoriumFeatureToggles.Feature.CLEAN_WATER_FOG, "Clean Water & Fast Fog");
    }

    /**
     * Only static builders live here, so the class is never instantiated.
     */
    private ThoriumSettingRows() {
    }

    /** Title of the row for a feature. */
    public static String titleOf(ThoriumFeatureToggles.Feature feature) {
        // Looks the title up in FEATURE_TITLES. A feature without an entry, or a null argument,
        // yields null rather than an exception, because EnumMap.get returns null for both.
        return FEATURE_TITLES.get(feature);
    }

    /** The General tab rows. */
    public static List<Spec> generalRows(Runnable openDiscord) {
        // Row order in this list is the order the rows are built in. The openDiscord runnable is
        // captured and run only by the Community Discord row's click, so nothing here decides how
        // the invite is opened.
        return List.of(
                new Spec("Nuclear Performance HUD",
                        () -> ThoriumGuiManager.isHudEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumGuiManager::isHudEnabled,
                        status -> ThoriumGuiManager.setHudEnabled(!ThoriumGuiManager.isHudEnabled()),
                        "Live In-Game HUD displaying real-time FPS, frametime stability score, "
                                + "and a 128-sample micro-stutter graph. (Hotkey: F6)",
                        "★ Real-Time Telemetry"),
                new Spec("Extreme FPS Mode",
                        () -> AsyncOcclusionCuller.isExtremeFpsMode() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        AsyncOcclusionCuller::isExtremeFpsMode,
                        status -> {
                            // Flips the culler's extreme mode by reading its current value and
                            // passing back the negation, so repeated clicks alternate ON and OFF.
                            AsyncOcclusionCuller.setExtremeFpsMode(!AsyncOcclusionCuller.isExtremeFpsMode());
                            // A manual change means the settings no longer match a named preset,
                            // so the preset key is set to CUSTOM right after the toggle.
                            markPresetCustom();
                        },
                        "Maximizes framerates by bypassing expensive cosmetic sky passes, "
                                + "distant particles, and weather load. (Hotkey: F7)",
                        "★ Extreme FPS Gain"),
                featureRow(ThoriumFeatureToggles.Feature.AFK_ECO,
                        "Stealth AFK: when the window loses focus or you stop touching the mouse for a "
                                + "while, the client throttles itself to 10 FPS and parks the CPU instead "
                                + "of burning battery.",
                        "🔋 Up To 75% Less Power"),
                new Spec("AFK Idle Timeout",
                        () -> ThoriumFeatureToggles.getAfkTimeoutSeconds() + "s",
                        ControlType.CYCLE,
                        () -> ThoriumFeatureToggles.isAfkEcoEnabled(),
                        status -> {
                            // Reads the timeout live on every click instead of caching it, so a
                            // change made elsewhere still advances from the right value.
                            int current = ThoriumFeatureToggles.getAfkTimeoutSeconds();
                            // The first entry is also the wrap-around default. If no entry exceeds
                            // the current value, next keeps 30. For example, 60 gives 120, 300
                            // gives 30, a value outside the array such as 90 gives 120, and 0
                            // gives 30.
                            int next = AFK_TIMEOUT_CYCLE[0];
                            for (int candidate : AFK_TIMEOUT_CYCLE) {
                                if (candidate > current) {
                                    next = candidate;
                                    break;
                                }
                            }
                            if (next == current) {
                                // Already at the largest value: wrap to the smallest one.
                                next = AFK_TIMEOUT_CYCLE[0];
                            }
                            // The new timeout is stored first and then echoed to the screen as,
                            // for example, "120s", the same format the status supplier produces.
                            ThoriumFeatureToggles.setAfkTimeoutSeconds(next);
                            status.accept(next + "s");
                        },
                        "How long the game may sit untouched before AFK Eco kicks in. Longer is "
                                + "safer for long alt-tab sessions, shorter saves the most power.",
                        "🔋 Idle Detection"),
                featureRow(ThoriumFeatureToggles.Feature.REFLEX,
                        "Drains the mouse and the keyboard again at the very end of the frame, right "
                                + "before the camera matrix is built. Movement you made while the frame was "
                                + "working is applied to the frame you are looking at, not to the next one.",
                        "⚡ Same-Frame Input"),
                featureRow(ThoriumFeatureToggles.Feature.STUTTER_ALERT,
                        "The Nuclear Stutter Hunter breaks every freeze down into its dominant phase - "
                                + "garbage collection, mob animation, chunk upload - and tells you which one "
                                + "caused it.",
                        "🎯 Freeze Attribution"),
                new Spec("Zero-Jitter Frame Pacing",
                        () -> ThoriumFramePacer.isEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumFramePacer::isEnabled,
                        status -> ThoriumFramePacer.setEnabled(!ThoriumFramePacer.isEnabled()),
                        "High-precision micro-sleep frame pacer. Delivers butter-smooth frame intervals "
                                + "and drastically improves 1% low FPS.",
                        "⚡ Smooth Frametimes"),
                new Spec("Target FPS Cap",
                        () -> ThoriumFramePacer.getTargetFps() <= 0
                                ? "UNCAPPED"
                                : ThoriumFramePacer.getTargetFps() + " FPS",
                        ControlType.CYCLE,
                        ThoriumFramePacer::isEnabled,
                        status -> {
                            // ThoriumFramePacer.nextTargetFps decides the step from the current
                            // cap. The status supplier shows UNCAPPED for any value of zero or
                            // less and "N FPS" otherwise. This row's enabled supplier follows
                            // ThoriumFramePacer.isEnabled, the same flag the pacing row above
                            // toggles.
                            int next = ThoriumFramePacer.nextTargetFps(ThoriumFramePacer.getTargetFps());
                            ThoriumFramePacer.setTargetFps(next);
                            // The value is applied live and then stored under
                            // frame.pacer.targetFps. setInt comes before saveNow so that the saved
                            // file already holds the new cap.
                            ThoriumConfig.get().setInt("frame.pacer.targetFps", next);
                            ThoriumConfig.get().saveNow();
                        },
                        "Caps the client to a fixed framerate using the hybrid sleep-spin pacer. "
                                + "Uncapped lets the game run as fast as the hardware allows.",
                        "⚡ Frame Cap"),
                new Spec("Community Discord",
                        () -> "OPEN INVITE",
                        ControlType.ACTION,
                        () -> Boolean.TRUE,
                        status -> openDiscord.run(),
                        "Opens the Thorium community server in your browser for early builds, "
                                + "tuning help and release notes.",
                        "★ Join The Community"),
                new Spec("Invite On First Launch",
                        () -> ThoriumDiscordInvite.isEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumDiscordInvite::isEnabled,
                        status -> ThoriumDiscordInvite.setEnabled(!ThoriumDiscordInvite.isEnabled()),
                        "Shows the community invite once on the main menu. It never appears again "
                                + "after it has been shown or dismissed.",
                        "⚡ One-Time Invite"),
                new Spec("Input Turn Counter",
                        () -> "NOT AVAILABLE",
                        ControlType.ACTION,
                        () -> Boolean.FALSE,
                        status -> status.accept("NOT AVAILABLE"),
                        "Telemetry only: the input pacer counts mouse turns but has no timing logic, "
                                + "so this switch cannot change anything. The Ultra Low-Latency Reflex "
                                + "above is the real low-latency feature.",
                        "📊 Telemetry Only"));
    }

    /**
     * The Performance tab. {@code gpuUploadBudget} decides the chunk-upload row:
     * without it, the row describes the build-order pacer instead of an upload cap.
     */
    public static List<Spec> performanceRows(boolean gpuUploadBudget) {
        // Built in an ArrayList rather than with List.of because exactly one of two chunk-upload
        // rows is chosen at run time from gpuUploadBudget.
        List<Spec> rows = new ArrayList<>();
        // A plain toggle: the click negates the throttler's current enabled flag and writes no
        // config key here.
        rows.add(new Spec("Entity Animation LOD",
                () -> ThoriumEntityLodThrottler.isEnabled() ? "ON" : "OFF",
                ControlType.CHECKBOX,
                ThoriumEntityLodThrottler::isEnabled,
                status -> ThoriumEntityLodThrottler.setEnabled(!ThoriumEntityLodThrottler.isEnabled()),
                "Throttles skeletal bone animation updates for distant entities. Yields massive "
                        + "60-80% CPU load reduction around mob farms & villages.",
                "★ 60-80% Entity CPU Gain"));
        // Goes through featureRow, so while MOB_FARM is not wired the row reads NOT AVAILABLE and
        // its click changes nothing.
        rows.add(featureRow(ThoriumFeatureToggles.Feature.MOB_FARM,
                "Detects a dense mob cluster and recomputes the animation of the mobs you are not "
                        + "looking at only one frame out of three, so a pen of thirty zombies costs "
                        + "a third of the bone work.",
                "★ Mob Farm CPU Relief"));
        // Another plain toggle with no config write, same negate-the-current-flag pattern as the
        // entity LOD row.
        rows.add(new Spec("Dual-Stage BVH Occlusion",
                () -> ThoriumBvhCuller.isEnabled() ? "ON" : "OFF",
                ControlType.CHECKBOX,
                ThoriumBvhCuller::isEnabled,
                status -> ThoriumBvhCuller.setEnabled(!ThoriumBvhCuller.isEnabled()),
                "Hierarchical bounding-box culler using fast O(1) spatial hashing to discard "
                        + "off-screen chunks and mobs before GPU draw calls.",
                "★ Reduced Draw Calls"));
        // Feature row for STORAGE_ITEM_FRAMES; its title comes from FEATURE_TITLES.
        rows.add(featureRow(ThoriumFeatureToggles.Feature.STORAGE_ITEM_FRAMES,
                "Skips the rendering of chests, shulker boxes and item frames that are sealed "
                        + "inside other blocks or too far away to matter. The container you are "
                        + "looking at is never skipped.",
                "★ Storage Room Relief"));
        // Feature row for ELYTRA_SMOOTHER; while the feature is not wired, its click only sets the
        // status text.
        rows.add(featureRow(ThoriumFeatureToggles.Feature.ELYTRA_SMOOTHER,
                "While you are flying fast, the chunk sections behind your flight vector are held "
                        + "back and the ones in front of you are built first, so the world keeps up "
                        + "with you instead of stalling behind. A section that has waited for half a "
                        + "second is always released.",
                "⚡ No Elytra Hitching"));
        // Feature row for EXPLOSION_SHIELD, built the same way as the other feature rows.
        rows.add(featureRow(ThoriumFeatureToggles.Feature.EXPLOSION_SHIELD,
                "Caps the particle flood of TNT chains, wither spawns and firework shows so a single "
                        + "explosion cannot freeze the frame. The explosion flash always survives.",
                "★ No Particle Freeze"));
        rows.add(new Spec("Animated Texture Throttler",
                () -> {
                    // The divider is read even while the throttler is off, but it is shown only
                    // when enabled, as "2x Rate", "4x Rate" or "8x Rate"; otherwise the text is
                    // OFF.
                    int divider = ThoriumTextureThrottler.getThrottleDivider();
                    return ThoriumTextureThrottler.isEnabled() ? divider + "x Rate" : "OFF";
                },
                ControlType.CYCLE,
                ThoriumTextureThrottler::isEnabled,
                status -> {
                    // OFF -> 2x -> 4x -> 8x -> OFF, the same cycle the display describes.
                    if (!ThoriumTextureThrottler.isEnabled()) {
                        // Turning the throttler on always sets the divider to 2, so the cycle
                        // restarts at 2 whatever divider was left from before it was switched off.
                        ThoriumTextureThrottler.setEnabled(true);
                        ThoriumTextureThrottler.setThrottleDivider(2);
                    } else {
                        // Steps 2 to 4 and 4 to 8. Any other value, meaning 8 or an unexpected one
                        // such as 3 or 16, falls through to switching the throttler off. The
                        // divider is left unchanged then, and the next enable resets it to 2.
                        int current = ThoriumTextureThrottler.getThrottleDivider();
                        if (current == 2) {
                            ThoriumTextureThrottler.setThrottleDivider(4);
                        } else if (current == 4) {
                            ThoriumTextureThrottler.setThrottleDivider(8);
                        } else {
                            ThoriumTextureThrottler.setEnabled(false);
                        }
                    }
                },
                "Throttles PCIe transfer rate of fluid, fire, and portal animations to save VRAM "
                        + "transfer bandwidth when not directly viewed.",
                "⚡ VRAM Bandwidth Saver"));
        // Both branches add a row with the same title and the same toggle. Only the status label
        // ("2.5ms Cap" versus "Flight Order") and the description differ, and exactly one of them
        // is added.
        if (gpuUploadBudget) {
            rows.add(new Spec("Chunk Upload Pacer",
                    () -> ThoriumChunkUploadPacer.isEnabled() ? "2.5ms Cap" : "OFF",
                    ControlType.CYCLE,
                    ThoriumChunkUploadPacer::isEnabled,
                    status -> ThoriumChunkUploadPacer.setEnabled(!ThoriumChunkUploadPacer.isEnabled()),
                    "Budgets chunk mesh VBO uploads per frame (2.5 ms, at most 8 sections) so "
                            + "crossing a chunk border never freezes the frame. While you are "
                            + "flying fast it also builds the sections you are flying towards "
                            + "first.",
                    "⚡ Zero Chunk Hitching"));
        } else {
            // Without an upload budget the same ThoriumChunkUploadPacer switch is presented as
            // build ordering, so a click flips exactly the flag the other branch would flip.
            rows.add(new Spec("Chunk Upload Pacer",
                    () -> ThoriumChunkUploadPacer.isEnabled() ? "Flight Order" : "OFF",
                    ControlType.CYCLE,
                    ThoriumChunkUploadPacer::isEnabled,
                    status -> ThoriumChunkUploadPacer.setEnabled(!ThoriumChunkUploadPacer.isEnabled()),
                    "The 26.x pipeline copies every chunk mesh into shared GPU buffers in one "
                            + "go, so the upload itself cannot be split. Thorium therefore "
                            + "budgets the section builds instead: the sections you are flying "
                            + "towards are built first, the ones behind you wait their turn.",
                    "⚡ Zero Chunk Hitching"));
        }
        // Its enabled supplier is always FALSE, and the click only sets the status text to NOT
        // AVAILABLE. No subsystem state is read or changed by this row.
        rows.add(new Spec("Immediate HUD Batching",
                () -> "NOT WIRED",
                ControlType.ACTION,
                () -> Boolean.FALSE,
                status -> status.accept("NOT AVAILABLE"),
                "Not available yet: the batcher is flushed every frame, but nothing consults its "
                        + "merge decision, so this switch cannot change anything.",
                "★ Fast UI Drawing"));
        // List.copyOf returns an unmodifiable copy, so callers cannot add, remove or reorder rows
        // in the returned list. The ArrayList itself is not exposed.
        return List.copyOf(rows);
    }

    /**
     * The Advanced tab. Switches that need persisting write their config value and
     * save once, in their click action.
     */
    public static List<Spec> advancedRows() {
        // The toggles in this tab that persist compute the new value once and then apply it to the
        // subsystem, the config key and the saved file in that order, so the three always agree.
        return List.of(
                new Spec("Fast Math Overrides",
                        () -> ThoriumCompatibility.isFastMathEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumCompatibility::isFastMathEnabled,
                        status -> {
                            // next is computed once and reused below, so the live flag and the
                            // stored math.fast.enabled value cannot diverge within a click.
                            boolean next = !ThoriumCompatibility.isFastMathEnabled();
                            ThoriumCompatibility.setFastMathEnabled(next);
                            // setBoolean only updates the config value; saveNow on the following
                            // line writes it out, so each click persists at once.
                            ThoriumConfig.get().setBoolean("math.fast.enabled", next);
                            ThoriumConfig.get().saveNow();
                        },
                        "Replaces Minecraft's sin/cos/invSqrt with a lookup table. Faster but less "
                                + "precise, so it is disabled automatically while a shader pack is loaded.",
                        "⚡ Fast Math"),
                new Spec("Auto-Yield to Sodium",
                        () -> ThoriumCompatibility.isAutoYieldEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumCompatibility::isAutoYieldEnabled,
                        status -> {
                            // Same pattern as fast math, stored under compat.autoYield.
                            boolean next = !ThoriumCompatibility.isAutoYieldEnabled();
                            ThoriumCompatibility.setAutoYieldEnabled(next);
                            ThoriumConfig.get().setBoolean("compat.autoYield", next);
                            ThoriumConfig.get().saveNow();
                        },
                        "Disables Thorium's own culling when a competing renderer such as Sodium is "
                                + "installed, so the two never fight over visibility.",
                        "⚡ Coexist With Sodium"),
                new Spec("Adaptive Render Distance",
                        () -> AdaptiveDistanceController.getInstance().isEnabled()
                                ? "ON (" + AdaptiveDistanceController.getInstance().getCurrentDistance() + "ch)"
                                : "OFF",
                        ControlType.CHECKBOX,
                        () -> AdaptiveDistanceController.getInstance().isEnabled(),
                        status -> {
                            // Both the status and the toggle go through
                            // AdaptiveDistanceController.getInstance(). While enabled, the status
                            // also shows the controller's current distance, for example "ON
                            // (12ch)". The new flag is stored under adaptive.distance.enabled and
                            // saved at once.
                            boolean next = !AdaptiveDistanceController.getInstance().isEnabled();
                            AdaptiveDistanceController.getInstance().setEnabled(next);
                            ThoriumConfig.get().setBoolean("adaptive.distance.enabled", next);
                            ThoriumConfig.get().saveNow();
                        },
                        "Lowers the render distance when the framerate falls below the target. It "
                                + "never raises it again on its own, because every change makes the "
                                + "game re-download its whole chunk cache.",
                        "Frame Rate Protection"),
                new Spec("Weather Rendering",
                        () -> ThoriumFeatureToggles.getWeatherMode().name(),
                        ControlType.CYCLE,
                        () -> Boolean.TRUE,
                        status -> {
                            // WeatherMode.next() decides the order of the cycle. The row shows the
                            // enum constant's name both from its supplier and from the callback
                            // pushed on click.
                            ThoriumFeatureToggles.WeatherMode next =
                                    ThoriumFeatureToggles.getWeatherMode().next();
                            ThoriumFeatureToggles.setWeatherMode(next);
                            status.accept(next.name());
                        },
                        "MINIMAL keeps the rain but drops the thousands of ground splash particles "
                                + "that a downpour spawns - that flood is what costs the frames. OFF "
                                + "removes the rain from your screen; the weather in the world and on "
                                + "the server stays exactly as it is, and so does the rain sound.",
                        "🌧 No-Lag Weather"),
                featureRow(ThoriumFeatureToggles.Feature.CLEAN_WATER_FOG,
                        "Clamps the underwater fog to a short, crisp distance and narrows the "
                                + "distance fog band, so the water reads clean and the horizon "
                                + "resolves sharply. This one is visual only: the fog shader does "
                                + "the same work either way.",
                        "🌊 Crisp Water, Less Fill Rate"),
                new Spec("Safe Mode (Disable Thorium)",
                        () -> ThoriumSafety.isSafeMode() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumSafety::isSafeMode,
                        status -> {
                            // ON here means the mixins are disabled on the next launch.
                            boolean next = !ThoriumSafety.isSafeMode();
                            // The choice is recorded through setConfigSafeMode and under the
                            // safeMode config key, then saved at once so that it is already on
                            // disk for the next launch. The status supplier reads
                            // ThoriumSafety.isSafeMode.
                            ThoriumSafety.setConfigSafeMode(next);
                            ThoriumConfig.get().setBoolean("safeMode", next);
                            ThoriumConfig.get().saveNow();
                        },
                        "Emergency escape hatch. Disables every Thorium mixin and optimisation on "
                                + "the next launch. Turn this on if Thorium causes a crash or a "
                                + "rendering problem on your device.",
                        "🚨 Emergency Disable"),
                new Spec("Sound Engine Governor",
                        () -> ThoriumSoundGovernor.isEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumSoundGovernor::isEnabled,
                        status -> ThoriumSoundGovernor.setEnabled(!ThoriumSoundGovernor.isEnabled()),
                        "Suppresses identical concurrent sound instances on the OpenAL audio thread, "
                                + "preventing audio-induced game micro-freezes.",
                        "⚡ Audio Thread Fix"),
                new Spec("Particle Budget & Culling",
                        () -> ThoriumParticleBudget.isEnabled() ? "ON" : "OFF",
                        ControlType.CHECKBOX,
                        ThoriumParticleBudget::isEnabled,
                        status -> ThoriumParticleBudget.setEnabled(!ThoriumParticleBudget.isEnabled()),
                        "Caps how many particles may be created per budget window and rejects "
                                + "particles that are off-screen, out of range or hidden behind blocks.",
                        "★ Particle Protection"),
                new Spec("Thread Priority Governor",
                        () -> "BOOSTED",
                        ControlType.ACTION,
                        () -> Boolean.TRUE,
                        status -> {
                            // This row is an action, not a toggle: every click calls
                            // boostActiveMinecraftThreads again. The status supplier always
                            // returns BOOSTED, and the click pushes BOOSTED! through the callback.
                            ThreadGovernor.boostActiveMinecraftThreads();
                            status.accept("BOOSTED!");
                        },
                        "Elevates the OS scheduling priority of Minecraft's render thread and "
                                + "background thread pool to prevent CPU starvation.",
                        "⚡ Prioritize Minecraft"),
                new Spec("Purge RAM Now",
                        () -> "CLEAN",
                        ControlType.ACTION,
                        () -> Boolean.TRUE,
                        status -> {
                            // purgeMemoryNow returns a count that is shown with an MB suffix. Any
                            // positive result shows as, for example, "+120 MB"; zero or a negative
                            // value shows NO CHANGE.
                            long freed = ThoriumMemoryOptimizer.purgeMemoryNow();
                            status.accept(freed > 0 ? "+" + freed + " MB" : "NO CHANGE");
                        },
                        "Instantly sweeps native direct memory buffers, drops the culling caches "
                                + "and triggers GC release for background allocations to reclaim RAM.",
                        "⚡ Reclaim System RAM"));
    }

    /**
     * A row whose value is a feature toggle and whose click flips it. A feature that
     * is not wired is not flipped from here: the status says so and the click refuses.
     */
    private static Spec featureRow(ThoriumFeatureToggles.Feature feature, String description, String badge) {
        // The title comes from FEATURE_TITLES, so a feature missing from the static block gets a
        // null title here.
        String title = FEATURE_TITLES.get(feature);
        return new Spec(title,
                () -> !feature.isWired() ? "NOT AVAILABLE" : (feature.isEnabled() ? "ON" : "OFF"),
                ControlType.CHECKBOX,
                () -> feature.isWired() && feature.isEnabled(),
                status -> {
                    // An unwired feature returns before anything is touched: neither the toggle
                    // nor its config key changes, and only the status text is set. The enabled
                    // supplier above reports false for such a feature whatever its stored flag.
                    if (!feature.isWired()) {
                        status.accept("NOT AVAILABLE");
                        return;
                    }
                    // The toggle is flipped first. The config value and the status text then read
                    // feature.isEnabled() again, so both record the state after the flip rather
                    // than a separately computed value.
                    ThoriumFeatureToggles.setEnabled(feature, !feature.isEnabled());
                    ThoriumConfig.get().setBoolean(feature.configKey(), feature.isEnabled());
                    status.accept(feature.isEnabled() ? "ON" : "OFF");
                },
                description,
                badge);
    }

    /** Marks the active preset as custom after a manual change. */
    private static void markPresetCustom() {
        // Called only from the Extreme FPS row. It sets the preset key to CUSTOM and calls no
        // saveNow itself.
        ThoriumConfig.get().setString("preset", "CUSTOM");
    }
}
