// Stand-in for Minecraft's GuiGraphicsExtractor (not served here): records fills and text with their positions.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Only records fill and text calls in its lists; font, shadow, strata and scissor calls are
 * ignored.
 */
public class GuiGraphicsExtractor {
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    public record Text(String text, int x, int y, int color) {
    }

    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, x, y, color));
    }

    public void nextStratum() {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
