/*
 * Defines tiny monochrome icons, each as nine strings of nine characters, checked when the enum
 * constants are created and painted one pixel at a time with fill calls in the caller's colour.
 * draw() centres the glyph on the current transform origin, as tab buttons need through the icon
 * painter interface. drawAt() places the top-left corner at given coordinates. signature() returns
 * the whole pattern as one string.
 */
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Kleine 9×9-Pixelsymbole. {@code #} markiert gesetzte Pixel; die Farbe gibt der Aufrufer vor.
 */
enum DtcStatusGlyph implements DtcIconTabButton.IconPainter {
    TRADE_ROUTE(
            ".........",
            ".....#...",
            "#######..",
            ".....#...",
            ".........",
            "...#.....",
            "..#######",
            "...#.....",
            "........."),
    FLAG(
            ".#.......",
            ".######..",
            ".#######.",
            ".######..",
            ".#.......",
            ".#.......",
            ".#.......",
            ".#.......",
            "###......"),
    CHECK(
            ".........",
            "........#",
            ".......##",
            "......##.",
            "#....##..",
            "##..##...",
            ".####....",
            "..##.....",
            "........."),
    OPEN_BOX(
            ".........",
            ".#######.",
            ".#.....#.",
            ".#.....#.",
            ".#.....#.",
            ".#.....#.",
            ".#.....#.",
            ".#######.",
            "........."),
    ARROW_RIGHT(
            ".........",
            ".........",
            ".....#...",
            "......#..",
            "########.",
            "......#..",
            ".....#...",
            ".........",
            ".........");

    static final int CANVAS_SIZE = 9;

    private final String[] pixels;

    DtcStatusGlyph(String... pixels) {
        // The size check runs when the enum is initialised, so a malformed glyph makes the whole
        // class fail to load instead of drawing garbage.
        if (pixels.length != CANVAS_SIZE) {
            throw new IllegalArgumentException(name() + " must be exactly " + CANVAS_SIZE
                    + " pixels high");
        }
        for (String row : pixels) {
            if (row.length() != CANVAS_SIZE) {
                throw new IllegalArgumentException(name() + " must be exactly " + CANVAS_SIZE
                        + " pixels wide");
            }
        }
        this.pixels = pixels;
    }

    @Override
    public void draw(GuiGraphicsExtractor graphics, int color) {
        // -(9 - 1) / 2 is -4, so the pixels cover -4..4 on both axes and the middle pixel sits
        // exactly on the origin.
        int origin = -(CANVAS_SIZE - 1) / 2;
        for (int y = 0; y < pixels.length; y++) {
            String row = pixels[y];
            for (int x = 0; x < row.length(); x++) {
                // Only '#' is painted; any other character stays transparent.
                if (row.charAt(x) == '#') {
                    graphics.fill(origin + x, origin + y,
                            origin + x + 1, origin + y + 1, color);
                }
            }
        }
    }

    /** Zeichnet das Symbol mit der linken oberen Ecke an (x, y). **/
    void drawAt(GuiGraphicsExtractor graphics, int x, int y, int color) {
        for (int row = 0; row < pixels.length; row++) {
            String line = pixels[row];
            for (int column = 0; column < line.length(); column++) {
                if (line.charAt(column) == '#') {
                    graphics.fill(x + column, y + row, x + column + 1,
                            y + row + 1, color);
                }
            }
        }
    }

    @Override
    public int nominalWidth() {
        return CANVAS_SIZE;
    }

    @Override
    public int nominalHeight() {
        return CANVAS_SIZE;
    }

    String signature() {
        // The nine rows are joined by eight newlines, giving the full pattern as a single
        // comparable string.
        return String.join("\n", pixels);
    }
}
