// Stand-in for Minecraft's AbstractSoundInstance (not served here): a sound with a volume.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance {
    protected float volume = 1.0F;

    public float getVolume() {
        return volume;
    }
}
