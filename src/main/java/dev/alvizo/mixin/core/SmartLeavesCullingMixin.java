package dev.alvizo.mixin.core;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips rendering the face shared between two adjacent {@link LeavesBlock}s,
 * in any direction.
 *
 * <p>{@code @Inject} at HEAD, {@code require = 0}: every other block pair
 * falls through to vanilla's own {@code skipRendering}.</p>
 */
@Mixin(BlockBehaviour.class)
public abstract class SmartLeavesCullingMixin {

    @Inject(
            method = "skipRendering",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void alvizo$cullInteriorLeafFaces(
            final BlockState state,
            final BlockState neighborState,
            final Direction direction,
            final CallbackInfoReturnable<Boolean> cir) {
        if (state.getBlock() instanceof LeavesBlock
                && neighborState.getBlock() instanceof LeavesBlock) {
            cir.setReturnValue(true);
        }
    }
}
