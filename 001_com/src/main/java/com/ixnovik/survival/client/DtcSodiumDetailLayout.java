/*
 * Splits a rectangular options area into a search strip on top, a reserved footer at the bottom,
 * and pages, options and details in between. arrange() is pure arithmetic on the root bounds and
 * returns a Regions record with the chosen placement. Separately, a static activeDetails field
 * holds one region that callers set, read and clear, shared by every user of this class.
 */
package com.ixnovik.survival.client;

/**
 * Teilt die Sodium-Optionsfläche in Suche, Seitenliste, Optionen und Details auf. Bei ausreichender
 * Breite stehen die Details als dritte Spalte rechts, sonst unterhalb von Seiten und Optionen.
 */
public final class DtcSodiumDetailLayout {

    public static final int SEARCH_HEIGHT = 20;
    public static final int CONTENT_TOP_GAP = 5;
    /** Unten freigehaltene Höhe für die Aktionsleiste. **/
    public static final int ACTION_FOOTER_HEIGHT = 30;
    public static final int TEXT_LINE_HEIGHT = 11;
    public static final int TEXT_PADDING = 8;

    private static final int MIN_PAGE_WIDTH = 92;
    private static final int MAX_PAGE_WIDTH = 125;
    private static final int MIN_OPTION_WIDTH = 176;
    private static final int MIN_DETAILS_WIDTH = 118;
    private static final int MAX_DETAILS_WIDTH = 200;
    private static final int BELOW_GAP = 0;
    private static final int MIN_OPTION_HEIGHT = 48;
    private static final int MIN_DETAILS_HEIGHT = 64;
    private static final int MAX_DETAILS_HEIGHT = 112;
    /** Summe der Mindestbreiten aller drei Spalten. **/
    private static final int RIGHT_COLUMN_THRESHOLD = MIN_PAGE_WIDTH + MIN_OPTION_WIDTH
            + MIN_DETAILS_WIDTH;

    /** Zuletzt aktivierter Detailbereich, global gehalten für den gerade geöffneten Screen. **/
    private static Region activeDetails;

    private DtcSodiumDetailLayout() {
    }

    public static Regions arrange(int rootX, int rootY, int width, int height) {
        // Zero or negative sizes are rejected before any arithmetic.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Sodium root must have positive dimensions");
        }

        // e.g. height 200 gives search 20, contentTop rootY + 25, footer min(30, 179) = 30, and
        // contentHeight 200 - 30 - 25 = 145. On very short roots the footer shrinks and
        // contentHeight never drops below 1.
        int searchHeight = Math.min(SEARCH_HEIGHT, height);
        Region search = new Region(rootX, rootY, width, searchHeight);
        int contentTop = rootY + Math.min(height, searchHeight + CONTENT_TOP_GAP);
        int actionFooterHeight = Math.min(ACTION_FOOTER_HEIGHT, Math.max(0, height - searchHeight - 1));
        int contentHeight = Math.max(1, rootY + height - actionFooterHeight - contentTop);

        // The right column is used only when the width reaches all three minimum widths together,
        // 92 + 176 + 118 = 386.
        if (width >= RIGHT_COLUMN_THRESHOLD) {
            // e.g. width 400 gives pages clamp(92) = 92, details clamp(120) = 120 and options 188.
            // If options still fall short of their minimum, the shortfall is taken from details
            // first and then from pages, each only down to its own minimum.
            int pageWidth = clamp(width * 23 / 100, MIN_PAGE_WIDTH, MAX_PAGE_WIDTH);
            int detailsWidth = clamp(width * 30 / 100, MIN_DETAILS_WIDTH, MAX_DETAILS_WIDTH);
            int optionWidth = width - pageWidth - detailsWidth;
            if (optionWidth < MIN_OPTION_WIDTH) {
                int deficit = MIN_OPTION_WIDTH - optionWidth;
                int detailsReduction = Math.min(deficit, detailsWidth - MIN_DETAILS_WIDTH);
                detailsWidth -= detailsReduction;
                int pageReduction = Math.min(deficit - detailsReduction,
                        pageWidth - MIN_PAGE_WIDTH);
                pageWidth -= pageReduction;
                optionWidth = width - pageWidth - detailsWidth;
            }

            Region pages = new Region(rootX, contentTop, pageWidth, contentHeight);
            Region options = new Region(pages.limitX(), contentTop, optionWidth, contentHeight);
            Region details = new Region(options.limitX(), contentTop, detailsWidth, contentHeight);
            return new Regions(search, pages, options, details, Placement.RIGHT, actionFooterHeight);
        }

