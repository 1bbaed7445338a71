// Stand-in for Minecraft's GuiGraphics under its intermediary name (DrawContext, not served here).
package net.minecraft;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class class_332 extends GuiGraphicsExtractor {
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        text(font, text, x, y, color, shadow);
    }
}
