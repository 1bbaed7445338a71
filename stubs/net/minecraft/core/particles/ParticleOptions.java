// Stand-in for Minecraft's ParticleOptions (not served here).
package net.minecraft.core.particles;

@FunctionalInterface
public interface ParticleOptions {
    ParticleType<?> getType();
}
