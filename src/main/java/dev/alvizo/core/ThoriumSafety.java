package dev.alvizo.core;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master safety switch.
 *
 * <p>Two sources feed the flag: the system property
 * {@code alvizo.safeMode} (read by {@link #refreshPropertySafeMode()})
 * and a config-driven flag ({@link #setConfigSafeMode(boolean)}). Safe mode
 * is on while either source is on.
 */
public final class ThoriumSafety {

    /** System property that forces full safe mode. */
    public static final String SAFE_MODE_PROPERTY = "alvizo.safeMode";

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Safety");

    private static final AtomicBoolean PROPERTY_SAFE_MODE = new AtomicBoolean();
    private static final AtomicBoolean CONFIG_SAFE_MODE = new AtomicBoolean();
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    private ThoriumSafety() {
    }

    /**
     * The aggregated kill-switch: the OR of the system-property source and the
     * config source.
     *
     * @return {@code true} if any safe-mode source is currently engaged
     */
    public static boolean isSafeMode() {
        return PROPERTY_SAFE_MODE.get() || CONFIG_SAFE_MODE.get();
    }

    /**
     * Re-read the system property and update the property source. The flag is
     * only written when its value changes.
     */
    public static void refreshPropertySafeMode() {
        boolean value = Boolean.getBoolean(SAFE_MODE_PROPERTY);
        if (PROPERTY_SAFE_MODE.compareAndSet(!value, value)) {
            logOnce(value);
        }
    }

    /**
     * Set the config-driven safe-mode flag.
     *
     * @param value {@code true} to engage config-driven safe mode
     */
    public static void setConfigSafeMode(boolean value) {
        if (CONFIG_SAFE_MODE.compareAndSet(!value, value)) {
            logOnce(value);
        }
    }

    /**
     * Re-read the system property source and return whether safe mode is now
     * on.
     */
    public static boolean refreshPropertySafeModeAndCheck() {
        refreshPropertySafeMode();
        return isSafeMode();
    }

    // Logs the safe-mode warning on the first state change only.
    private static void logOnce(boolean now) {
        if (!LOGGED.compareAndSet(false, true)) {
            return;
        }
        if (now) {
            LOGGER.warn("Thorium SAFE MODE is ON - every mixin and optimisation is disabled.");
            LOGGER.warn("Thorium is not the cause of any crash while safe mode is active.");
        }
    }
}
