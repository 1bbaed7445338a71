// Stand-in for Minecraft's Leashable (not served here).
package net.minecraft.world.entity;

public interface Leashable {
    boolean isLeashed();
}
