/*
 * Picks an int colour for one pixel of a textured body part. color scales a position within a cell
 * of any size onto a 16×16 grid, then dispatches by Part to a small rule. head and jacket are
 * helpers that also branch on Face, and many rules pass through worn to scatter a second colour
 * over the inner border ring. Every method is a pure function of its arguments.
 */
package com.ixnovik.survival.client;

final class DtcMenuOperatorPalette {
	static final int SKIN = 0xFFB99175;
	static final int SKIN_SHADE = 0xFF99725C;
	static final int SKIN_LIGHT = 0xFFCDAA8D;
	static final int HAIR = 0xFF292D2B;
	static final int HAIR_LIGHT = 0xFF484D43;
	static final int EYE = 0xFF29332F;
	static final int EYE_LIGHT = 0xFFD1CABA;
	static final int MOUTH = 0xFF795D50;
	static final int JACKET = 0xFF59635B;
	static final int JACKET_DARK = 0xFF323E3B;
	static final int LEATHER = 0xFF57483B;
	static final int STITCH = 0xFFB8A177;
	static final int SHIRT = 0xFF252D2E;
	static final int PATCH = 0xFF758173;
	static final int PANTS = 0xFF343C40;
	static final int PANTS_DARK = 0xFF252C30;
	static final int HOOD = 0xFF454F49;
	static final int HOOD_EDGE = 0xFF8F8269;
	static final int SCARF = 0xFF866346;
	static final int ARMOR = 0xFF505956;
	static final int ARMOR_EDGE = 0xFF9A7655;
	static final int BOOTS = 0xFF403C34;
	static final int SOLE = 0xFF202729;
	static final int PAPER = 0xFFC8BB95;
	static final int PAPER_SHADE = 0xFFA89A78;
	static final int MAP_INK = 0xFF686F60;
	static final int MAP_ROUTE = 0xFF93594A;
	static final int HEAD_PIXELS = 16;

	private DtcMenuOperatorPalette() {
	}

	enum Face {FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM}

	enum Part {
		HEAD, HAIR, HOOD, JACKET, UPPER_ARM, FOREARM, HAND, TROUSERS,
		BOOT, BELT, MAP, PACK, GLOVE, SCARF, ARMOR
	}

	// Maps a cell position to a 16x16 pixel grid and picks the colour for that pixel of the part.
	static int color(Part part, Face face, int u, int v, int cellWidth, int cellHeight, boolean eyesClosed) {
		// Example: with cellWidth 4, u = 3 maps to 3 × 16 / 4 = 12. A cell size of zero or less
		// counts as 1, and results above 15 are capped.
		int x = Math.min(HEAD_PIXELS - 1, u * HEAD_PIXELS / Math.max(1, cellWidth));
		int y = Math.min(HEAD_PIXELS - 1, v * HEAD_PIXELS / Math.max(1, cellHeight));
		// The switch covers every Part with no default, so each new Part constant needs a case
		// here.
		return switch (part) {
			case HEAD -> head(face, x, y, eyesClosed);
			case HAIR -> ((x + y * 3) % 9 == 0) ? HAIR_LIGHT : HAIR;
			case HOOD -> x == 0 || x == 15 || y == 0 ? HOOD_EDGE : worn(HOOD, JACKET_DARK, x, y);
			case JACKET -> jacket(face, x, y);
			case UPPER_ARM -> y >= 5 && y <= 10 && (face == Face.LEFT || face == Face.RIGHT)
					? (y == 5 ? STITCH : ARMOR)
					: worn(JACKET, PATCH, x, y);
			case FOREARM -> y >= 11 ? JACKET_DARK : (y == 10 ? STITCH : worn(JACKET, PATCH, x, y));
			case HAND -> y < 9 ? LEATHER : (face == Face.BOTTOM ? SKIN_SHADE : SKIN);
			case TROUSERS -> y > 5 && y < 10 && x > 1 && x < 14 && face == Face.FRONT
					? worn(PANTS_DARK, LEATHER, x, y)
					: (x == 2 || x == 13 ? PANTS_DARK : PANTS);
			case BOOT -> y >= 13 ? SOLE
					: (face == Face.FRONT && (y == 3 || y == 6 || y == 9) && x >= 4 && x <= 11
					? STITCH
					: worn(BOOTS, LEATHER, x, y));
			case BELT -> y >= 4 && y <= 11 ? LEATHER : JACKET_DARK;
			case MAP -> face == Face.FRONT && (x == 7 || y == 7) ? MAP_INK : PAPER_SHADE;
			case PACK -> y == 3 || y == 11 || x == 3 || x == 12 ? LEATHER : worn(JACKET_DARK, JACKET, x, y);
			case GLOVE -> y == 3 || y == 11 ? JACKET_DARK : LEATHER;
			case SCARF -> y == 12 || x == 2 ? HOOD_EDGE : (y > 12 ? JACKET_DARK : SCARF);
			case ARMOR -> x == 1 || x == 14 || y == 2 || y == 13 ? ARMOR_EDGE
					: (x == 8 && y >= 5 && y <= 10 ? JACKET_DARK : ARMOR);
		};
	}

