// Stand-in for Minecraft's BlockState (not served here): a block and whether it is a full opaque cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class BlockState {
    public static final BlockState AIR = new BlockState("minecraft:air", false);

    private final Object block;
    private final boolean solid;

    public BlockState(Object block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public Object getBlock() {
        return block;
    }

    public boolean canOcclude() {
        return solid;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return solid;
    }
}
