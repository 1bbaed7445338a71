// Stand-in for Minecraft's LocalPlayer under its intermediary name (ClientPlayerEntity, not served here).
package net.minecraft;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class class_746 extends LocalPlayer {
    /** Shows a message; on the action bar when {@code overlay} is set. */
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(Component.literal(message.getString()));
        }
    }
}
