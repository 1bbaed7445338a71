// Stand-in for Minecraft's LivingEntity (not served here).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public LivingEntity(Object type) {
        super(type);
    }
}
