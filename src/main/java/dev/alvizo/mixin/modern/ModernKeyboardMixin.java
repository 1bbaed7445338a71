/*
 * Checks every keyboard event at the head of keyPress, before vanilla handling, and maps specific
 * key codes to Thorium actions. None of the branches cancels the event, so vanilla still processes
 * the same key afterwards. Each handled branch ends the method, so one key event triggers at most
 * one action.
 */
package dev.alvizo.mixin.modern;

import dev.alvizo.gui.ThoriumGuiManager;
import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Thorium hotkeys: open the settings screen, toggle the performance HUD and
 * toggle Extreme FPS mode.
 */
@Mixin(KeyboardHandler.class)
public abstract class ModernKeyboardMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), require = 0)
    private void alvizo$onKeyPress(long window, int action, KeyEvent event, CallbackInfo ci) {
        // Only events whose action equals 1 are handled; any other action value passes through
        // untouched.
        if (action == 1) {
            Minecraft client = Minecraft.getInstance();
            
            // Key 65: open the settings screen
            if (event.key() == 65) {
                // The current screen, which may be null, becomes the parent of the settings
                // screen.
                client.setScreenAndShow(new ThoriumVideoSettingsScreen(client.gui.screen()));
                return;
            }

            // Key 63: toggle the performance HUD
            if (event.key() == 63) {
                // The flag is flipped before the message is built, so the message reports the new
                // state.
                boolean newState = !ThoriumGuiManager.isHudEnabled();
                ThoriumGuiManager.setHudEnabled(newState);
                
                // With no player, such as on the title screen, the state still changes but no
                // message is shown.
                if (client.player != null) {
                    client.player.sendOverlayMessage(Component.literal("§2[§aThorium§2] Nuclear Performance HUD: " + (newState ? "§aON" : "§cOFF")));
                }
                return;
            }

            // Key 64, or key 67 with a modifier held: toggle Extreme FPS mode
            boolean isModifiedToggle = event.key() == 67 && (event.modifiers() & 3) != 0;
            if (event.key() == 64 || isModifiedToggle) {
                // The toggle itself returns the message to show, so its wording comes from the GUI
                // manager.
                Component notification = ThoriumGuiManager.toggleExtremeFpsMode();
                if (client.player != null) {
                    client.player.sendOverlayMessage(notification);
                }
            }
        }
    }
}
