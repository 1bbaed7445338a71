/*
 * Runs at the head of LevelRenderer.render, so the frame context and flight velocity are set
 * before the rest of that frame's rendering. A usable camera state publishes the player velocity
 * and begins the frame with its position, cull frustum and the client level. Otherwise the
 * smoother's velocity is cleared and a frame at the origin with no frustum or level is begun, so
 * velocity and camera data from an earlier frame are not carried over.
 */
package dev.alvizo.mixin.modern;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.alvizo.chunk.ElytraFlightSmoother;
import dev.alvizo.chunk.PlayerVelocityPublisher;
import dev.alvizo.frame.ThoriumFrameContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the per-world-frame terrain cull context at the start of
 * LevelRenderer#render: either a fresh camera state is published or all
 * pre-world state is cleared.
 */
@Mixin(LevelRenderer.class)
public abstract class ModernLevelRendererFrameMixin {

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void alvizo$onRenderLevelBegin(
            GraphicsResourceAllocator resources,
            boolean renderBlockOutline,
            CameraRenderState cameraRenderState,
            GpuBufferSlice fogBuffer,
            Vector4f fogColor,
            boolean renderClouds,
            boolean renderSky,
            CallbackInfo ci) {
        publish(cameraRenderState);
    }

    private static void publish(CameraRenderState cameraRenderState) {
        // Both the state and its position are checked because the position fields are read
        // directly below.
        if (cameraRenderState == null || cameraRenderState.pos == null) {
            ElytraFlightSmoother.clearVelocity();
            ThoriumFrameContext.beginWorldFrame(0.0D, 0.0D, 0.0D, null, null);
            return;
        }

        Minecraft client = Minecraft.getInstance();
        // Velocity is published before beginWorldFrame, matching the clear-then-begin order of the
        // fallback path.
        PlayerVelocityPublisher.publish();
        ThoriumFrameContext.beginWorldFrame(
                cameraRenderState.pos.x,
                cameraRenderState.pos.y,
                cameraRenderState.pos.z,
                cameraRenderState.cullFrustum,
                client == null ? null : client.level);
    }
}
