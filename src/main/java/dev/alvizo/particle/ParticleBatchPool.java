package dev.alvizo.particle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 预分配顶点缓冲池，用于粒子批渲染。
 * 将粒子渲染顶点数据放置到对象池直接 {@link java.nio.ByteBuffer} 中，
 * 准备供 GPU 管线消费，避免每帧分配开销。
 */
public final class ParticleBatchPool {

    /** 每 sheet 默认的最大粒子 quad 数量 (可覆盖) */
    public static final int DEFAULT_MAX_QUADS = 8192;

    private final int maxQuads;
    private final ParticleQuad[] quadPool;
    private int poolIndex = 0;
    private final ByteBuffer directByteBuffer;
    private final FloatBuffer directFloatBuffer;

    public ParticleBatchPool() {
        this(DEFAULT_MAX_QUADS);
    }

    public ParticleBatchPool(int maxQuads) {
        // Keeps at least 16 quads, so a zero or negative size still gives a usable pool.
        this.maxQuads = Math.max(16, maxQuads);
        this.quadPool = new ParticleQuad[this.maxQuads];
        for (int i = 0; i < this.maxQuads; i++) {
            quadPool[i] = new ParticleQuad();
        }
        // 直接内存分配，使用 native byte order
        int bufferBytes = this.maxQuads * ParticleQuad.FLOATS_PER_QUAD * Float.BYTES;
        this.directByteBuffer = ByteBuffer.allocateDirect(bufferBytes).order(ByteOrder.nativeOrder());
        // The float view shares the direct memory and takes its native byte order.
        this.directFloatBuffer = directByteBuffer.asFloatBuffer();
    }

    /**
     * 从池中获取下一个空闲 ParticleQuad。
     * 返回的对象在 reset() 之后会被复用。
     * 若池耗尽则反复返回最后一个 quad。
     */
    public ParticleQuad acquire() {
        // Once the pool is exhausted, every call returns the same last quad, so later writers
        // overwrite one another.
        if (poolIndex >= maxQuads) {
            return quadPool[maxQuads - 1];
        }
        return quadPool[poolIndex++];
    }

    /**
     * 获取底层 FloatBuffer，供 GL 流式绑定/直接渲染。
     * 调用前确保所有 quad 已写入对应位置。
     */
    public FloatBuffer getDirectFloatBuffer() {
        return directFloatBuffer;
    }

    /**
     * 重置池以重用，重置位置和内部缓冲状态。
     * 应在每一帧开始时调用。
     */
    public void reset() {
        poolIndex = 0;
        // Only position and limit are reset. The old floats stay in memory.
        directFloatBuffer.clear();
    }

    /**
     * 获取已分配的 quad 数量（用于指标统计）。
     */
    public int getAcquiredCount() {
        return poolIndex;
    }

    /**
     * 获取最大容量。
     */
    public int getMaxQuads() {
        return maxQuads;
    }
}
