package dev.alvizo.input;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.alvizo.mixin.modern.MinecraftSdlEventHandlerAccessor;

import net.minecraft.client.Minecraft;

/**
 * The default backend behind {@link ReflexEventPump}: polls pending events through the client's
 * SDL event handler. Does nothing while no client instance exists.
 */
public final class ReflexEventPumpImpl implements ReflexEventPump {

    @Override
    public void pump() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        RenderSystem.pollEvents(((MinecraftSdlEventHandlerAccessor) client).thorium$sdlEventHandler());
    }
}
