/*
 * Places a strip of equal buttons beside an anchor rectangle, trying a column to the anchor's left
 * first, then a row above, then a row below, and returns null when no choice fits inside the
 * 4-pixel screen margin. buttonX and buttonY then step through the chosen strip.
 */
package com.ixnovik.survival.client;

import org.jspecify.annotations.Nullable;

/**
 * Picks a clamped screen-space strip of same-size action buttons adjacent to
 * an anchor rectangle.
 */
record InventoryActionToolbarLayout(
        int x,
        int y,
        int width,
        int height,
        boolean horizontal
) {
    static final int BUTTON_WIDTH = 20;
    static final int BUTTON_HEIGHT = 18;
    static final int GAP = 2;

    private static final int MARGIN = 4;
    private static final int MENU_GAP = 4;

    static @Nullable InventoryActionToolbarLayout fit(
            int screenWidth,
            int screenHeight,
            int anchorX,
            int anchorY,
            int anchorWidth,
            int anchorHeight,
            int count)
    {
        if (count < 1) {
            return null;
        }

        // Three buttons make a column 3 * 18 + 2 * 2 = 58 pixels tall, placed 24 pixels left of
        // anchorX.
        int verticalHeight = count * BUTTON_HEIGHT + Math.max(0, count - 1) * GAP;
        int leftX = anchorX - MENU_GAP - BUTTON_WIDTH;
        if (leftX >= MARGIN && verticalHeight <= screenHeight - 2 * MARGIN) {
            int desiredY = anchorY + MENU_GAP;
            // The column aims just below the anchor's top edge but is clamped to stay on screen.
            int topY = Math.max(MARGIN, Math.min(desiredY, screenHeight - MARGIN - verticalHeight));
            return new InventoryActionToolbarLayout(leftX, topY, BUTTON_WIDTH, verticalHeight, false);
        }

        int horizontalWidth = count * BUTTON_WIDTH + Math.max(0, count - 1) * GAP;
        if (horizontalWidth > screenWidth - 2 * MARGIN) {
            return null;
        }

        // The row is right-aligned with the anchor, then clamped; an anchor spanning 100 to 276
        // with three buttons (64 wide) gives desiredLeft 212.
        int desiredLeft = anchorX + anchorWidth - horizontalWidth;
        int clampedLeft = Math.max(MARGIN, Math.min(desiredLeft, screenWidth - MARGIN - horizontalWidth));

        // Try above the anchor, then below; give up if neither strip fits.
        int aboveY = anchorY - MENU_GAP - BUTTON_HEIGHT;
        if (aboveY >= MARGIN) {
            return new InventoryActionToolbarLayout(
                    clampedLeft, aboveY, horizontalWidth, BUTTON_HEIGHT, true);
        }

        int belowY = anchorY + anchorHeight + MENU_GAP;
        if (belowY + BUTTON_HEIGHT <= screenHeight - MARGIN) {
            return new InventoryActionToolbarLayout(
                    clampedLeft, belowY, horizontalWidth, BUTTON_HEIGHT, true);
        }
        return null;
    }

    int buttonX(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }
        // Each step adds one button plus the gap, 22 pixels across or 20 down; only negative
        // indices throw.
        return horizontal ? x + index * (BUTTON_WIDTH + GAP) : x;
    }

    int buttonY(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }
        return horizontal ? y : y + index * (BUTTON_HEIGHT + GAP);
    }
}
