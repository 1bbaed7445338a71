// Stand-in for Minecraft's TrappedChestBlockEntity (not served here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class TrappedChestBlockEntity extends ChestBlockEntity {
    public TrappedChestBlockEntity(BlockPos pos) {
        super(pos);
    }
}
