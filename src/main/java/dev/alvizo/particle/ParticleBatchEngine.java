package dev.alvizo.particle;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 粒子批处理引擎 - 按材质（纹理图集页）将粒子合并为单次渲染调用。
 * 粒子按 spritesheet 归属收集到各自的直接缓冲区，
 * 每次刷新每 sheet 仅发出一个渲染回调。
 *
 * 工作流程:
 *   1. beginFrame()         - 重置所有 sheet 池
 *   2. submitQuad()         - 将粒子四边形写入对应 sheet 的直接缓冲区
 *   3. flushSheet()         - 将累积顶点交给渲染回调作为单次绘制
 *   4. flushAll()           - 刷新所有有未完成工作的 sheet
 *
 * 线程安全：
 *   - sheet 池与计数不加锁，提交路径需线程私有或加外部同步
 *   - flushSheet() 应在拥有 GL 上下文的线程调用
 */
public final class ParticleBatchEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/ParticleBatchEngine");

    // --- Sheet 类型常量 ---
    /** 主地形图集 */
    public static final int SHEET_TERRAIN = 0;
    /** ParticleOpaque sprite sheet 页 */
    public static final int SHEET_PARTICLE_OPAQUE = 1;
    /** ParticleTranslucent sprite sheet 页 */
    public static final int SHEET_PARTICLE_TRANSLUCENT = 2;
    /** ParticleLit sprite sheet 页 */
    public static final int SHEET_PARTICLE_LIT = 3;
    /** 自定义/未知 sheet */
    public static final int SHEET_CUSTOM = 4;

    public static final int TOTAL_SHEETS = 5;

    // --- 单例引擎 ---
    private static final ParticleBatchEngine INSTANCE = new ParticleBatchEngine();

    // --- 状态 ---
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final ParticleBatchPool[] sheetPools;
    private final int[] quadsInSheet;

    // --- 统计 ---
    private final AtomicLong particlesBatched = new AtomicLong(0);
    private final AtomicLong drawCallsSaved = new AtomicLong(0);
    private final AtomicLong sheetsFlushed = new AtomicLong(0);

    // --- 渲染回调 ---
    @FunctionalInterface
    public interface ParticleSheetRenderCallback {
        /**
         * 为指定 sheet 渲染累积的粒子顶点数据。
         *
         * @param sheetId     sheet identifier
         * @param quadCount   number of quads in this sheet
         * @param vertexData  direct FloatBuffer containing vertex data (position, uv, color, light)
         */
        void renderSheet(int sheetId, int quadCount, FloatBuffer vertexData);
    }

    private ParticleBatchEngine() {
        this.sheetPools = new ParticleBatchPool[TOTAL_SHEETS];
        this.quadsInSheet = new int[TOTAL_SHEETS];
        for (int i = 0; i < TOTAL_SHEETS; i++) {
            sheetPools[i] = new ParticleBatchPool(ParticleBatchPool.DEFAULT_MAX_QUADS / 2);
        }
    }

    public static ParticleBatchEngine getInstance() {
        return INSTANCE;
    }

    // ========================================================================
    // 渲染过程生命周期
    // ========================================================================

    /**
     * 开始新渲染帧。
     * 重置所有 sheet 池和计数器。
     */
    public void beginFrame() {
        if (!enabled.get()) {
            return;
        }
        for (int i = 0; i < TOTAL_SHEETS; i++) {
            sheetPools[i].reset();
            quadsInSheet[i] = 0;
        }
    }

    /**
     * 将粒子四边形提交到指定 sheet 批次。
     * 缓冲区已满时该 quad 被丢弃。
     *
     * @param sheetId  which spritesheet atlas page this belongs to
     * @param quad     ParticleQuad with vertices written
     */
    public void submitQuad(int sheetId, ParticleQuad quad) {
        if (!enabled.get() || quad == null) {
            return;
        }
        int clampedSheet = Math.max(0, Math.min(SHEET_CUSTOM, sheetId));
        ParticleBatchPool pool = sheetPools[clampedSheet];
        FloatBuffer buf = pool.getDirectFloatBuffer();
        if (buf.remaining() >= ParticleQuad.FLOATS_PER_QUAD) {
            quad.writeTo(buf);
            quadsInSheet[clampedSheet]++;
            particlesBatched.incrementAndGet();
        }
    }

    /**
     * 从指定 sheet 池获取空闲 quad（从对象池借用）。
     * 调用者在填写后应调用 submitQuad 提交。
     *
     * @param sheetId  target sheet
     * @return a pooled ParticleQuad ready for writing; the last pooled quad once the pool is exhausted
     */
    public ParticleQuad acquireQuad(int sheetId) {
        int clampedSheet = Math.max(0, Math.min(SHEET_CUSTOM, sheetId));
        return sheetPools[clampedSheet].acquire();
    }

    /**
     * 刷新特定 sheet 的所有累积顶点为渲染回调。
     * 每次调用发出一个 draw call。
     *
     * @param sheetId  sheet to flush
     * @param callback render callback that will bind texture and issue the draw
     * @return number of quads flushed
     */
    public int flushSheet(int sheetId, ParticleSheetRenderCallback callback) {
        if (!enabled.get()) {
            return 0;
        }
        int clampedSheet = Math.max(0, Math.min(SHEET_CUSTOM, sheetId));
        int count = quadsInSheet[clampedSheet];
        if (count <= 0) {
            return 0;
        }

        ParticleBatchPool pool = sheetPools[clampedSheet];
        FloatBuffer buf = pool.getDirectFloatBuffer();
        buf.flip();

        if (callback != null) {
            callback.renderSheet(clampedSheet, count, buf);
        }

        sheetsFlushed.incrementAndGet();
        if (count > 1) {
            drawCallsSaved.addAndGet(count - 1);
        }

        pool.reset();
        quadsInSheet[clampedSheet] = 0;
        return count;
    }

    /**
     * 刷新所有有未完成工作的 sheet。
     *
     * @param callback render callback invoked per sheet
     * @return total quads flushed across all sheets
     */
    public int flushAll(ParticleSheetRenderCallback callback) {
        if (!enabled.get()) {
            return 0;
        }
        int totalQuadsFlushed = 0;
        for (int i = 0; i < TOTAL_SHEETS; i++) {
            if (quadsInSheet[i] > 0) {
                totalQuadsFlushed += flushSheet(i, callback);
            }
        }
        return totalQuadsFlushed;
    }

    // ========================================================================
    // 控制与指标
    // ========================================================================

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean en) {
        this.enabled.set(en);
    }

    public long getParticlesBatched() {
        return particlesBatched.get();
    }

    public long getDrawCallsSaved() {
        return drawCallsSaved.get();
    }

    public long getSheetsFlushed() {
        return sheetsFlushed.get();
    }

    /**
     * 获取指定 sheet 队列中的粒子数。
     */
    public int getQueuedCount(int sheetId) {
        int clampedSheet = Math.max(0, Math.min(SHEET_CUSTOM, sheetId));
        return quadsInSheet[clampedSheet];
    }

    public void resetMetrics() {
        particlesBatched.set(0);
        drawCallsSaved.set(0);
        sheetsFlushed.set(0);
    }
}
