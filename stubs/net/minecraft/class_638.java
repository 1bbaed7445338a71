// Stand-in for Minecraft's ClientLevel under its intermediary name (ClientWorld, not served here).
package net.minecraft;

import net.minecraft.client.multiplayer.ClientLevel;

public class class_638 extends ClientLevel {
}
