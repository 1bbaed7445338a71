/*
 * Raises Java thread priorities for the Minecraft render thread and for named server and worker
 * threads. boostActiveMinecraftThreads climbs from the current thread group to the root,
 * enumerates the live threads and sends each one, by name, to tuneRenderThread or
 * tuneWorkerThread. Both tuners only raise a priority and never lower it, and each logs only on
 * its first call per process, through its own flag. Render failures are logged, while worker and
 * enumeration failures are swallowed.
 */
package dev.alvizo.core;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadGovernor {

    /**
     * NORM_PRIORITY is 5, so both targets are 10, which equals Thread.MAX_PRIORITY.
     */
    public static final int RENDER_TARGET_PRIORITY = Thread.NORM_PRIORITY + 5;

    public static final int WORKER_TARGET_PRIORITY = Thread.NORM_PRIORITY + 5;

    private static final Logger LOGGER = LoggerFactory.getLogger("AlviZo/Threads");
    private static final AtomicBoolean RENDER_REPORTED = new AtomicBoolean();
    private static final AtomicBoolean WORKER_REPORTED = new AtomicBoolean();

    private ThreadGovernor() {
    }

    /**
     * The max keeps any higher existing priority; with a target of 10, a thread at 7 goes to 10
     * and a thread at 10 is left alone.
     */
    public static int targetPriority(int currentPriority) {
        return Math.max(currentPriority, RENDER_TARGET_PRIORITY);
    }

    public static void tuneRenderThread(Thread renderThread) {
        if (renderThread == null) {
            return;
        }
        try {
            int before = renderThread.getPriority();
            int target = targetPriority(before);
            if (target != before) {
                renderThread.setPriority(target);
            }
            // compareAndSet lets exactly one caller log, even when calls race; later calls tune
            // silently.
            if (RENDER_REPORTED.compareAndSet(false, true)) {
                // The priority is read back rather than taken from target, because setPriority
                // caps the value at the thread group's maximum, so the logged value can fall below
                // 10.
                LOGGER.info("Render thread '{}' priority elevated: {} -> {}",
                        renderThread.getName(), before, renderThread.getPriority());
            }
        } catch (SecurityException restricted) {
            LOGGER.warn("Could not elevate render thread priority: {}", restricted.getMessage());
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            LOGGER.warn("Render thread priority adjustment rejected: {}", invalid.getMessage());
        }
    }

    public static void tuneWorkerThread(Thread workerThread) {
        if (workerThread == null) return;
        try {
            int before = workerThread.getPriority();
            int target = Math.max(before, WORKER_TARGET_PRIORITY);
            if (target != before) {
                workerThread.setPriority(target);
            }
            // Only the first worker tuned is named in the log, even though several pools may be
            // raised.
            if (WORKER_REPORTED.compareAndSet(false, true)) {
                LOGGER.info("Worker thread pool '{}' priority elevated: {} -> {}",
                        workerThread.getName(), before, workerThread.getPriority());
            }
        } catch (Throwable ignored) {
            // Priority changes may be refused; the thread keeps its current priority
        }
    }

    public static void boostActiveMinecraftThreads() {
        try {
            ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
            // Climbing to the root makes the enumeration cover every group, not only the caller's.
            while (rootGroup.getParent() != null) {
                rootGroup = rootGroup.getParent();
            }

            // Headroom for threads started while enumerating
            Thread[] threads = new Thread[rootGroup.activeCount() + 32];
            // enumerate returns how many threads it stored and silently drops any beyond the array
            // length, so threads started after activeCount beyond the 32 spare slots would be
            // missed.
            int count = rootGroup.enumerate(threads, true);

            for (int i = 0; i < count; i++) {
                Thread t = threads[i];
                if (t == null) continue;
                String name = t.getName();
                if (name == null) continue;

                // Render names match exactly, ignoring case; worker pools match by case-sensitive
                // prefix, while "Server thread" matches exactly, ignoring case.
                if (name.equalsIgnoreCase("Render thread") || name.equalsIgnoreCase("Minecraft main thread")) {
                    tuneRenderThread(t);
                } else if (name.startsWith("Server-Worker-") || name.startsWith("Worker-Main-")
                        || name.startsWith("IO-Worker-") || name.equalsIgnoreCase("Server thread")) {
                    tuneWorkerThread(t);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
