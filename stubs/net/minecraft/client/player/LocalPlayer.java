// Stand-in for Minecraft's LocalPlayer (not served here): keeps the last action-bar message.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private String overlayMessage;

    public void sendOverlayMessage(Component message) {
        this.overlayMessage = message.getString();
    }

    /** The action-bar message shown since the last call, or null. */
    public String takeOverlayMessage() {
        String message = overlayMessage;
        overlayMessage = null;
        return message;
    }
}
