package dev.alvizo.texture;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Throttles texture uploads by letting only a share of them through.
 */
public final class ThoriumTextureThrottler {
    private ThoriumTextureThrottler() {}

    // Texture upload state and counters
    private static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    private static final AtomicLong SKIPPED_UPLOADS = new AtomicLong(0);
    private static final AtomicLong TOTAL_UPLOADS = new AtomicLong(0);

    private static volatile int throttleDivider = 2;
    private static volatile long tickCounter = 0L;

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
    }

    public static int getThrottleDivider() {
        return throttleDivider;
    }

    public static void setThrottleDivider(int divider) {
        throttleDivider = Math.max(1, divider);
    }

    public static long getSkippedUploads() {
        return SKIPPED_UPLOADS.get();
    }

    public static long getTotalUploads() {
        return TOTAL_UPLOADS.get();
    }

    public static void resetStats() {
        SKIPPED_UPLOADS.set(0);
        TOTAL_UPLOADS.set(0);
    }

    /**
     * Returns true if this texture upload should go ahead.
     * Every call is counted; rejected uploads are counted as skipped.
     */
    public static boolean shouldUploadTexture(String spriteName, boolean isExtremeFps) {
        if (!ENABLED.get()) {
            TOTAL_UPLOADS.incrementAndGet();
            return true;
        }

        TOTAL_UPLOADS.incrementAndGet();
        long currentTick = ++tickCounter;

        // In extreme FPS mode, allow only every 4th texture upload
        if (isExtremeFps) {
            if ((currentTick & 0x3) != 0) {
                SKIPPED_UPLOADS.incrementAndGet();
                return false;
            }
        } else {
            // Otherwise allow only every throttleDivider-th upload
            if (throttleDivider > 1 && (currentTick % throttleDivider) != 0) {
                SKIPPED_UPLOADS.incrementAndGet();
                return false;
            }
        }

        return true;
    }
}
