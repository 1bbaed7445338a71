// Stand-in for Minecraft's ParticleTypes (not served here): the types the mod compares against.
package net.minecraft.core.particles;

/**
 * Holds only the seven types listed, each a bare named ParticleType with no registry.
 */
public final class ParticleTypes {
    public static final ParticleType<?> RAIN = new ParticleType<>("rain");
    public static final ParticleType<?> EXPLOSION = new ParticleType<>("explosion");
    public static final ParticleType<?> EXPLOSION_EMITTER = new ParticleType<>("explosion_emitter");
    public static final ParticleType<?> FIREWORK = new ParticleType<>("firework");
    public static final ParticleType<?> CAMPFIRE_COSY_SMOKE = new ParticleType<>("campfire_cosy_smoke");
    public static final ParticleType<?> CAMPFIRE_SIGNAL_SMOKE = new ParticleType<>("campfire_signal_smoke");
    public static final ParticleType<?> LARGE_SMOKE = new ParticleType<>("large_smoke");

    private ParticleTypes() {
    }
}
