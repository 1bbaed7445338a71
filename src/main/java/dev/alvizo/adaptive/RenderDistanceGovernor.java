package dev.alvizo.adaptive;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The glue between {@link AdaptiveDistanceController} (pure policy) and the game's
 * {@code renderDistance} option on {@link Options}.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>install the controller's distance sink so accepted decisions reach the live
 *       value, and seed the controller from the player's configured render distance;</li>
 *   <li>detect user intervention: if {@link Options#renderDistance()}
 *       changes outside Thorium's own writes (i.e. the player touched the video settings slider in
 *       vanilla's options screen), the governor disengages for
 *       {@link #USER_OVERRIDE_MILLIS} instead of fighting them frame after frame.</li>
 * </ul></p>
 */
public final class RenderDistanceGovernor {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/RenderDistance");

    /** How long a user-initiated render-distance change pauses the governor. */
    public static final long USER_OVERRIDE_MILLIS = 60_000L;

    private static volatile int lastKnownDistance = -1;
    private static volatile long userOverrideUntilMillis = 0L;

    private RenderDistanceGovernor() {}

    /** Wires the controller's distance sink and seeds state from the game options. */
    public static void install() {
        AdaptiveDistanceController controller = AdaptiveDistanceController.getInstance();
        controller.setDistanceConsumer(RenderDistanceGovernor::apply);

        int configured = currentDistance();
        if (configured > 0) {
            lastKnownDistance = configured;
            // Start the controller at the user's real setting, not its compiled
            // default, so the first adjustments move from where the game stands.
            controller.setCurrentDistance(configured);
        }
    }

    /**
     * Sink for controller decisions: writes the distance to the game options
     * and records the value actually applied.
     */
    private static void apply(int distance) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.options == null) return;
            mc.options.renderDistance().set(distance);
            int applied = mc.options.renderDistance().get();
            lastKnownDistance = applied;
            LOGGER.info("Adaptive render distance applied: {} chunks", applied);
        } catch (Throwable t) {
            LOGGER.warn("Could not apply adaptive render distance: {}", t.toString());
        }
    }

    /**
     * Detects player edits made through vanilla's options screen and turns
     * them into an override window. Cheap: one int read, no allocation.
     */
    public static void pollUserOverride() {
        int current = currentDistance();
        if (current <= 0 || current == lastKnownDistance) return;
        // The live value moved without going through apply(): treat it as a
        // player edit and disengage.
        lastKnownDistance = current;
        userOverrideUntilMillis = System.currentTimeMillis() + USER_OVERRIDE_MILLIS;
        AdaptiveDistanceController.getInstance().setCurrentDistance(current);
        LOGGER.info("Render distance changed outside Thorium ({} chunks) - adaptive governor "
                + "yields for {}s", current, USER_OVERRIDE_MILLIS / 1000L);
    }

    /** Whether a recent vanilla-options edit is holding the distance. */
    public static boolean isUserOverrideActive() {
        return System.currentTimeMillis() < userOverrideUntilMillis;
    }

    /** Current configured render distance, or {@code -1} when the game is not ready. */
    public static int currentDistance() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.options == null) return -1;
            Options options = mc.options;
            return options.renderDistance().get();
        } catch (Throwable t) {
            return -1;
        }
    }
}
