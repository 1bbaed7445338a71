/*
 * Adds a button to class_433 after method_25426 finishes and moves it again after method_48640.
 * The button is 124 by 20 at y 8, right-aligned 12 pixels in from the width in field_22789.
 * Pressing it opens ThoriumVideoSettingsScreen with this screen as its argument.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class LegacyPauseScreenMixin extends class_437 {

    /**
     * Holds the button last built by the init hook so the reposition hook can move it. It stays
     * null until the first init.
     */
    private class_4185 thorium$btn;

    protected LegacyPauseScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("RETURN"), require = 0)
    private void thorium$addDedicatedThoriumButton(CallbackInfo ci) {
        // Place the button at the top-right of the Pause Screen.
        int btnW = 124;
        int btnH = 20;
        // For a width of 854, x = 854 - 124 - 12 = 718, so the right edge sits at 842.
        int btnX = this.field_22789 - btnW - 12;
        int btnY = 8;

        thorium$btn = class_4185.method_46430(class_2561.method_43470("§aThorium Settings"), btn -> {
            // field_22787 is checked at press time, and the press does nothing when it is null.
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new ThoriumVideoSettingsScreen(this));
            }
        }).method_46434(btnX, btnY, btnW, btnH).method_46431();

        this.method_37063(thorium$btn);
    }

    @Inject(method = "method_48640()V", at = @At("RETURN"), require = 0)
    private void thorium$onReposition(CallbackInfo ci) {
        // Repositioning acts only once init has created the button. Its x formula and y of 8
        // mirror the init values, so both must change together.
        if (thorium$btn != null) {
            int btnW = 124;
            thorium$btn.method_46421(this.field_22789 - btnW - 12);
            thorium$btn.method_46419(8);
        }
    }
}