	// Scatters the damaged colour over some pixels of the inner border ring.
	private static int worn(int top, int damaged, int x, int y) {
		// Only the ring at indices 1 and 14 changes, and the outermost edge keeps top. At (1, 1)
		// the sum is 18 % 5 = 3, which keeps top, while at (1, 3) it is 40 % 5 = 0, which gives
		// damaged.
		if (x == 1 || x == 14 || y == 1 || y == 14) {
			return ((x * 7 + y * 11) % 5 >= 2) ? top : damaged;
		}
		return top;
	}

	private static int jacket(Face face, int x, int y) {
		// The checks run in priority order, so the top face and rows 14 and 15 are JACKET_DARK
		// before any front or back detail applies.
		if (face == Face.TOP || y >= 14) {
			return JACKET_DARK;
		}
		if (face == Face.FRONT) {
			// On the front, columns 6 to 9 are SHIRT. Columns 5 and 10 beside them use STITCH on
			// every third row and LEATHER otherwise.
			if (x >= 6 && x <= 9) {
				return SHIRT;
			}
			if (x == 5 || x == 10) {
				return y % 3 == 0 ? STITCH : LEATHER;
			}
			if ((x >= 1 && x <= 4 || x >= 11 && x <= 14) && y >= 5 && y <= 8) {
				return y == 5 || y == 8 ? STITCH : JACKET_DARK;
			}
			if (y == 12 && x > 10) {
				return PATCH;
			}
		}
		if (face == Face.BACK && (x == 2 || x == 13 || y == 3)) {
			return JACKET_DARK;
		}
		return worn(JACKET, PATCH, x, y);
	}

	private static int head(Face face, int x, int y, boolean eyesClosed) {
		if (face == Face.TOP) {
			return (x + y * 2) % 7 < 2 ? HAIR_LIGHT : HAIR;
		}
		if (face == Face.BOTTOM) {
			return SKIN_SHADE;
		}
		if (face == Face.BACK) {
			return y < 13 ? ((x == 3 && y % 4 == 0) ? HAIR_LIGHT : HAIR) : SKIN_SHADE;
		}
		if (face != Face.FRONT) {
			// LEFT and RIGHT mirror each other: the cheek strip lies on the high-x side for LEFT
			// and the low-x side for RIGHT. Rows 13 to 15 are MOUTH across the full width.
			boolean cheek = face == Face.LEFT ? x > 11 : x < 4;
			if (y >= 4 && (cheek || y >= 12)) {
				if (y > 12) {
					return MOUTH;
				}
				if (y == 8 || y == 9) {
					return SKIN_LIGHT;
				}
				return SKIN_SHADE;
			}
			return x % 5 == 0 && y < 7 ? HAIR_LIGHT : HAIR;
		}

		// Hairline across the top and down the sides of the face.
		if (y < 3 || y == 3 && x < 9 || y == 4 && x < 3 || x == 0 && y < 10 || x == 15 && y < 9) {
			return x == 3 || x == 9 && y < 3 ? HAIR_LIGHT : HAIR;
		}
		if (y == 6 && (x >= 3 && x <= 5 || x >= 10 && x <= 12)) {
			return HAIR;
		}
		if (y == 7 && (x >= 3 && x <= 5 || x >= 10 && x <= 12)) {
			// eyesClosed replaces only eye row 7 with SKIN_SHADE. The brow row above it is
			// unchanged.
			if (eyesClosed) {
				return SKIN_SHADE;
			}
			return x == 4 || x == 11 ? EYE : EYE_LIGHT;
		}
		if (x == 8 && y >= 8 && y <= 10) {
			return SKIN_LIGHT;
		}
		if (x == 7 && y == 10 || y == 12 && x >= 6 && x <= 10) {
			return MOUTH;
		}
		// From row 13, (3x + 5y) % 5 == 0 holds exactly when x is a multiple of 5, which speckles
		// columns 0, 5, 10 and 15.
		if (y >= 13 && (x * 3 + y * 5) % 5 == 0 || y >= 10 && (x < 2 || x > 13)) {
			return MOUTH;
		}
		if (x < 2 || x > 13 || y == 15) {
			return SKIN_SHADE;
		}
		return y == 9 && (x == 3 || x == 12) ? SKIN_LIGHT : SKIN;
	}
}
