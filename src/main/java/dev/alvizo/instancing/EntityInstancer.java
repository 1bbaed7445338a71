/*
 * A process-wide singleton that batches entity instances by key and hands each batch to a caller's
 * render callback through one shared direct buffer. A frame calls beginFrame, then submitEntity
 * for each entity, then flushGroup or flushAll. A flush packs a group into the buffer, invokes the
 * callback, updates the counters and rewinds the group. While the instancer is disabled, every
 * method that checks the flag returns early, and the flushes report zero.
 */
package dev.alvizo.instancing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityInstancer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/EntityInstancer");
    private static final EntityInstancer INSTANCE = new EntityInstancer();

    public static final int MAX_INSTANCES_PER_BATCH = 4096;
    /**
     * 131072 bytes hold 32768 floats, and every group packs into this same buffer.
     */
    public static final int BUFFER_CAPACITY_BYTES = 131072;

    private final AtomicBoolean enabled;
    private final EntityGroupManager groupManager;
    /**
     * Created once in the constructor, and directFloatBuffer views the same memory as floats.
     */
    private ByteBuffer directByteBuffer;
    private FloatBuffer directFloatBuffer;

    private final AtomicLong totalInstancesRendered = new AtomicLong(0);
    private final AtomicLong drawCallsSaved = new AtomicLong(0);
    private final AtomicLong batchesDispatched = new AtomicLong(0);

    private EntityInstancer() {
        this.enabled = new AtomicBoolean(true);
        this.groupManager = new EntityGroupManager();
        allocateBuffers();
    }

    public static EntityInstancer getInstance() {
        return INSTANCE;
    }

    private synchronized void allocateBuffers() {
        if (directByteBuffer == null) {
            directByteBuffer = ByteBuffer.allocateDirect(BUFFER_CAPACITY_BYTES).order(ByteOrder.nativeOrder());
            directFloatBuffer = directByteBuffer.asFloatBuffer();
        }
    }

    public void beginFrame() {
        if (!enabled.get()) return;
        groupManager.beginFrame();
    }

    public void submitEntity(String groupKey, float x, float y, float z, float yaw, float pitch, float scale, int light, int overlay) {
        if (!enabled.get()) return;
        groupManager.submit(groupKey, x, y, z, yaw, pitch, scale, light, overlay);
    }

    /**
     * The buffer handed to render starts at position 0, with its limit at the last packed float.
     * The next flush clears it, so render must read it before returning.
     */
    @FunctionalInterface
    public interface InstancedRenderCallback {
        void render(String groupKey, int count, FloatBuffer packedBuffer);
    }

    public int flushGroup(String groupKey, InstancedRenderCallback renderAction) {
        if (!enabled.get()) return 0;
        EntityGroup group = groupManager.getGroup(groupKey);
        int count = group.getCount();
        if (count <= 0) return 0;

        // clear sets the position to 0 so pack writes from the start. flip then sets the limit to
        // the floats written and rewinds the buffer for the reader.
        directFloatBuffer.clear();
        int packedCount = group.pack(directFloatBuffer);
        directFloatBuffer.flip();

        if (renderAction != null) {
            renderAction.render(groupKey, packedCount, directFloatBuffer);
        }

        totalInstancesRendered.addAndGet(packedCount);
        batchesDispatched.incrementAndGet();
        // A batch of 50 instances counts 49 draw calls saved, and a single instance saves none.
        if (packedCount > 1) {
            drawCallsSaved.addAndGet(packedCount - 1);
        }
        // Rewinding here means a second flush of the same group in one frame returns 0 unless new
        // entities were submitted.
        group.reset();
        return packedCount;
    }

    public int flushAll(InstancedRenderCallback renderAction) {
        if (!enabled.get()) return 0;
        int totalFlushed = 0;
        // Each flushGroup resets its own group, and the count for each group is read before that
        // group is flushed.
        for (EntityGroup group : groupManager.getActiveGroups()) {
            int count = group.getCount();
            if (count > 0) {
                totalFlushed += flushGroup(group.getGroupKey(), renderAction);
            }
        }
        return totalFlushed;
    }

    public EntityGroupManager getGroupManager() {
        return groupManager;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean value) {
        enabled.set(value);
    }

    public long getTotalInstancesRendered() {
        return totalInstancesRendered.get();
    }

    public long getDrawCallsSaved() {
        return drawCallsSaved.get();
    }

    public long getBatchesDispatched() {
        return batchesDispatched.get();
    }

    public void resetMetrics() {
        totalInstancesRendered.set(0);
        drawCallsSaved.set(0);
        batchesDispatched.set(0);
    }
}
