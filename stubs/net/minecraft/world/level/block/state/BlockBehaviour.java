// Stand-in for Minecraft's BlockBehaviour (not served here): a mixin target only.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
}
