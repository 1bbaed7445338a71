// Stand-in for Minecraft's LeavesBlock (not served here).
package net.minecraft.world.level.block;

public class LeavesBlock {
}
