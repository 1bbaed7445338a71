package dev.alvizo.culling;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.memory.pool.BlockPosPool;
import dev.alvizo.telemetry.ThoriumPhaseTimer;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Culling for chests and item frames in storage-heavy worlds.
 *
 * <p>Culling strategies:
 * <ol>
 *   <li><b>Container culling</b> – Chest-family block entities beyond
 *       {@value #CONTAINER_CULL_DISTANCE} blocks (or {@value #CONTAINER_CULL_DISTANCE_EXTREME}
 *       in extreme mode) are culled when they also sit outside the player's focal cone.</li>
 *   <li><b>Item frame distance culling</b> – Item frames (including glow item frames) are
 *       culled beyond {@value #ITEM_FRAME_CULL_DISTANCE} blocks (or
 *       {@value #ITEM_FRAME_CULL_DISTANCE_EXTREME} in extreme mode).</li>
 *   <li><b>Focal-cone culling</b> – Item frames within the distance cap but beyond
 *       {@value #FOCAL_CONE_MIN_DISTANCE} blocks (or {@value #FOCAL_CONE_MIN_DISTANCE_EXTREME}
 *       in extreme mode) are culled when outside the focal cone
 *       (dot product &lt; {@value #FOCAL_CONE_COSINE}).</li>
 * </ol>
 *
 * <h3>Open-container safety</h3>
 * The container currently open in a GUI is never culled by this engine. While a container
 * screen is open, every Ender Chest is treated as open as well.
 *
 * <h3>Selective enclosure culling</h3>
 * A chest within the distance cap that is sealed on all six faces by opaque full blocks
 * without block entities is culled. When no level is available the chest is treated as
 * not enclosed.
 *
 * <h3>Focal-cone direction cache</h3>
 * The camera view direction is recomputed only when yaw or pitch changes; the test is
 * {@code (dx*dirX + dy*dirY + dz*dirZ) / sqrt(distanceSq) < minCosine}
 * where {@code (dirX, dirY, dirZ)} is the unit vector pointing where the player is looking.
 */
public final class StorageCullingEngine {

    // -------------------------------------------------------------------------
    // Configuration constants
    // -------------------------------------------------------------------------

    /** Container distance culling threshold (blocks) in standard mode. */
    public static final double CONTAINER_CULL_DISTANCE = 32.0;

    /** Container distance culling threshold (blocks) in extreme-FPS mode. */
    public static final double CONTAINER_CULL_DISTANCE_EXTREME = 16.0;

    /** Item frame distance culling threshold (blocks) in standard mode. */
    public static final double ITEM_FRAME_CULL_DISTANCE = 24.0;

    /** Item frame distance culling threshold (blocks) in extreme-FPS mode. */
    public static final double ITEM_FRAME_CULL_DISTANCE_EXTREME = 12.0;

    /**
     * Focal-cone half-angle in degrees.
     * Entities further than this angle from the camera axis are outside the focal cone.
     */
    public static final double FOCAL_CONE_HALF_ANGLE_DEGREES = 45.0;

    /**
     * Cosine of {@link #FOCAL_CONE_HALF_ANGLE_DEGREES}.
     * An entity with a normalised dot product below this value is outside the focal cone.
     */
    public static final double FOCAL_CONE_COSINE = 0.7071067811865476;

    /**
     * Minimum camera-to-item-frame distance (blocks) before the focal-cone cull fires.
     * Frames outside the focal cone are only culled beyond this distance.
     */
    public static final double FOCAL_CONE_MIN_DISTANCE = 16.0;

    /** Extreme-mode variant of {@link #FOCAL_CONE_MIN_DISTANCE}. */
    public static final double FOCAL_CONE_MIN_DISTANCE_EXTREME = 8.0;

    // -------------------------------------------------------------------------
    // Metrics
    // -------------------------------------------------------------------------

    private static final AtomicLong CONTAINERS_CULLED = new AtomicLong();
    private static final AtomicLong ENCLOSED_CONTAINERS_CULLED = new AtomicLong();
    private static final AtomicLong ITEM_FRAMES_CULLED = new AtomicLong();
    private static final AtomicLong OPEN_CONTAINERS_EXEMPT = new AtomicLong();

    /** The screen menu last inspected; memoizes the open-container lookup per GUI instance. */
    private static volatile AbstractContainerMenu inspectedMenu;

    /** The container whose GUI is currently open, resolved once per menu instance. */
    private static volatile BlockEntity openContainerEntity;

    /** Last view yaw; used to reuse view-direction trigonometry. */
    private static volatile double cachedYaw = Double.NaN;

    /** Last view pitch; used to reuse view-direction trigonometry. */
    private static volatile double cachedPitch = Double.NaN;

    /** Cached view-direction X component for {@link #cachedYaw}/{@link #cachedPitch}. */
    private static volatile double cachedDirX;

    /** Cached view-direction Y component for {@link #cachedYaw}/{@link #cachedPitch}. */
    private static volatile double cachedDirY;

    /** Cached view-direction Z component for {@link #cachedYaw}/{@link #cachedPitch}. */
    private static volatile double cachedDirZ;

    private StorageCullingEngine() {
    }

    // -------------------------------------------------------------------------
    // Install
    // -------------------------------------------------------------------------

    /**
     * Registers that the storage-culling hooks are live.
     */
    public static void install() {
        ThoriumFeatureToggles.Feature.STORAGE_ITEM_FRAMES.markWired();
    }

    /**
     * Returns {@code true} when storage culling is enabled by its feature toggle.
     */
    public static boolean isEnabled() {
        return ThoriumFeatureToggles.isStorageItemFramesEnabled();
    }

    // -------------------------------------------------------------------------
    // Block-entity culling
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} when {@code blockEntity} should be culled (not rendered) this frame.
     *
     * <p>For chest-family containers this method applies:
     * <ol>
     *   <li>The open-container exemption (never culled).</li>
     *   <li>Selective-enclosed culling for fully buried containers within the distance cap.</li>
     *   <li>Culling of containers beyond the distance cap and outside the focal cone.</li>
     * </ol>
     *
     * <p>Containers that are not culled here, and all other block entities, pass through to
     * {@link AsyncOcclusionCuller#shouldCullBlockEntity}.
     *
     * @param blockEntity the candidate block entity; may be {@code null}
     * @param camX camera world X
     * @param camY camera world Y
     * @param camZ camera world Z
     * @return {@code true} when the entity should not be rendered
     */
    public static boolean shouldCullBlockEntity(BlockEntity blockEntity, double camX, double camY, double camZ) {
        if (!isStorageContainer(blockEntity) || !isEnabled()) {
            return AsyncOcclusionCuller.shouldCullBlockEntity(blockEntity, camX, camY, camZ);
        }

        // Never cull the container a player has open.
        if (isOpenContainer(blockEntity)) {
            OPEN_CONTAINERS_EXEMPT.incrementAndGet();
            return false;
        }

        long t = System.nanoTime();

        BlockPos blockPos = blockEntity.getBlockPos();
        double dx = blockPos.getX() + 0.5 - camX;
        double dy = blockPos.getY() + 0.5 - camY;
        double dz = blockPos.getZ() + 0.5 - camZ;
        double distSq = dx * dx + dy * dy + dz * dz;

        boolean beyondDistance = isBeyondDistance(distSq, containerCullDistance());
        boolean outsideFocalCone = beyondDistance && isOutsideFocalCone(dx, dy, dz);
        // The neighbour block-state probe only runs for containers within the distance cap.
        boolean enclosed = !beyondDistance && isEnclosed(blockEntity);
        ThoriumPhaseTimer.addEntities(System.nanoTime() - t);

        if (decideContainerCull(false, enclosed, beyondDistance, outsideFocalCone)) {
            CONTAINERS_CULLED.incrementAndGet();
            if (enclosed) {
                ENCLOSED_CONTAINERS_CULLED.incrementAndGet();
            }
            return true;
        }

        return AsyncOcclusionCuller.shouldCullBlockEntity(blockEntity, camX, camY, camZ);
    }

    /**
     * Uses the culler's current camera position; see
     * {@link #shouldCullBlockEntity(BlockEntity, double, double, double)}.
     */
    public static boolean shouldCullBlockEntity(BlockEntity blockEntity) {
        return shouldCullBlockEntity(
                blockEntity,
                AsyncOcclusionCuller.getCameraX(),
                AsyncOcclusionCuller.getCameraY(),
                AsyncOcclusionCuller.getCameraZ());
    }

    /**
     * Container decision as a pure function: the open-GUI safety exemption is the hard gate,
     * and always-cull (sealed) takes precedence over the far/unfocused distance cull.
     *
     * @param openContainer this container is currently open in a screen
     * @param enclosed all six neighbouring block-state blockers make it internally invisible
     * @param beyondDistance the camera is beyond the (possibly extreme-mode) distance cap
     * @param outsideFocalCone the entity sits outside the camera's focal cone
     * @return whether the container should be culled
     */
    static boolean decideContainerCull(
            boolean openContainer, boolean enclosed, boolean beyondDistance, boolean outsideFocalCone) {
        if (openContainer) {
            return false;
        }
        if (enclosed) {
            return true;
        }
        return beyondDistance && outsideFocalCone;
    }

    /**
     * Returns {@code true} when {@code blockEntity} is a chest-family container.
     */
    public static boolean isStorageContainer(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }
        return blockEntity instanceof ChestBlockEntity
                || blockEntity instanceof TrappedChestBlockEntity
                || blockEntity instanceof EnderChestBlockEntity
                || blockEntity instanceof ShulkerBoxBlockEntity;
    }

    /**
     * Selective-enclosure detection: a chest with a full opaque block touching all six faces
     * is internally invisible. Detection fails safe (not enclosed) when no level is available.
     */
    static boolean isEnclosed(BlockEntity blockEntity) {
        BlockGetter level = AsyncOcclusionCuller.getCurrentLevel();
        if (level == null) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        // One pooled scratch position is reused for all six probes.
        BlockPos.MutableBlockPos scratch = BlockPosPool.get().acquire();
        return isBlocking(level, scratch.set(x, y + 1, z))
                && isBlocking(level, scratch.set(x, y - 1, z))
                && isBlocking(level, scratch.set(x, y, z + 1))
                && isBlocking(level, scratch.set(x, y, z - 1))
                && isBlocking(level, scratch.set(x + 1, y, z))
                && isBlocking(level, scratch.set(x - 1, y, z));
    }

    /**
     * A neighbour blocks line of sight only when it is an opaque full cube with no block
     * entity (chests included, so double chests never enclose each other).
     */
    private static boolean isBlocking(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return isBlockingNeighbour(
                state.canOcclude(), state.isCollisionShapeFullBlock(level, pos), level.getBlockEntity(pos) != null);
    }

    /**
     * Enclosure predicate for one neighbour; see {@link #isBlocking}.
     */
    static boolean isBlockingNeighbour(boolean canOcclude, boolean fullCubeShape, boolean hasBlockEntity) {
        return canOcclude && fullCubeShape && !hasBlockEntity;
    }

    private static double containerCullDistance() {
        return AsyncOcclusionCuller.isExtremeFpsMode()
                ? CONTAINER_CULL_DISTANCE_EXTREME : CONTAINER_CULL_DISTANCE;
    }

    /**
     * Returns {@code true} when the local player currently has {@code blockEntity}'s container
     * open. While any container screen other than the player inventory is open, every Ender
     * Chest also counts as open.
     */
    public static boolean isOpenContainer(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }
        try {
            Minecraft client = Minecraft.getInstance();
            LocalPlayer self = client == null ? null : client.player;
            if (self == null) {
                return false;
            }
            AbstractContainerMenu menu = self.containerMenu;
            if (menu == null || menu == self.inventoryMenu) {
                inspectedMenu = null;
                openContainerEntity = null;
                return false;
            }
            if (menu != inspectedMenu) {
                inspectedMenu = menu;
                openContainerEntity = resolveMenuContainer(menu);
            }
            if (blockEntity == openContainerEntity) {
                return true;
            }
            // Ender chests are treated as open whenever a container screen is shown.
            return blockEntity instanceof EnderChestBlockEntity;
        } catch (Throwable ignored) {
            // If the open state cannot be determined, treat the container as not open.
            return false;
        }
    }

    private static BlockEntity resolveMenuContainer(AbstractContainerMenu menu) {
        try {
            if (menu.slots.isEmpty()) {
                return null;
            }
            Slot anchor = menu.slots.get(0);
            if (anchor == null) {
                return null;
            }
            Object container = anchor.container;
            return container instanceof BlockEntity be && isStorageContainer(be) ? be : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Entity (item frame) culling
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} when {@code entity} should be culled (not rendered) this frame.
     *
     * <p>Applies distance and focal-cone culling for {@link ItemFrame} and {@link GlowItemFrame}.
     * All other entity types, and frames not culled here, pass through to
     * {@link AsyncOcclusionCuller#shouldCullEntity}.
     *
     * @param entity the candidate entity; may be {@code null}
     * @param camX camera world X
     * @param camY camera world Y
     * @param camZ camera world Z
     * @return {@code true} when the entity should not be rendered
     */
    public static boolean shouldCullEntity(Entity entity, double camX, double camY, double camZ) {
        if (!isItemFrame(entity) || !isEnabled()) {
            return AsyncOcclusionCuller.shouldCullEntity(entity, camX, camY, camZ);
        }

        long t = System.nanoTime();
        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        double distSq = dx * dx + dy * dy + dz * dz;

        // The focal-cone test only runs for frames inside the distance cap but beyond the
        // focal minimum distance.
        boolean beyondDistance = isBeyondDistance(distSq, itemFrameCullDistance());
        boolean outsideFocalCone = !beyondDistance
                && isBeyondDistance(distSq, focalConeMinDistance())
                && isOutsideFocalCone(dx, dy, dz);
        ThoriumPhaseTimer.addEntities(System.nanoTime() - t);

        if (decideItemFrameCull(beyondDistance, outsideFocalCone)) {
            ITEM_FRAMES_CULLED.incrementAndGet();
            return true;
        }

        return AsyncOcclusionCuller.shouldCullEntity(entity, camX, camY, camZ);
    }

    /**
     * Item-frame decision as a pure function: a frame is culled when it is beyond the
     * distance cap or outside the focal cone.
     *
     * @param beyondDistance the camera is beyond the (possibly extreme-mode) distance cap
     * @param outsideFocalCone the frame sits outside the camera's focal cone
     * @return whether the frame should be culled
     */
    static boolean decideItemFrameCull(boolean beyondDistance, boolean outsideFocalCone) {
        return beyondDistance || outsideFocalCone;
    }

    /**
     * Returns {@code true} when {@code entity} is an item frame or glow item frame.
     */
    public static boolean isItemFrame(Entity entity) {
        if (entity == null) {
            return false;
        }
        return entity instanceof ItemFrame || entity instanceof GlowItemFrame;
    }

    private static double itemFrameCullDistance() {
        return AsyncOcclusionCuller.isExtremeFpsMode()
                ? ITEM_FRAME_CULL_DISTANCE_EXTREME : ITEM_FRAME_CULL_DISTANCE;
    }

    private static double focalConeMinDistance() {
        return AsyncOcclusionCuller.isExtremeFpsMode()
                ? FOCAL_CONE_MIN_DISTANCE_EXTREME : FOCAL_CONE_MIN_DISTANCE;
    }

    /**
     * Returns {@code true} when the given camera-relative entity position is outside the
     * player's focal cone – that is, it is unlikely to be the focal point of the scene.
     *
     * <p>The test is: {@code (dx*dirX + dy*dirY + dz*dirZ) / len < FOCAL_CONE_COSINE}.
     * When the dot product (cosine of angle to view axis) is small, the entity is far from
     * centre-screen and therefore likely peripheral.
     *
     * <p>Caching: view direction trig is only recomputed when yaw/pitch changes.
     *
     * @param dx camera-relative X (entity − camera)
     * @param dy camera-relative Y
     * @param dz camera-relative Z
     * @return {@code true} when the entity sits outside the camera's focal cone
     */
    public static boolean isOutsideFocalCone(double dx, double dy, double dz) {
        try {
            Minecraft client = Minecraft.getInstance();
            LocalPlayer self = client == null ? null : client.player;
            if (self == null) {
                return false;
            }
            return isOutsideFocalCone(dx, dy, dz, self.getYRot(), self.getXRot(), FOCAL_CONE_COSINE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Pure focal-cone geometry with an explicit view angle so it can be tested without a
     * Minecraft client. The result is identical to comparing the angle against the camera's
     * view direction, but avoids an {@code acos}. {@link Double#NaN} view components follow
     * IEEE ordered comparisons and therefore fail open instead of culling.
     *
     * @param dx camera-relative X (entity − camera)
     * @param dy camera-relative Y
     * @param dz camera-relative Z
     * @param yaw camera yaw in degrees, as in {@code Entity.getYRot()}
     * @param pitch camera pitch in degrees, as in {@code Entity.getXRot()}
     * @param minCosine cosine of the maximum accepted angle
     * @return whether the entity is beyond {@code acos(minCosine)} from the view axis
     */
    public static boolean isOutsideFocalCone(
            double dx, double dy, double dz, double yaw, double pitch, double minCosine) {
        double lengthSq = dx * dx + dy * dy + dz * dz;
        if (lengthSq <= 1e-12) {
            return false;
        }
        refreshViewDirection(yaw, pitch);

        double cosAngle = (dx * cachedDirX + dy * cachedDirY + dz * cachedDirZ) / Math.sqrt(lengthSq);
        return cosAngle < minCosine;
    }

    private static void refreshViewDirection(double yawDegrees, double pitchDegrees) {
        if (yawDegrees == cachedYaw && pitchDegrees == cachedPitch) {
            return;
        }

        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cosPitch = Math.cos(pitch);

        // Minecraft convention: yaw=0 looks south (+Z), pitch=0 looks horizontal.
        cachedDirX = -Math.sin(yaw) * cosPitch;
        cachedDirY = -Math.sin(pitch);
        cachedDirZ =  Math.cos(yaw) * cosPitch;
        cachedYaw = yawDegrees;
        cachedPitch = pitchDegrees;
    }

    /**
     * Pure distance test (camera-to-entity distance beyond the given threshold) used when
     * the caller already has the squared distance computed.
     */
    public static boolean isBeyondDistance(double distSq, double threshold) {
        return distSq > threshold * threshold;
    }

    // -------------------------------------------------------------------------
    // Metrics
    // -------------------------------------------------------------------------

    /** Total containers culled since startup or the last reset. */
    public static long getContainersCulled() {
        return CONTAINERS_CULLED.get();
    }

    /**
     * Total enclosed containers culled. This is a subset of {@link #getContainersCulled()}
     * and excludes open-container exemptions.
     */
    public static long getEnclosedContainersCulled() {
        return ENCLOSED_CONTAINERS_CULLED.get();
    }

    /** Total item frames culled by distance or focal-cone. */
    public static long getItemFramesCulled() {
        return ITEM_FRAMES_CULLED.get();
    }

    /** Total containers exempted from culling because they were open by the local player. */
    public static long getOpenContainersExempt() {
        return OPEN_CONTAINERS_EXEMPT.get();
    }

    /** Compact activity summary. */
    public static String describeActivity() {
        return CONTAINERS_CULLED.get() + " containers, " + ITEM_FRAMES_CULLED.get() + " item frames culled";
    }

    /** Resets all metrics and cached open-container and view-direction state. */
    public static void resetMetrics() {
        CONTAINERS_CULLED.set(0L);
        ENCLOSED_CONTAINERS_CULLED.set(0L);
        ITEM_FRAMES_CULLED.set(0L);
        OPEN_CONTAINERS_EXEMPT.set(0L);
        inspectedMenu = null;
        openContainerEntity = null;
        cachedYaw = Double.NaN;
        cachedPitch = Double.NaN;
    }
}
