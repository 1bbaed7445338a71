// Stand-in for Minecraft's Screen under its intermediary name (not served here).
package net.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Only the width and client get intermediary fields here, unlike Minecraft's screen, which also
 * has a height field.
 */
public abstract class class_437 extends Screen {
    public int field_22789;
    public class_310 field_22787;

    protected class_437(class_2561 title) {
        super(Component.literal(title.getString()));
    }

    @Override
    public void init(Minecraft minecraft, int width, int height) {
        this.field_22789 = width;
        this.field_22787 = (class_310) minecraft;
        super.init(minecraft, width, height);
    }

    protected <T extends AbstractWidget> T method_37063(T widget) {
        return addRenderableWidget(widget);
    }
}
