/*
 * Builds a tabbed settings screen with a top bar of tab and preset buttons, a body of setting rows
 * built from ThoriumSettingRows specs for the current tab, and a side panel. The panel shows
 * details for the hovered row, or live frame, memory and culling counters when no row is hovered.
 * init lays out every widget, switchTab rebuilds only the row widgets, and applyScrollOffset moves
 * the rows by the scroll offset and limits their hit area to the content band. The current tab and
 * active preset are static, so they carry over when the screen is opened again. Each row click and
 * closing the screen save the config at once.
 */
package dev.alvizo.gui;

import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.config.ThoriumPresets;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.frame.ThoriumFrametimeTracker;
import dev.alvizo.texture.ThoriumTextureThrottler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

/**
 * Thorium-native video settings screen.
 * Uses custom transparent components, cyan styling and an FPS telemetry preview.
 */
public class ThoriumVideoSettingsScreen extends Screen {
    /**
     * Tabs in bar order: values() order decides left-to-right placement in init, and the same
     * label text is measured to size each tab button.
     */
    public enum Tab {
        GENERAL("General"),
        PERFORMANCE("Performance"),
        ADVANCED("Advanced");

        private final String displayName;
        Tab(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Screen handed back to the game by onClose.
     */
    private final Screen lastScreen;
    /**
     * Static, so a reopened screen starts on the last tab chosen rather than GENERAL.
     */
    private static Tab currentTab = Tab.GENERAL;
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    /**
     * Holds only the setting rows, so switchTab can drop them without touching the tab, preset or
     * footer buttons.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    /**
     * Key of the highlighted preset, shared by all instances. It is read from config when the
     * class loads, with BALANCED as the fallback, and refreshed after a preset is applied and
     * after each row click, since either may change the stored value.
     */
    private static String activePreset = ThoriumConfig.get().getString("preset", "BALANCED");
    private static final boolean GPU_UPLOAD_BUDGET_SUPPORTED = false;
    /**
     * Row under the mouse or focused, recomputed every frame before the detail panel is drawn.
     */
    private SettingRowButton hoveredRow = null;
    private int contentTop = ThoriumSettingsLayout.CONTENT_TOP;
    /**
     * Holds 200 until init replaces it with the layout's value for the current screen height.
     */
    private int contentBottom = 200;
    /**
     * Pixels the rows are shifted up; zero shows the first row at contentTop.
     */
    private int scrollOffset = 0;
    /**
     * Raised just before the vanilla video screen opens from the footer; it is public and
     * volatile, so other classes and threads can read it.
     */
    public static volatile boolean openingVanilla = false;

    /**
     * Local copy of the row control kinds, chosen by mapControlType; CHECKBOX draws a box, the
     * other two draw a status pill.
     */
    public enum SettingControlType {
        CHECKBOX,
        CYCLE,
        ACTION
    }

    public ThoriumVideoSettingsScreen(Screen lastScreen) {
        super(Component.literal("Thorium Settings"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        // init can run more than once on the same screen, so both lists and the hover are reset
        // before the widgets are added again.
        tabWidgets.clear();
        contentWidgets.clear();
        hoveredRow = null;
        // Re-reads the preset, keeping the previous value when the config has no entry.
        activePreset = ThoriumConfig.get().getString("preset", activePreset);

        int margin = 24;
        int tabY = 12;
        int x = margin;

        // Tabs flow left to right from x=24. Each is its label width plus 20 wide with a 6-pixel
        // gap, so a 40-pixel label gives a 60-wide tab, and the next tab starts 66 pixels later.
        for (Tab tab : Tab.values()) {
            int tabWidth = this.font.width(tab.getDisplayName()) + 20;
            TabButton tabBtn = new TabButton(x, tabY, tabWidth, 20, tab, b -> switchTab(tab));
            addRenderableWidget(tabBtn);
            tabWidgets.add(tabBtn);
            x += tabWidth + 6;
        }

        // Presets are right-aligned to width-24 and placed right to left. At width 640 px is 616,
        // so NUCLEAR spans 540-616, BALANCED 458-534 and POTATO 376-452.
        int pw = 76, ph = 20, pgap = 6;
        int px = width - margin;
        addRenderableWidget(new PresetButton(px - pw, tabY, pw, ph, "NUCLEAR", "NUCLEAR", 0xFFFF1744));
        addRenderableWidget(new PresetButton(px - (pw * 2 + pgap), tabY, pw, ph, "BALANCED", "BALANCED", 0xFF00E5FF));
        addRenderableWidget(new PresetButton(px - (pw * 3 + pgap * 2), tabY, pw, ph, "POTATO", "POTATO", 0xFFFFB300));

        // The band must be known before rows are built and shifted: buildTabContent starts rows at
        // contentTop, and applyScrollOffset copies both edges into each row.
        contentTop = ThoriumSettingsLayout.contentTop();
        contentBottom = ThoriumSettingsLayout.contentBottom(height);
        buildTabContent();
        applyScrollOffset();

        int bottomY = height - ThoriumSettingsLayout.FOOTER_HEIGHT;
        int btnHeight = 20;
        // The vanilla screen gets this screen as its parent, and openingVanilla is raised before
        // the switch.
        addRenderableWidget(new ModernFooterButton(margin, bottomY, 150, btnHeight, "Vanilla Video Settings...", 0xFF8899A6, b -> {
            if (this.minecraft != null) {
                openingVanilla = true;
                this.minecraft.setScreenAndShow(new VideoSettingsScreen(this, this.minecraft, this.minecraft.options));
            }
        }));

        // Done goes through onClose, so the config is saved before returning.
        addRenderableWidget(new ModernFooterButton(width - margin - 90, bottomY, 90, btnHeight, "Done", 0xFF00E5FF, b -> this.onClose()));
    }

    /**
     * Only the row widgets are removed; the tab, preset and footer buttons stay. Scroll resets to
     * zero so the new tab starts at its first row.
     */
    private void switchTab(Tab tab) {
        currentTab = tab;
        for (AbstractWidget w : contentWidgets) {
            this.removeWidget(w);
        }
        contentWidgets.clear();
        hoveredRow = null;
        activePreset = ThoriumConfig.get().getString("preset", activePreset);
        scrollOffset = 0;
        buildTabContent();
        applyScrollOffset();
    }

    /**
     * Rows stack down from contentTop, each ROW_HEIGHT tall with ROW_GAP between them; each row's
     * baseY keeps this unscrolled y for applyScrollOffset.
     */
    private void buildTabContent() {
        int margin = listLeft();
        int availableWidth = listRight() - margin;
        int rowHeight = ThoriumSettingsLayout.ROW_HEIGHT;
        int spacing = ThoriumSettingsLayout.ROW_GAP;
        int startY = contentTop;

        // Performance rows are requested with false as their argument, and the General rows get a
        // callback that calls ThoriumDiscordScreen.openInvite.
        List<ThoriumSettingRows.Spec> specs = switch (currentTab) {
            case GENERAL -> ThoriumSettingRows.generalRows(() -> ThoriumDiscordScreen.openInvite());
            case PERFORMANCE -> ThoriumSettingRows.performanceRows(false);
            case ADVANCED -> ThoriumSettingRows.advancedRows();
        };

        for (ThoriumSettingRows.Spec spec : specs) {
            // The spec's click handler receives a callback that writes a temporary status into
            // this row, which then overrides the spec's status until the row is rebuilt.
            addSettingRow(new SettingRowButton(margin, startY, availableWidth, rowHeight, spec.title(), spec.status(), mapControlType(spec.controlType()), spec.enabled(), b -> spec.onClick().run(s -> b.setTempStatus(s)), spec.description(), spec.impactBadge()));
            startY += rowHeight + spacing;
        }
    }

    /**
     * One-to-one mapping. As a switch expression over an enum it must cover every ControlType
     * constant, so a new constant there needs a case here.
     */
    private static SettingControlType mapControlType(ThoriumSettingRows.ControlType type) {
        return switch (type) {
            case CHECKBOX -> SettingControlType.CHECKBOX;
            case CYCLE -> SettingControlType.CYCLE;
            case ACTION -> SettingControlType.ACTION;
        };
    }

    /**
     * addWidget registers the row for input but not for drawing, so super.extractRenderState skips
     * it and the render method draws the rows itself inside a scissor.
     */
    private void addSettingRow(SettingRowButton button) {
        addWidget(button);
        contentWidgets.add(button);
    }

    /**
     * Clamps the offset through ThoriumSettingsLayout for the row count and screen height, then
     * moves each row to baseY minus the offset; a row built at y 80 with offset 30 sits at 50.
     * Rows outside the visible range are hidden, and the band edges limit mouse hits on rows that
     * are partly clipped.
     */
    private void applyScrollOffset() {
        scrollOffset = ThoriumSettingsLayout.clampScrollOffset(scrollOffset, contentWidgets.size(), height);
        for (AbstractWidget w : contentWidgets) {
            if (w instanceof SettingRowButton row) {
                int y = row.baseY - scrollOffset;
                row.setY(y);
                row.bandTop = contentTop;
                row.bandBottom = contentBottom;
                row.visible = ThoriumSettingsLayout.isRowVisible(y, height);
            }
        }
    }

    /**
     * Positive pixels move the list up; the clamp in applyScrollOffset keeps the result in range.
     */
    private void scrollBy(int pixels) {
        scrollOffset += pixels;
        applyScrollOffset();
    }

    private int listLeft() {
        return 24;
    }

    /**
     * List width is half the screen plus 20, capped at 360. Width 640 gives 340 and a right edge
     * of 364; width 800 hits the cap and gives 384.
     */
    private int listRight() {
        return listLeft() + Math.min(360, width / 2 + 20);
    }

    /**
     * Reads the key back from config rather than trusting the argument, so the highlight matches
     * whatever ThoriumPresets stored.
     */
    private void applyPreset(String preset) {
        ThoriumPresets.apply(preset);
        activePreset = ThoriumConfig.get().getString("preset", activePreset);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
        // 1. Flat translucent backdrop
        extractor.fill(0, 0, this.width, this.height, 0x7E090E14); // Dark navy-grey

        // 2. Divider line under the tab bar
        extractor.fill(20, 36, this.width - 20, 37, 0x22FFFFFF);

        // 3. Dynamic Right Detail Panel
        SettingRowButton activeHover = null;
        // The first row hovered or focused wins; with none, the panel shows telemetry instead.
        for (AbstractWidget w : contentWidgets) {
            if (w instanceof SettingRowButton rowBtn && rowBtn.isHoveredOrFocused()) {
                activeHover = rowBtn;
                break;
            }
        }
        this.hoveredRow = activeHover;

        // Uses the same formula as listLeft and listRight, so the panel starts 18 pixels right of
        // the list. Width 640 gives detailX 382 and detailW 234; width 400 gives detailW 114.
        int margin = 24;
        int listW = Math.min(360, width / 2 + 20);
        int detailX = margin + listW + 18;
        int detailY = 44;
        int detailW = width - margin - detailX;
        int detailH = height - 82;

        // Narrow screens skip the panel entirely, as in the 114-wide example above.
        if (detailW > 140) {
            // Draw card background
            extractor.fill(detailX, detailY, detailX + detailW, detailY + detailH, 0x3D0B1218);
            // Draw border
            extractor.fill(detailX, detailY, detailX + detailW, detailY + 1, 0x1AFFFFFF);
            extractor.fill(detailX, detailY + detailH - 1, detailX + detailW, detailY + detailH, 0x1AFFFFFF);
            extractor.fill(detailX, detailY, detailX + 1, detailY + detailH, 0x1AFFFFFF);
            extractor.fill(detailX + detailW - 1, detailY, detailX + detailW, detailY + detailH, 0x1AFFFFFF);

            if (hoveredRow != null) {
                // Details for the hovered setting
                extractor.text(this.font, hoveredRow.title, detailX + 12, detailY + 12, 0xFF00E5FF, false);
                extractor.text(this.font, hoveredRow.impactBadge, detailX + 12, detailY + 26, 0xFF00E676, false);
                extractor.fill(detailX + 12, detailY + 38, detailX + detailW - 12, detailY + 39, 0x1FFFFFFF);

                // Word wrap description text to fit panel
                List<String> wrappedLines = wrapText(hoveredRow.description, detailW - 24);
                int textY = detailY + 46;
                for (String line : wrappedLines) {
                    extractor.text(this.font, line, detailX + 12, textY, 0xFFB0BEC5, false);
                    textY += 11;
                }
            } else {
                // Render FPS preview telemetry
                extractor.text(this.font, "Thorium Engine Telemetry", detailX + 12, detailY + 12, 0xFFFFFFFF, false);
                extractor.text(this.font, "§7Real-Time Zero-Stutter Performance", detailX + 12, detailY + 25, 0xFF8899A6, false);
                extractor.fill(detailX + 12, detailY + 38, detailX + detailW - 12, detailY + 39, 0x1FFFFFFF);

                Minecraft mc = Minecraft.getInstance();
                int fps = mc.getFps();
                float curMs = ThoriumFrametimeTracker.getCurrentFrametimeMs();
                float score = ThoriumFrametimeTracker.getSmoothnessScore();
                int spikes = ThoriumFrametimeTracker.getTotalStutterSpikes();

                extractor.text(this.font, "Current FPS: §a" + fps + " FPS", detailX + 12, detailY + 48, 0xFFE0E0E0, false);
                extractor.text(this.font, "Frametime: §b" + String.format("%.1f", curMs) + " ms", detailX + 12, detailY + 62, 0xFFE0E0E0, false);
                extractor.text(this.font, "Smoothness: §a" + String.format("%.1f%%", score), detailX + 12, detailY + 76, 0xFFE0E0E0, false);
                extractor.text(this.font, "Stutter Spikes: " + (spikes == 0 ? "§a0 (Clean)" : "§c" + spikes), detailX + 12, detailY + 90, 0xFFE0E0E0, false);

                extractor.fill(detailX + 12, detailY + 106, detailX + detailW - 12, detailY + 107, 0x14FFFFFF);

                // Used heap is total minus free memory, cut to whole megabytes by integer
                // division, so 1.9 MB shows as 1.
                long usedMb = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
                long maxMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);

                extractor.text(this.font, "JVM Heap: §e" + usedMb + "§7/" + maxMb + " MB", detailX + 12, detailY + 114, 0xFFB0BEC5, false);
                extractor.text(this.font, "Throttled Sprites: §a" + ThoriumTextureThrottler.getSkippedUploads(), detailX + 12, detailY + 128, 0xFFB0BEC5, false);
                extractor.text(this.font, "BVH Cull Clusters: §a" + ThoriumBvhCuller.getClusterCulledCount(), detailX + 12, detailY + 142, 0xFFB0BEC5, false);
            }
        }

        // 4. Render Standard Panel Items
        super.extractRenderState(extractor, mouseX, mouseY, partialTicks);

        // super has already drawn the tab, preset and footer buttons. The rows are then drawn
        // clipped to the list area, so scrolled rows do not spill over the tab bar or footer.
        extractor.enableScissor(listLeft(), contentTop, listRight(), contentBottom);
        for (AbstractWidget w : contentWidgets) {
            w.extractRenderState(extractor, mouseX, mouseY, partialTicks);
        }
        extractor.disableScissor();
    }

    /**
     * Greedy word wrap on single spaces: a word joins the current line while the measured width
     * fits, otherwise the line is emitted and the word starts a new one. A single word wider than
     * maxWidth still gets its own unbroken line. An empty description yields no lines, since its
     * lone empty word leaves the builder empty.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder current = new StringBuilder();
        for (String w : words) {
            String test = current.isEmpty() ? w : (current + " " + w);
            if (this.font.width(test) <= maxWidth) {
                current = new StringBuilder(test);
            } else {
                if (!current.isEmpty()) {
                    result.add(current.toString());
                }
                current = new StringBuilder(w);
            }
        }
        if (!current.isEmpty()) {
            result.add(current.toString());
        }
        return result;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only wheel motion inside the list area scrolls the rows; elsewhere the event passes to
        // the base class. One notch up (scrollY 1.0) gives -20 pixels, moving the list back toward
        // the top.
        if (scrollY != 0.0 && mouseX >= listLeft() && mouseX <= listRight()
                && mouseY >= contentTop && mouseY <= contentBottom) {
            scrollBy((int) Math.round(-scrollY * 20.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // The config is saved even when minecraft is null, though then no screen is shown.
        ThoriumConfig.get().saveNow();
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(lastScreen);
        }
    }

    /**
     * Inner class, so it can compare against the static currentTab; its press handler comes from
     * init and calls switchTab.
     */
    private class TabButton extends Button {
        private final Tab tab;

        public TabButton(int x, int y, int width, int height, Tab tab, Button.OnPress onPress) {
            super(x, y, width, height, Component.literal(tab.getDisplayName()), onPress, DEFAULT_NARRATION);
            this.tab = tab;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
            // The active tab gets a 2-pixel underline and a merely hovered tab a 1-pixel line.
            boolean active = (this.tab == currentTab);
            boolean hovered = this.isHoveredOrFocused();

            if (active) {
                // Underline active tab with neon cyan
                extractor.fill(getX(), getY() + height - 2, getX() + width, getY() + height, 0xFF00E5FF);
            } else if (hovered) {
                // Subtle underline on hover
                extractor.fill(getX(), getY() + height - 1, getX() + width, getY() + height, 0x44FFFFFF);
            }

            int textColor = active ? 0xFFFFFFFF : (hovered ? 0xFFE0E0E0 : 0xFF8899A6);
            int tw = Minecraft.getInstance().font.width(tab.getDisplayName());
            // Centers the label horizontally and a line assumed 8 pixels tall vertically.
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - 8) / 2;
            extractor.text(Minecraft.getInstance().font, tab.getDisplayName(), tx, ty, textColor, false);
        }
    }

    /**
     * Static nested class, so it reaches activePreset only because that field is static. Its press
     * handler wraps the row action: run it, refresh activePreset, then save the config at once.
     */
    private static class SettingRowButton extends Button {
        final String title;
        final Supplier<String> statusSupplier;
        final SettingControlType controlType;
        final Supplier<Boolean> enabledSupplier;
        final Consumer<SettingRowButton> onClickAction;
        final String description;
        final String impactBadge;
        /**
         * y at construction, before any scrolling; applyScrollOffset derives the shown y from it.
         */
        final int baseY;
        /**
         * The default band covers every y, so until applyScrollOffset sets real edges the row
         * accepts clicks anywhere in its box.
         */
        int bandTop = 0;
        int bandBottom = Integer.MAX_VALUE;

        private String tempStatus = null; // Overrides the supplied status when set

        public SettingRowButton(int x, int y, int width, int height, String title, Supplier<String> statusSupplier, SettingControlType controlType, Supplier<Boolean> enabledSupplier, Consumer<SettingRowButton> onClickAction, String description, String impactBadge) {
            super(x, y, width, height, Component.empty(), b -> {
                onClickAction.accept((SettingRowButton) b);
                activePreset = ThoriumConfig.get().getString("preset", activePreset);
                ThoriumConfig.get().saveNow();
            }, DEFAULT_NARRATION);
            this.title = title;
            this.statusSupplier = statusSupplier;
            this.controlType = controlType;
            this.enabledSupplier = enabledSupplier;
            this.onClickAction = onClickAction;
            this.description = description;
            this.impactBadge = impactBadge;
            this.baseY = y;
        }

        public void setTempStatus(String status) {
            this.tempStatus = status;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // A row partly under the tab bar or footer still has a box overlapping them; requiring
            // the mouse inside the band keeps those covered parts from being hovered or clicked.
            return mouseY >= bandTop && mouseY < bandBottom && super.isMouseOver(mouseX, mouseY);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
            boolean hovered = isHoveredOrFocused();

            // Subtle background fill on hover
            if (hovered) {
                extractor.fill(getX(), getY(), getX() + width, getY() + height, 0x1FFFFFFF);
            }

            int centerY = getY() + (height - 8) / 2;

            // Render Title
            int titleColor = hovered ? 0xFFFFFFFF : 0xFFCFD8DC;
            extractor.text(Minecraft.getInstance().font, title, getX() + 6, centerY, titleColor, false);

            boolean isEnabled = enabledSupplier.get();
            // tempStatus, once set by a click, replaces the supplier for the rest of this row's
            // life.
            String status = (tempStatus != null) ? tempStatus : statusSupplier.get();

            // enabledSupplier decides the checked state for checkboxes and the border and text
            // color of pills.
            if (controlType == SettingControlType.CHECKBOX) {
                // Modern clean checkbox/toggle
                int boxSize = 14;
                int boxX = getX() + width - boxSize - 6;
                int boxY = getY() + (height - boxSize) / 2;

                if (isEnabled) {
                    extractor.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, 0x4400E5FF);
                    extractor.fill(boxX, boxY, boxX + boxSize, boxY + 1, 0xFF00E5FF);
                    extractor.fill(boxX, boxY + boxSize - 1, boxX + boxSize, boxY + boxSize, 0xFF00E5FF);
                    extractor.fill(boxX, boxY, boxX + 1, boxY + boxSize, 0xFF00E5FF);
                    extractor.fill(boxX + boxSize - 1, boxY, boxX + boxSize, boxY + boxSize, 0xFF00E5FF);
                    // Checkmark glyph
                    int ckX = boxX + 3;
                    int ckY = boxY + 3;
                    extractor.text(Minecraft.getInstance().font, "✔", ckX, ckY, 0xFF00E5FF, false);
                } else {
                    extractor.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, 0x33000000);
                    extractor.fill(boxX, boxY, boxX + boxSize, boxY + 1, 0x44FFFFFF);
                    extractor.fill(boxX, boxY + boxSize - 1, boxX + boxSize, boxY + boxSize, 0x44FFFFFF);
                    extractor.fill(boxX, boxY, boxX + 1, boxY + boxSize, 0x44FFFFFF);
                    extractor.fill(boxX + boxSize - 1, boxY, boxX + boxSize, boxY + boxSize, 0x44FFFFFF);
                }
            } else {
                // CYCLE or ACTION rendering with a status pill
                int pillW = Minecraft.getInstance().font.width(status) + 12;
                int pillH = 16;
                int pillX = getX() + width - pillW - 6;
                int pillY = getY() + (height - pillH) / 2;

                int pillBg = hovered ? 0x4400E5FF : 0x22FFFFFF;
                int pillBorder = isEnabled ? 0xFF00E5FF : 0x44FFFFFF;

                // Pill background
                extractor.fill(pillX, pillY, pillX + pillW, pillY + pillH, pillBg);
                // Pill border
                extractor.fill(pillX, pillY, pillX + pillW, pillY + 1, pillBorder);
                extractor.fill(pillX, pillY + pillH - 1, pillX + pillW, pillY + pillH, pillBorder);
                extractor.fill(pillX, pillY, pillX + 1, pillY + pillH, pillBorder);
                extractor.fill(pillX + pillW - 1, pillY, pillX + pillW, pillY + pillH, pillBorder);

                // Pill text
                int sx = pillX + (pillW - Minecraft.getInstance().font.width(status)) / 2;
                int sy = pillY + (pillH - 8) / 2;
                extractor.text(Minecraft.getInstance().font, status, sx, sy, isEnabled ? 0xFFFFFFFF : 0xFF90A4AE, false);
            }
        }
    }

