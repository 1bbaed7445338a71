package dev.alvizo.mixin.core;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to the {@code volume} field of {@link AbstractSoundInstance},
 * so a sound's volume can be changed after construction.
 */
@Mixin(AbstractSoundInstance.class)
public interface AbstractSoundInstanceAccessor {

    @Accessor("volume")
    void thorium$setVolume(float volume);
}
