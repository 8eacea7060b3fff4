/*
 * Pure arithmetic for the paged book tooltip. rowBudget turns a screen height into a row count,
 * and page splits the body rows into timed pages that leave room for a title and a page footer.
 * nativeOrigin clamps the box onto the screen.
 */
package com.ixnovik.survival.client;

/** Pure bounded-tooltip rules, independent of Minecraft classes. */
final class BookTooltipLayout {
	static final int FRAME = 12;
	static final int ROW_HEIGHT = 10;
	static final int TITLE_GAP = 2;
	static final long PAGE_MILLIS = 5_000L;

	private BookTooltipLayout() {
	}

	static int rowBudget(int screenHeight) {
		// Example: height 240 gives (240 - 24 - 2) / 10 = 21 rows; the result is never below 1.
		return Math.max(1, (screenHeight - FRAME * 2 - TITLE_GAP) / ROW_HEIGHT);
	}

	static Page page(int bodyRows, int screenHeight, long elapsedMillis) {
		if (bodyRows < 0) {
			throw new IllegalArgumentException("negative body rows");
		}
		int budget = rowBudget(screenHeight);
		if (bodyRows < budget) {
			// Everything fits without paging: all body rows plus the title.
			return new Page(0, bodyRows, 0, 1, bodyRows + 1);
		}
		if (budget < 3) {
			throw new IllegalArgumentException("viewport cannot hold a readable page");
		}

		// Title and footer leave (budget - 2) body rows per page.
		int capacity = budget - 2;
		// Ceiling division: 40 rows with a budget of 21 give capacity 19 and 3 pages; the index
		// advances every 5 seconds and wraps around.
		int count = ((bodyRows - 1) / capacity) + 1;
		int index = Math.floorMod(Math.max(0L, elapsedMillis) / PAGE_MILLIS, count);
		int start = index * capacity;
		int end = start + Math.min(capacity, bodyRows - start);
		return new Page(start, end, index, count, end - start + 2);
	}

	/** Clamps the tooltip box into the screen and returns its content origin. */
	static Origin nativeOrigin(int screenWidth, int screenHeight, int eventX, int eventY,
			int boxWidth, int boxHeight) {
		// The long cast keeps eventX + 12 from overflowing; the upper bound never drops below
		// FRAME, so an oversized box is pinned to the top-left margin.
		int x = Math.clamp(((long) eventX) + FRAME,
				FRAME, Math.max(FRAME, screenWidth - boxWidth - FRAME));
		int y = Math.clamp(((long) eventY) - FRAME,
				FRAME, Math.max(FRAME, screenHeight - boxHeight - FRAME));
		return new Origin(x - FRAME, y + FRAME);
	}

	static String statusKey(boolean read, boolean retained) {
		if (!read) {
			return "tooltip.b7_survival.special_book.unread";
		}
		return retained
				? "tooltip.b7_survival.special_book.read_retained"
				: "tooltip.b7_survival.special_book.read";
	}

	record Page(int firstBodyRow, int endBodyRow, int index, int count, int visibleRows) {
		boolean paged() {
			return count > 1;
		}

		int componentHeight() {
			return visibleRows * ROW_HEIGHT + TITLE_GAP + 2;
		}

		int nativeHeight() {
			return componentHeight() - 2;
		}
	}

	record Origin(int x, int y) {
	}
}
