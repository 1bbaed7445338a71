/*
 * Exposes Minecraft's private sdlEventHandler field through a Mixin-generated accessor so other
 * code can read the SDL event handler.
 */
package dev.alvizo.mixin.modern;

import com.mojang.blaze3d.platform.SDLEventHandler;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftSdlEventHandlerAccessor {
    @Accessor("sdlEventHandler")
    SDLEventHandler thorium$sdlEventHandler();
}
