/*
 * Marks the start of each method_22710 call on class_761. The velocity publisher runs first, then
 * ThoriumFrameContext opens a world frame with the camera position and the class_638 held in
 * field_4085. Because the hook sits at HEAD, both calls finish before any of the original body
 * runs for that frame.
 */
package dev.alvizo.mixin.legacy;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import dev.alvizo.chunk.PlayerVelocityPublisher;
import dev.alvizo.frame.ThoriumFrameContext;

import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class LegacyLevelRendererFrameMixin {

    /**
     * Shadow of the target's own field. It is read on each call, so beginWorldFrame sees the
     * instance current at that frame.
     */
    @Shadow private class_638 field_4085;

    /**
     * Open a world frame at the start of every level render, using the
     * camera position and the current level.
     */
    @Inject(method = "method_22710", at = @At("HEAD"), require = 0)
    private void alvizo$onRenderLevelBegin(class_9922 allocator,
                                                 class_9779 deltaTracker,
                                                 boolean renderBlockOutline,
                                                 class_4184 camera,
                                                 Matrix4f modelViewMatrix,
                                                 Matrix4f projectionMatrix,
                                                 Matrix4f frustumMatrix,
                                                 GpuBufferSlice fogBuffer,
                                                 Vector4f fogColor,
                                                 boolean renderClouds,
                                                 CallbackInfo ci) {
        // method_71156 yields a class_243. Its field_1352, field_1351 and field_1350 become the
        // three coordinates, in that order.
        class_243 pos = camera.method_71156();
        // Publish the player's velocity before the world frame begins.
        PlayerVelocityPublisher.publish();
        // The fourth argument is always null from this hook, so only the position and the shadowed
        // field reach the frame context.
        ThoriumFrameContext.beginWorldFrame(
                pos.field_1352, pos.field_1351, pos.field_1350, null, field_4085);
    }
}
