package dev.alvizo.lighting;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-blocking asynchronous light engine for Thorium.
 * Processes block and sky light changes off the calling thread
 * utilizing a lock-free concurrent queue and a dedicated background thread.
 */
public final class AsyncLightEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/AsyncLightEngine");
    private static final AsyncLightEngine INSTANCE = new AsyncLightEngine();

    // --- Light Type Enums / Constants ---
    public static final int LIGHT_TYPE_BLOCK = 0;
    public static final int LIGHT_TYPE_SKY = 1;

    // --- Configurations ---
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    // --- Concurrency Infrastructure ---
    private final ConcurrentLinkedQueue<LightTask> taskQueue = new ConcurrentLinkedQueue<>();
    private final AtomicLong queuedUpdates = new AtomicLong(0);
    private final AtomicLong processedUpdates = new AtomicLong(0);
    private final AtomicLong batchesProcessed = new AtomicLong(0);
    
    private Thread workerThread;
    
    // Callback to handle and apply light changes back to the active level/lighting engine
    private volatile LightUpdateConsumer activeConsumer;

    private AsyncLightEngine() {
    }

    public static AsyncLightEngine getInstance() {
        return INSTANCE;
    }

    /** Initializes and runs the background light propagation worker thread. */
    public synchronized void init() {
        if (running.compareAndSet(false, true)) {
            workerThread = new Thread(this::runWorkerLoop, "Thorium-LightEngine");
            workerThread.setDaemon(true);
            workerThread.setPriority(Thread.NORM_PRIORITY);
            workerThread.start();
            LOGGER.info("Async Light Propagation Engine initialized and worker online");
        }
    }

    public void setConsumer(LightUpdateConsumer consumer) {
        this.activeConsumer = consumer;
    }

    /**
     * Enqueues a block/sky light change to be processed asynchronously.
     * @param blockPosKey The packed block position key.
     * @param lightType   Block light or Sky light.
     * @param lightLevel  The target light level.
     */
    public void enqueue(long blockPosKey, int lightType, int lightLevel) {
        if (!enabled.get()) {
            return;
        }
        taskQueue.offer(new LightTask(blockPosKey, lightType, lightLevel));
        queuedUpdates.incrementAndGet();
        
        // Wake the background thread if it is idle
        if (workerThread != null) {
            LockSupport.unpark(workerThread);
        }
    }

    private void runWorkerLoop() {
        while (running.get()) {
            if (!enabled.get() || taskQueue.isEmpty()) {
                // Park the thread to save CPU cycles (spin-wait avoidance)
                LockSupport.parkNanos(10_000_000); // 10ms parking period
                continue;
            }
            
            processBatch(256, activeConsumer);
        }
    }

    /**
     * Processes a batch of light updates from the queue.
     * @param batchSize Maximum number of light updates to process in this batch.
     * @param consumer  Consumer to handle the updates, or null to dry-run/drain.
     * @return The number of updates processed.
     */
    public int processBatch(int batchSize, LightUpdateConsumer consumer) {
        int count = 0;
        LightTask task;
        while (count < batchSize && (task = taskQueue.poll()) != null) {
            if (consumer != null) {
                try {
                    consumer.onLightUpdate(task.blockPosKey, task.lightType, task.lightLevel);
                } catch (Throwable t) {
                    LOGGER.warn("Error processing async light update for pos {}", task.blockPosKey, t);
                }
            }
            count++;
        }
        
        if (count > 0) {
            processedUpdates.addAndGet(count);
            batchesProcessed.incrementAndGet();
        }
        return count;
    }

    /** Shuts down the worker engine gracefully. */
    public synchronized void shutdown() {
        if (running.compareAndSet(true, false)) {
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread = null;
            }
            taskQueue.clear();
        }
    }

    // --- Internal Light Update Task ---
    public static final class LightTask {
        public final long blockPosKey;
        public final int lightType;
        public final int lightLevel;

        public LightTask(long blockPosKey, int lightType, int lightLevel) {
            this.blockPosKey = blockPosKey;
            this.lightType = lightType;
            this.lightLevel = lightLevel;
        }
    }

    @FunctionalInterface
    public interface LightUpdateConsumer {
        void onLightUpdate(long blockPosKey, int lightType, int lightLevel);
    }

    // --- Stats & Controls Getters ---
    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean b) {
        enabled.set(b);
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getPendingCount() {
        return taskQueue.size();
    }

    public long getQueuedUpdates() {
        return queuedUpdates.get();
    }

    public long getProcessedUpdates() {
        return processedUpdates.get();
    }

    public long getBatchesProcessed() {
        return batchesProcessed.get();
    }

    public void clearQueue() {
        taskQueue.clear();
    }
}
