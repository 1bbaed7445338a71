/*
 * Adds a button to the pause menu after init that opens the Thorium settings screen with the pause
 * screen as its parent. The button is kept in a field so the reposition hook can move that same
 * widget when the screen lays out again. Both hooks hard-code the same width and 12-pixel right
 * margin, so changing one means changing the other.
 */
package dev.alvizo.mixin.modern;

import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects the dedicated {@code "Thorium Settings"} button into the
 * Pause menu, at the top-right corner.
 */
@Mixin(PauseScreen.class)
public abstract class ModernPauseScreenMixin extends Screen {
    /**
     * Null until init has run; the reposition hook checks this before moving the button.
     */
    private Button thorium$btn;

    protected ModernPauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init()V", at = @At("RETURN"), require = 0)
    private void thorium$addDedicatedThoriumButton(CallbackInfo ci) {
        int btnW = 124;
        int btnH = 20;
        // Right-aligned: on a 320-wide screen, x = 320 - 124 - 12 = 184, leaving 12 pixels to the
        // right edge.
        int btnX = this.width - btnW - 12;
        int btnY = 8;

        this.thorium$btn = Button.builder(Component.literal("§aThorium Settings"), button -> {
            if (this.minecraft != null) {
                // Passing this makes the pause screen the parent of the settings screen.
                this.minecraft.setScreenAndShow(new ThoriumVideoSettingsScreen(this));
            }
        }).bounds(btnX, btnY, btnW, btnH).build();

        this.addRenderableWidget(this.thorium$btn);
    }

    @Inject(method = "repositionElements()V", at = @At("RETURN"), require = 0)
    private void thorium$onReposition(CallbackInfo ci) {
        if (this.thorium$btn != null) {
            int btnW = 124;
            // Only X depends on width; Y stays fixed at 8.
            this.thorium$btn.setX(this.width - btnW - 12);
            this.thorium$btn.setY(8);
        }
    }
}
