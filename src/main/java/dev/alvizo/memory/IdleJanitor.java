package dev.alvizo.memory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global idle janitor: a single daemon thread that periodically trims every registered pool after
 * a long idle period. Pools keep full hot capacity while in use; once a pool has been idle for two
 * minutes, the janitor returns its pooled direct buffers to the operating system.
 */
public final class IdleJanitor {

    private static final Logger LOGGER = LoggerFactory.getLogger("AlviZo/Janitor");

    public static final long SWEEP_INTERVAL_MILLIS = 60_000L;
    public static final long IDLE_BUDGET_NANOS = 120_000_000_000L;

    private static final List<Trimable> REGISTRY = new CopyOnWriteArrayList<>();
    private static volatile boolean started;

    private IdleJanitor() {}

    public interface Trimable {

        /** System.nanoTime of last activity. */
        long lastUsedNanos();

        /** Releases pooled resources when idle for at least idleBudgetNanos; returns count freed. */
        int trimIdle(long idleBudgetNanos);
    }

    public static void register(Trimable trimable) {
        if (trimable == null) {
            return;
        }
        REGISTRY.add(trimable);
        ensureStarted();
    }

    private static synchronized void ensureStarted() {
        if (started || REGISTRY.isEmpty()) {
            return;
        }
        Thread janitor = new Thread(IdleJanitor::run, "Hyperion-Janitor");
        janitor.setDaemon(true);
        janitor.setPriority(2);
        janitor.start();
        started = true;
    }

    private static void run() {
        while (true) {
            try {
                Thread.sleep(SWEEP_INTERVAL_MILLIS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            int freed = sweepOnce(IDLE_BUDGET_NANOS);
            if (freed > 0) {
                LOGGER.info("Idle janitor returned {} pooled direct buffer(s) to the OS", freed);
            }
        }
    }

    /** Single sweep over every registered pool. */
    public static int sweepOnce(long idleBudgetNanos) {
        int freed = 0;
        for (Trimable trimable : REGISTRY) {
            try {
                freed += trimable.trimIdle(idleBudgetNanos);
            } catch (Throwable failure) {
                // A pool that cannot be trimmed is tolerated, never propagated to the sweep loop.
                LOGGER.debug("Pool trimming failed: {}", failure.toString());
            }
        }
        return freed;
    }
}