    /**
     * Inner class, so its press handler can call applyPreset.
     */
    private class PresetButton extends Button {
        private final String presetName;
        private final String presetKey;
        private final int accentColor;

        public PresetButton(int x, int y, int width, int height, String presetName, String presetKey, int accentColor) {
            super(x, y, width, height, Component.empty(), b -> applyPreset(presetKey), DEFAULT_NARRATION);
            this.presetName = presetName;
            this.presetKey = presetKey;
            this.accentColor = accentColor;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
            // activePreset is the static field read each frame, so every preset button updates its
            // highlight after any click.
            boolean active = activePreset.equals(this.presetKey);
            boolean hovered = this.isHoveredOrFocused();

            // Draw background (flat pill)
            int bg = active ? (0x33000000 | (accentColor & 0x00FFFFFF)) : (hovered ? 0x22FFFFFF : 0x14000000);
            // The active background keeps the accent's RGB with the alpha replaced by 0x33, so an
            // accent of 0xFFFF1744 becomes 0x33FF1744.
            extractor.fill(getX(), getY(), getX() + width, getY() + height, bg);

            // Borders
            int borderColor = active ? accentColor : (hovered ? 0x66FFFFFF : 0x22FFFFFF);
            extractor.fill(getX(), getY(), getX() + width, getY() + 1, borderColor);
            extractor.fill(getX(), getY() + height - 1, getX() + width, getY() + height, borderColor);
            extractor.fill(getX(), getY(), getX() + 1, getY() + height, borderColor);
            extractor.fill(getX() + width - 1, getY(), getX() + width, getY() + height, borderColor);

            // The active preset gets a star prefix, and the width is re-measured so the longer
            // text stays centered.
            String text = (active ? "★ " : "") + presetName;
            int tw = Minecraft.getInstance().font.width(text);
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - 8) / 2;
            extractor.text(Minecraft.getInstance().font, text, tx, ty, active ? accentColor : 0xFF8899A6, false);
        }
    }

    /**
     * Flat outlined button; the label is kept in its own field because it is drawn by hand rather
     * than through the Component message.
     */
    private static class ModernFooterButton extends Button {
        private final int accentColor;
        private final String label;

        public ModernFooterButton(int x, int y, int width, int height, String label, int accentColor, Button.OnPress onPress) {
            super(x, y, width, height, Component.literal(label), onPress, DEFAULT_NARRATION);
            this.label = label;
            this.accentColor = accentColor;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
            boolean hovered = this.isHoveredOrFocused();

            // Background with slightly stronger transparent color
            int bgColor = hovered ? 0x33FFFFFF : 0x1A000000;
            extractor.fill(getX(), getY(), getX() + width, getY() + height, bgColor);

            // Thin outline
            int outline = hovered ? accentColor : 0x28FFFFFF;
            // The outline takes the accent color only while the button is hovered or focused.
            extractor.fill(getX(), getY(), getX() + width, getY() + 1, outline);
            extractor.fill(getX(), getY() + height - 1, getX() + width, getY() + height, outline);
            extractor.fill(getX(), getY(), getX() + 1, getY() + height, outline);
            extractor.fill(getX() + width - 1, getY(), getX() + width, getY() + height, outline);

            // Center text
            int tw = Minecraft.getInstance().font.width(label);
            int tx = getX() + (width - tw) / 2;
            int ty = getY() + (height - 8) / 2;
            extractor.text(Minecraft.getInstance().font, label, tx, ty, hovered ? 0xFFFFFFFF : 0xFFB0BEC5, false);
        }
    }
}
