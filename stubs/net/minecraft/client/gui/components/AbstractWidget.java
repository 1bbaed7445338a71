// Stand-in for Minecraft's AbstractWidget (not served here): bounds, visibility, hover, click.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Hover is set only while a visible widget is drawn, and focus plays no part in
 * isHoveredOrFocused; a click needs just visibility and the pointer inside, with no mouse button,
 * active flag or sound, unlike Minecraft's widget.
 */
public abstract class AbstractWidget {
    protected int width;
    protected int height;
    public boolean visible = true;
    private int x;
    private int y;
    private boolean hovered;
    private final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean isHoveredOrFocused() {
        return hovered;
    }

    /** Draws the widget when visible; the pointer position decides its hover state. */
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
        if (!visible) {
            return;
        }
        hovered = isMouseOver(mouseX, mouseY);
        extractContents(extractor, mouseX, mouseY, partialTicks);
    }

    protected abstract void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks);

    /** A click at the pointer: handled when it lands on this widget. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onClick();
        return true;
    }

    protected abstract void onClick();
}
