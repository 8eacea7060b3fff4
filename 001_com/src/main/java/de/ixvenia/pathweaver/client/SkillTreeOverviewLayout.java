/*
 * Fits the progression panel into the screen: at most 612 by 372, at least 12 pixels of margin.
 * Three columns: categories on the left, the skill rows in the middle and the details on the right.
 * Below 420 by 240 the layout is not usable and the screen only asks for a larger window.
 */
package de.ixvenia.pathweaver.client;

public record SkillTreeOverviewLayout(int width, int height, boolean usable, int categoryWidth, int categoryHeight,
                                      int skillX, int skillWidth, int detailX, int detailWidth, int rows,
                                      int descriptionLines) {
    static final int MAX_WIDTH = 612;
    static final int MAX_HEIGHT = 372;
    static final int MIN_WIDTH = 420;
    static final int MIN_HEIGHT = 240;

    public static SkillTreeOverviewLayout fit(int screenWidth, int screenHeight) {
        int width = Math.max(1, Math.min(MAX_WIDTH, screenWidth - 12));
        int height = Math.max(1, Math.min(MAX_HEIGHT, screenHeight - 12));
        boolean usable = width >= MIN_WIDTH && height >= MIN_HEIGHT;
        int categoryWidth = Math.max(60, width * 18 / 100);
        int categoryHeight = 22;
        int skillX = 8 + categoryWidth + 8;
        int skillWidth = Math.max(60, (width - skillX - 8) * 45 / 100);
        int detailX = skillX + skillWidth + 8;
        int detailWidth = Math.max(1, width - detailX - 8);
        // Rows start at y 78 and leave the 28-pixel footer free, 24 pixels each.
        int rows = Math.max(1, (height - 78 - 28) / 24);
        // The description starts at y 122 and stops above the notice line at height - 44.
        int descriptionLines = Math.max(1, (height - 44 - 122) / 10);
        return new SkillTreeOverviewLayout(width, height, usable, categoryWidth, categoryHeight, skillX, skillWidth,
                detailX, detailWidth, rows, descriptionLines);
    }

    public int pages(int entries) {
        return Math.max(1, (Math.max(0, entries) + rows - 1) / rows);
    }

    /** Clamps a page index into the pages the entries fill. */
    public int page(int page, int entries) {
        return Math.clamp(page, 0, pages(entries) - 1);
    }
}
