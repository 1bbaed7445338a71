// Stand-in for Minecraft's Font under its intermediary name (TextRenderer, not served here).
package net.minecraft;

import net.minecraft.client.gui.Font;

public class class_327 extends Font {
    public int method_1727(String text) {
        return width(text);
    }
}
