/*
 * Draws a fixed 246x65 panel in the top-left corner with a title row showing FPS, the current
 * frametime and a smoothness score. Under that come a bar graph of recent frametimes, a stats line
 * and an optional toast. Nothing is drawn when there is no player, when any screen is open, or
 * when the vanilla debug screen is showing. All frame figures come from ThoriumFrametimeTracker
 * getters, while memory is computed here from the Runtime heap.
 */
package dev.alvizo.gui;

import dev.alvizo.frame.ThoriumFrametimeTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

// Modern Th-90 overlay, hidden while vanilla's F3 screen is open.
public final class ThoriumModernHudRenderer {
    private ThoriumModernHudRenderer() {}

    public static void render(GuiGraphicsExtractor graphics, Minecraft mc) {
        if (mc.player == null || mc.gui.screen() != null) return;
        if (mc.getDebugOverlay() != null && mc.getDebugOverlay().showDebugScreen()) return;

        Font font = mc.font;
        int fps = mc.getFps();
        float currentMs = ThoriumFrametimeTracker.getCurrentFrametimeMs();
        float avgMs = ThoriumFrametimeTracker.getAverageFrametimeMs();
        float maxMs = ThoriumFrametimeTracker.getMaxFrametimeMs();
        int spikes = ThoriumFrametimeTracker.getTotalStutterSpikes();
        float score = ThoriumFrametimeTracker.getSmoothnessScore();

        Runtime runtime = Runtime.getRuntime();
        long usedMemMiB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        int startX = 8;
        int startY = 8;
        int boxWidth = 246;
        int boxHeight = 65;

        graphics.nextStratum();

        // Shell.
        graphics.fill(startX, startY, startX + boxWidth, startY + boxHeight, 0x72080E14);
        graphics.fill(startX, startY, startX + boxWidth, startY + 1, 0x2AFFFFFF);
        graphics.fill(startX, startY + boxHeight - 1, startX + boxWidth, startY + boxHeight, 0x2AFFFFFF);
        graphics.fill(startX, startY + 1, startX + 1, startY + boxHeight, 0x2AFFFFFF);
        graphics.fill(startX + boxWidth - 1, startY, startX + boxWidth, startY + boxHeight, 0x2AFFFFFF);

        // Title row.
        String fpsText = "§bTHORIUM §f§l" + fps + " §r§7FPS §8(" + String.format("%.1f", currentMs) + "ms)";
        // Colour bands for the score: 97 gives green, 85 gives yellow, and anything under 80, such
        // as 70, gives red.
        String smoothText = (score >= 95.0f ? "§a" : score >= 80.0f ? "§e" : "§c") + String.format("%.0f%%", score) + " Smooth";
        graphics.text(font, fpsText, startX + 6, startY + 4, 0xFFFFFFFF, false);
        int smoothW = font.width(smoothText);
        // Right-aligns the score so its text ends 6px inside the panel's right edge, whatever its
        // width.
        graphics.text(font, smoothText, startX + boxWidth - smoothW - 6, startY + 4, 0xFFFFFFFF, false);

        // Frame graph.
        int graphX = startX + 6;
        int graphY = startY + 17;
        int graphWidth = 234;
        int graphHeight = 27;
        int graphBottom = graphY + graphHeight;
        graphics.fill(graphX, graphY, graphX + graphWidth, graphBottom, 0x30000000);

        // The guide line sits 20px above the bottom, which is how tall a 16ms bar is at 1.25 px
        // per ms; the min keeps it inside the 25px usable height.
        int y16ms = graphBottom - Math.min(graphHeight - 2, 20);
        graphics.fill(graphX, y16ms, graphX + graphWidth, y16ms + 1, 0x12FFFFFF);

        // There are 117 bars at 2px each, filling the 234px graph exactly. Reading index 116 - i
        // puts sample index 0 at the rightmost bar.
        for (int i = 0; i < 117; i++) {
            float sampleMs = ThoriumFrametimeTracker.getSampleMs(116 - i);
            // Samples of zero or less are skipped, which leaves a gap in the graph instead of a
            // minimum-height bar.
            if (sampleMs <= 0.0f) {
                continue;
            }

            // Scale is 1.25 px per ms, clamped to 1..25; a 10ms sample gives 12px, while 40ms
            // gives 50, which is clamped to 25.
            int barHeight = Math.clamp((int) (sampleMs * 1.25f), 1, graphHeight - 2);
            int barColor;
            // Bands are cyan up to 8.3ms, green up to 16.6ms, amber up to 33.3ms, and red above
            // that.
            if (sampleMs <= 8.3f) {
                barColor = 0xFF00E5FF;
            } else if (sampleMs <= 16.6f) {
                barColor = 0xFF00E676;
            } else if (sampleMs <= 33.3f) {
                barColor = 0xFFFFB300;
            } else {
                barColor = 0xFFFF1744;
            }

            int barX = graphX + (i * 2);
            graphics.fill(barX, graphBottom - barHeight, barX + 2, graphBottom, barColor);
        }

        // Max turns red only above 16.6ms, and the spike count shows green only when it is zero.
        String statsLine = "§7Avg: §f" + String.format("%.1f", avgMs) +
            "ms §8• §7Max: " + (maxMs > 16.6f ? "§c" : "§7") + String.format("%.1f", maxMs) +
            "ms §8• §7Spikes: " + (spikes == 0 ? "§a0" : "§c" + spikes) +
            " §8• §7RAM: §e" + usedMemMiB + "MB" +
            ThoriumGuiManager.getEcoBadge();
        graphics.text(font, statsLine, startX + 6, graphBottom + 5, 0xFFCFD8DC, false);

        String toast = ThoriumToastQueue.activeToast();
        // The toast line is drawn only when the queue returns a non-empty string.
        if (!toast.isEmpty()) {
            graphics.text(font, toast, startX + 6, graphBottom + 17, 0xFFFFC107, false);
        }
    }
}
