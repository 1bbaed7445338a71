// Stand-in for Minecraft's FogType (not served here).
package net.minecraft.world.level.material;

public enum FogType {
    NONE, WATER, LAVA
}
