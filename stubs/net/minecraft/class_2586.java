// Stand-in for Minecraft's BlockEntity under its intermediary name (not served here).
package net.minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class class_2586 extends BlockEntity {
    public class_2586(BlockPos pos) {
        super(pos);
    }
}
