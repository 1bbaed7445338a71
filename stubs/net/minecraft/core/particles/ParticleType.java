// Stand-in for Minecraft's ParticleType (not served here).
package net.minecraft.core.particles;

public class ParticleType<T> {
    private final String name;

    public ParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
