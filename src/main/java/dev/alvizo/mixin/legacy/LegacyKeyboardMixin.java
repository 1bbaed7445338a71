/*
 * Watches key events at the head of method_1466 and acts on presses only. F8 opens
 * ThoriumVideoSettingsScreen with client.field_1755 as its parent. F6 flips the HUD flag in
 * ThoriumGuiManager. F7 or Shift+F10 toggles extreme FPS mode. The callback is never cancelled, so
 * the usual key handling still runs afterward.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.gui.ThoriumGuiManager;
import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class LegacyKeyboardMixin {

    @Inject(method = "method_1466", at = @At("HEAD"), require = 0)
    private void alvizo$onKeyPress(long window, int action, class_11908 event, CallbackInfo ci) {
        // Repeat and release actions fall through, so holding a key toggles only once.
        if (action == GLFW.GLFW_PRESS) {
            class_310 client = class_310.method_1551();

            if (event.comp_4795() == GLFW.GLFW_KEY_F8) {
                client.method_1507(new ThoriumVideoSettingsScreen(client.field_1755));
            }
            else if (event.comp_4795() == GLFW.GLFW_KEY_F6) {
                boolean newState = !ThoriumGuiManager.isHudEnabled();
                ThoriumGuiManager.setHudEnabled(newState);
                
                // The new state is already stored, so the toggle takes effect even when field_1724
                // is null and no message can be shown.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("§2[§aThorium§2] Nuclear Performance HUD: " + (newState ? "§aON" : "§cOFF")), true);
                }
            }
            else if (event.comp_4795() == GLFW.GLFW_KEY_F7 || (event.comp_4795() == GLFW.GLFW_KEY_F10 && (event.comp_4797() & GLFW.GLFW_MOD_SHIFT) != 0)) {
                class_2561 notification = ThoriumGuiManager.toggleExtremeFpsMode();
                
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(notification, true);
                }
            }
        }
    }
}
