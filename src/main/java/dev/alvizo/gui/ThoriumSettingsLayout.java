package dev.alvizo.gui;

/**
 * Geometry of the Thorium settings screen, kept apart from the screen itself so the
 * renderer and the input handler use the same row positions.
 *
 * <p>When the rows do not fit into the window, the screen scrolls. Everything here
 * is a pure function of the screen size.</p>
 */
public final class ThoriumSettingsLayout {

    /** Height of one row button. */
    public static final int ROW_HEIGHT = 23;
    /** Gap between two rows. */
    public static final int ROW_GAP = 4;
    /** Vertical step between two rows. */
    public static final int ROW_STEP = ROW_HEIGHT + ROW_GAP;
    /** Height of the footer. */
    public static final int FOOTER_HEIGHT = 28;
    /** Gap between the scrollable rows and the footer. */
    public static final int FOOTER_GAP = 6;
    /** Y of the first row. */
    public static final int CONTENT_TOP = 44;

    private ThoriumSettingsLayout() {
    }

    /** Top of the scrollable area. */
    public static int contentTop() {
        return CONTENT_TOP;
    }

    /**
     * Bottom of the scrollable area. It shrinks when the window does, but never
     * above the bottom of the first row.
     */
    public static int contentBottom(int screenHeight) {
        // With a 240-high window the area ends at 240 − 28 − 6 = 206; below 101 it stays at 67, so
        // one row always fits.
        return Math.max(CONTENT_TOP + ROW_HEIGHT, screenHeight - FOOTER_HEIGHT - FOOTER_GAP);
    }

    /** Y of row {@code index} at scroll offset zero. */
    public static int rowY(int index) {
        return CONTENT_TOP + index * ROW_STEP;
    }

    /**
     * The largest scroll offset that still shows the last row. Zero when every row
     * fits. Never negative.
     *
     * @param rowCount     rows in the active tab
     * @param screenHeight height of the window
     */
    public static int maxScrollOffset(int rowCount, int screenHeight) {
        // This guard keeps rowY(-1) from being used when the tab has no rows.
        if (rowCount <= 0) {
            return 0;
        }
        int lastRowBottom = rowY(rowCount - 1) + ROW_HEIGHT;
        // Ten rows on a 240-high window: the last row ends at 44 + 9 × 27 + 23 = 310, the area
        // ends at 206, so the offset can reach 104.
        return Math.max(0, lastRowBottom - contentBottom(screenHeight));
    }

    /** Clamp a requested scroll offset into the valid range. */
    public static int clampScrollOffset(int offset, int rowCount, int screenHeight) {
        int max = maxScrollOffset(rowCount, screenHeight);
        // Because max is never negative, the result always lies in [0, max]; it is 0 whenever
        // every row fits.
        return Math.min(Math.max(0, offset), max);
    }

    /** Whether a row is at least partly inside the scrollable area. */
    public static boolean isRowVisible(int rowY, int screenHeight) {
        // Both bounds are strict, so a row that only touches the top or the bottom edge counts as
        // hidden.
        return rowY + ROW_HEIGHT > CONTENT_TOP && rowY < contentBottom(screenHeight);
    }
}
