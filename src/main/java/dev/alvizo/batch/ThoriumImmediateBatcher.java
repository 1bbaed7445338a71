package dev.alvizo.batch;

/**
 * Switch and end-of-pass hook for immediate 2D batching.
 *
 * <p>Not wired: no draw is ever routed through a merge decision, so nothing
 * is queued and {@link #flushActiveBatch()} has nothing to submit. The HUD
 * mixins call it at the tail of every HUD pass so that the hook point is in
 * place once a merge decision exists.</p>
 */
public final class ThoriumImmediateBatcher {

    private static volatile boolean enabled = true;

    private ThoriumImmediateBatcher() {}

    public static void setEnabled(boolean enabled) {
        ThoriumImmediateBatcher.enabled = enabled;
    }

    /**
     * Ends the current HUD pass's batch. Does nothing when disabled, and
     * nothing otherwise either: no draw is ever queued, so there is no batch
     * to submit.
     */
    public static void flushActiveBatch() {
        if (!enabled) {
            return;
        }
        // Nothing to submit: the merge decision is never consulted, so no
        // draw has been held back.
    }
}
