/*
 * After method_42591 has filled in class_7285, passes its field_60582 and field_60584 through
 * WeatherFogOptimizer.clampUnderwaterFog and writes the result back. Only an actual change is
 * written and counted with recordFogClamp, so calls that leave the range as it was are not
 * recorded.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.render.WeatherFogOptimizer;

import net.minecraft.class_11403;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11403.class)
public abstract class LegacyWaterFogMixin {

    @Inject(method = "method_42591", at = @At("RETURN"), require = 0)
    private void thorium$clampUnderwaterFog(class_7285 data, class_4184 camera, class_638 level, float partialTick, class_9779 deltaTracker, CallbackInfo ci) {
        if (data == null) {
            return;
        }

        WeatherFogOptimizer.FogRange range = WeatherFogOptimizer.clampUnderwaterFog(data.field_60582, data.field_60584);
        // Comparing both ends with == skips both the write and the record when the clamp left the
        // values as they were.
        if (range.start() == data.field_60582 && range.end() == data.field_60584) {
            return;
        }

        data.field_60582 = range.start();
        data.field_60584 = range.end();
        WeatherFogOptimizer.recordFogClamp();
    }

}
