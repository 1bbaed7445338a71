package dev.alvizo.mixin.core;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the accumulated mouse deltas of {@link MouseHandler}, used
 * by {@link ReflexInputMixin} to measure how much a late event pump added.
 */
@Mixin(MouseHandler.class)
public interface MouseHandlerAccessor {

    @Accessor("accumulatedDX")
    double thorium$getAccumulatedDX();

    @Accessor("accumulatedDY")
    double thorium$getAccumulatedDY();
}
