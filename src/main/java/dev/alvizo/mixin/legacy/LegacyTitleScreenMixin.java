/*
 * Adds a right-aligned button to class_442 that opens ThoriumVideoSettingsScreen, and opens
 * ThoriumDiscordScreen on a tick when ThoriumDiscordInvite allows it. Two hooks at the return of
 * method_25426 build the button and reset the invite flags that the method_25393 tick hook reads,
 * and the method_48640 hook re-places the stored button.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.discord.ThoriumDiscordInvite;
import dev.alvizo.gui.ThoriumDiscordScreen;
import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class LegacyTitleScreenMixin extends class_437 {

    /**
     * Stored so the method_48640 hook can move it; stays null until method_25426 has run.
     */
    private class_4185 thorium$btn;

    private boolean thorium$inviteWanted;
    private boolean thorium$inviteOffered;

    protected LegacyTitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("RETURN"), require = 0)
    private void thorium$addDedicatedThoriumButton(CallbackInfo ci) {
        int btnW = 124;
        int btnH = 20;
        // Right edge with a 12-pixel margin: with field_22789 = 400, x = 400 - 124 - 12 = 264.
        int btnX = field_22789 - btnW - 12;
        int btnY = 8;

        thorium$btn = class_4185.method_46430(class_2561.method_43470("§aThorium Settings"), button -> {
            // With field_22787 null the click does nothing.
            if (field_22787 != null) {
                field_22787.method_1507(new ThoriumVideoSettingsScreen(this));
            }
        }).method_46434(btnX, btnY, btnW, btnH).method_46431();
        method_37063(thorium$btn);
    }

    /**
     * Reevaluates the gate every time the title screen is (re-)initialised and resets the
     * offered flag for this visit.
     */
    @Inject(method = "method_25426()V", at = @At("RETURN"), require = 0)
    private void thorium$prepareCommunityInvite(CallbackInfo ci) {
        thorium$inviteWanted = ThoriumDiscordInvite.shouldShow();
        thorium$inviteOffered = false;
    }

    /**
     * Opens the invite screen on the first tick after init, at most once per visit.
     */
    @Inject(method = "method_25393()V", at = @At("HEAD"), require = 0)
    private void thorium$maybeShowCommunityInvite(CallbackInfo ci) {
        if (thorium$inviteOffered || !thorium$inviteWanted) {
            return;
        }
        // Both are done before the null check on field_22787, so the invite counts as shown even
        // when no screen is opened.
        thorium$inviteOffered = true;
        ThoriumDiscordInvite.markShown();
        if (field_22787 != null) {
            field_22787.method_1507(new ThoriumDiscordScreen(this));
        }
    }

    @Inject(method = "method_48640()V", at = @At("RETURN"), require = 0)
    private void thorium$onReposition(CallbackInfo ci) {
        if (thorium$btn != null) {
            int btnW = 124;
            // Same formula as at init, so the button follows the current field_22789.
            thorium$btn.method_46421(field_22789 - btnW - 12);
            thorium$btn.method_46419(8);
        }
    }
}
