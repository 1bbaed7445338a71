package dev.alvizo.culling;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.fabric.ThoriumFabricHooks;
import dev.alvizo.frame.ThoriumFrameContext;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StorageCullingEngineTest {
    private static final BlockState STONE = new BlockState("minecraft:stone", true);
    private static final String FRAME = "minecraft:item_frame", ZOMBIE = "minecraft:zombie";
    private static class_310 client;
    private static class_746 player;
    private static class_638 level;
    private static Frustum frustum;
    /**
     * Camera position from the last frame() call, which the entity culler takes as its origin.
     */
    private static double cx, cy, cz;

    @BeforeAll
    static void start() {
        client = new class_310();
        player = new class_746();
        client.player = player;
        client.field_1724 = player;
        ThoriumFabricHooks.init();
    }

    @BeforeEach
    void freshWorld() {
        level = new class_638();
        client.level = level;
        // A fresh level, so placed blocks do not carry over, and fresh counters, so the counts are
        // per test.
        StorageCullingEngine.resetMetrics();
    }

    /** The level-renderer mixin starts a world frame, camera at (x, y, z) looking along +X. */
    private static void frame(double x, double y, double z) {
        cx = x; cy = y; cz = z;
        // Yaw -90 faces +X, matching the lookAt target one block ahead in x.
        player.setRot(-90f, 0f);
        frustum = new Frustum(
                new Matrix4f().lookAt((float) x, (float) y, (float) z, (float) x + 1, (float) y, (float) z, 0, 1, 0),
                new Matrix4f().perspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 512f));
        ThoriumFrameContext.beginWorldFrame(x, y, z, frustum, level);
    }

    /** The entity-render mixin: refresh the frustum cache, then ask the storage culler. */
    private static boolean entityCulled(Entity e, double x, double y, double z) {
        e.setPos(x, y, z);
        // Refreshed on every call, as the mixin does before asking the culler.
        FrustumCache.update(frustum);
        return StorageCullingEngine.shouldCullEntity(e, cx, cy, cz);
    }

    /** The block-entity-render mixin's call. */
    private static boolean culled(BlockEntity be) {
        return StorageCullingEngine.shouldCullBlockEntity(be);
    }

    private static void solid(int x, int y, int z) {
        level.setBlock(new BlockPos(x, y, z), STONE);
    }

    private static void encase(int x, int y, int z) {
        // All six neighbours are solid, so the block is fully enclosed.
        solid(x, y + 1, z); solid(x, y - 1, z); solid(x, y, z + 1);
        solid(x, y, z - 1); solid(x + 1, y, z); solid(x - 1, y, z);
    }

    // Entity, block-entity, item-frame and storage culling - far, hidden and off-frustum skipped and counted
    @Test
    void renderHooksSkipFarHiddenAndOffFrustumOnes() {
        // Stone at x 4 and 5, y 1, is the wall between the camera and the mob at x 10.5.
        solid(4, 1, 0);
        solid(5, 1, 0);
        encase(8, 1, -5);
        frame(0.5, 1.5, 0.5);

        // Offset (7.5, 3) from the camera, about 8.1 blocks, inside the frustum.
        assertFalse(entityCulled(new ItemFrame(FRAME), 8, 1, 3.5), "near frame in view");
        // 29.5 blocks ahead, beyond the 24-block frame limit.
        assertTrue(entityCulled(new ItemFrame(FRAME), 30, 1, 0.5), "frame beyond 24 blocks");
        assertTrue(entityCulled(new Entity(ZOMBIE), -10, 1, 0.5), "mob behind the camera");
        assertTrue(entityCulled(new Entity(ZOMBIE), 10.5, 1, 0.5), "mob behind a wall");
        assertTrue(culled(new ChestBlockEntity(new BlockPos(8, 1, -5))));
        // At the same distance as the encased chest, but open to the air.
        assertFalse(culled(new ChestBlockEntity(new BlockPos(8, 1, 5))));

        // Only the far frame counts as a culled frame; the mobs are not counted here.
        assertEquals(1, StorageCullingEngine.getItemFramesCulled());
        assertEquals(1, StorageCullingEngine.getContainersCulled());
        assertEquals(1, StorageCullingEngine.getEnclosedContainersCulled());
    }

    // Item-frame rules - focal cone beyond 16 blocks, extreme-mode distance, storage-culling toggle
    @Test
    void itemFrameFocalConeExtremeModeAndToggle() {
        // At y 100 no blocks are placed, so only distance and angle decide.
        frame(0.5, 100.5, 0.5);
        ItemFrame frame = new ItemFrame(FRAME);
        assertFalse(entityCulled(frame, 20.5, 100.5, 0.5), "20 blocks ahead, in the cone");
        // Offset (6.7, 7.4) is about 9.98 blocks at 47.8 degrees, inside 16 blocks, so the cone
        // does not apply.
        assertFalse(entityCulled(frame, 7.2, 100.5, 7.9), "10 blocks at 48 degrees: too near for the cone");
        // Offset (13.4, 14.9) is about 20.04 blocks at 48.0 degrees, beyond 16 blocks and outside
        // the cone.
        assertTrue(entityCulled(frame, 13.9, 100.5, 15.4), "20 blocks at 48 degrees");
        assertEquals(1, StorageCullingEngine.getItemFramesCulled());

        AsyncOcclusionCuller.setExtremeFpsMode(true);
        try {
            // 14 blocks straight ahead: kept normally, culled under the 12-block extreme-mode
            // limit.
            assertTrue(entityCulled(frame, 14.5, 100.5, 0.5), "extreme mode: 12 blocks");
        } finally {
            AsyncOcclusionCuller.setExtremeFpsMode(false);
        }

        ThoriumFeatureToggles.setStorageItemFramesEnabled(false);
        try {
            // 30 blocks would be culled, but with the toggle off the frame is kept and not
            // counted.
            assertFalse(entityCulled(frame, 30.5, 100.5, 0.5));
        } finally {
            ThoriumFeatureToggles.setStorageItemFramesEnabled(true);
        }
        // Counts the 48-degree frame and the extreme-mode frame.
        assertEquals(2, StorageCullingEngine.getItemFramesCulled());
    }

    // The container open in a GUI is never culled, and ender chests count as open while a container screen is up
    @Test
    void openContainerIsExemptFromCulling() {
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(8, 41, 0));
        EnderChestBlockEntity ender = new EnderChestBlockEntity(new BlockPos(8, 41, 4));
        encase(8, 41, 0);
        encase(8, 41, 4);
        frame(0.5, 41.5, 0.5);
        // Enclosed, so it is culled while no container screen is open.
        assertTrue(culled(chest));

        AbstractContainerMenu menu = new AbstractContainerMenu();
        // A slot backed by this chest is what marks it as the open container.
        menu.slots.add(new Slot(chest));
        player.containerMenu = menu;
        try {
            assertFalse(culled(chest));
            assertFalse(culled(ender));
            assertEquals(2, StorageCullingEngine.getOpenContainersExempt());
        } finally {
            // Restored so later tests see no container open.
            player.containerMenu = player.inventoryMenu;
        }
        // Back on the inventory menu, the enclosed ender chest is culled again.
        assertTrue(culled(ender), "screen closed");
    }

    // The chunk-unload event evicts only that chunk's cached raycasts; the world-change event clears them all
    @Test
    void chunkUnloadAndWorldChangeEvictCachedDecisions() {
        // -20 >> 4 is -2 on both axes.
        BlockEntity sign = new BlockEntity(new BlockPos(-20, 1, -20)); // chunk (-2, -2)
        // The sign is 11.5 blocks straight ahead of the camera.
        frame(-31.5, 1.5, -19.5);
        assertFalse(culled(sign));
        // The wall is placed after the visible result has been cached.
        solid(-27, 1, -20);
        solid(-26, 1, -20);
        assertFalse(culled(sign), "cached: new wall unseen");

        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, new class_2818(-2, -1));
        assertFalse(culled(sign), "other chunk unloaded");
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, new class_2818(-2, -2));
        assertTrue(culled(sign), "its chunk unloaded");

        // A new camera position is raycast afresh rather than served from the cache.
        frame(-31.5, 1.5, -23.5);
        assertFalse(culled(sign), "camera moved past the wall");
        frame(-31.5, 1.5, -19.5);
        assertTrue(culled(sign));

        // Removing a block does not evict cached results.
        level.setBlock(new BlockPos(-27, 1, -20), BlockState.AIR);
        assertTrue(culled(sign), "cached again");
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(client, level);
        assertFalse(culled(sign), "world changed");
    }
}