        // The page width is 30 % of the width, kept between min(92, width) and min(125, width -
        // 100). E.g. width 300 gives 92, with 208 left for options. Width 150 gives bounds 92 and
        // 50, so clamp returns 50.
        int pageWidth = clamp(width * 30 / 100, Math.min(MIN_PAGE_WIDTH, width),
                Math.min(MAX_PAGE_WIDTH, Math.max(1, width - 100)));
        int optionWidth = width - pageWidth;
        // BELOW_GAP is 0, so the gap between the option rows and the details is always 0.
        int sectionGap = Math.min(BELOW_GAP, Math.max(0, contentHeight - 2));
        int maxDetailsHeight = Math.max(1, contentHeight - sectionGap - MIN_OPTION_HEIGHT);
        // The details take 42 % of the content height, between 64 and 112, but never leave less
        // than 48 for options. E.g. contentHeight 145 allows at most 97, and 60 is raised to 64,
        // leaving 81 for pages and options.
        int desiredDetailsHeight = clamp(contentHeight * 42 / 100,
                Math.min(MIN_DETAILS_HEIGHT, maxDetailsHeight),
                Math.min(MAX_DETAILS_HEIGHT, maxDetailsHeight));
        int optionHeight = Math.max(1, contentHeight - sectionGap - desiredDetailsHeight);

        Region pages = new Region(rootX, contentTop, pageWidth, optionHeight);
        Region options = new Region(pages.limitX(), contentTop, optionWidth, optionHeight);
        Region details = new Region(rootX, contentTop + optionHeight + sectionGap, width,
                desiredDetailsHeight);
        return new Regions(search, pages, options, details, Placement.BELOW, actionFooterHeight);
    }

    /** Höhe eines Textblocks mit der gegebenen Zeilenzahl samt Innenabstand. **/
    public static int contentHeightForLines(int lines) {
        // e.g. 3 lines give 3 * 11 - 2 + 8 = 39; zero or negative counts give the padding alone.
        if (lines <= 0) {
            return TEXT_PADDING;
        }
        return lines * TEXT_LINE_HEIGHT - 2 + TEXT_PADDING;
    }

    public static void activateDetails(Region details) {
        // This is global static state: the last call wins for all callers until clearActiveDetails
        // resets it to null.
        activeDetails = details;
    }

    public static Region activeDetails() {
        return activeDetails;
    }

    public static void clearActiveDetails() {
        activeDetails = null;
    }

    private static int clamp(int value, int min, int max) {
        // When the bounds cross, the upper bound wins, so a narrow root shrinks a region below its
        // nominal minimum instead of overflowing.
        if (max < min) {
            return max;
        }
        return Math.max(min, Math.min(value, max));
    }

    public enum Placement {
        RIGHT,
        BELOW
    }

    public record Region(int x, int y, int width, int height) {
        public int limitX() {
            return x + width;
        }

        public int limitY() {
            return y + height;
        }

        public boolean contains(int mouseX, int mouseY) {
            // The bounds are half-open: the pixel at limitX or limitY lies outside the region.
            return mouseX >= x && mouseX < limitX() && mouseY >= y && mouseY < limitY();
        }
    }

    public record Regions(Region search,
                           Region pages,
                           Region options,
                           Region details,
                           Placement placement,
                           int footerReserve) {
    }
}
