/*
 * Gives the texture rectangle for one face of a body-part box in a skin image. Each BodyPart
 * stores where its base and outer layers start, along with its box width, height and depth, and
 * rect derives all six face rectangles from those values.
 */
package com.ixnovik.survival.client;

final class DtcMenuSkinUv {
	private DtcMenuSkinUv() {
	}

	record Rect(int u0, int v0, int u1, int v1) {
		int width() {
			return u1 - u0;
		}

		int height() {
			return v1 - v0;
		}
	}

	enum Layer { BASE, OUTER }

	enum BodyPart {
		HEAD(0, 0, 32, 0, 8, 8, 8),
		TORSO(16, 16, 16, 32, 8, 12, 4),
		RIGHT_ARM(40, 16, 40, 32, 4, 12, 4),
		LEFT_ARM(32, 48, 48, 48, 4, 12, 4),
		RIGHT_LEG(0, 16, 0, 32, 4, 12, 4),
		LEFT_LEG(16, 48, 0, 48, 4, 12, 4);

		final int baseU;
		final int baseV;
		final int outerU;
		final int outerV;
		final int width;
		final int height;
		final int depth;

		BodyPart(int baseU, int baseV, int outerU, int outerV, int width, int height, int depth) {
			this.baseU = baseU;
			this.baseV = baseV;
			this.outerU = outerU;
			this.outerV = outerV;
			this.width = width;
			this.height = height;
			this.depth = depth;
		}
	}

	// Texture rectangle of one box face in the standard skin layout.
	static Rect rect(BodyPart part, Layer layer, DtcMenuOperatorPalette.Face face) {
		int u = layer == Layer.BASE ? part.baseU : part.outerU;
		int v = layer == Layer.BASE ? part.baseV : part.outerV;
		int w = part.width;
		int h = part.height;
		int d = part.depth;
		// A band of height d holds TOP and then BOTTOM. Below it, a band of height h holds LEFT,
		// FRONT, RIGHT and BACK. Example: HEAD base FRONT is (8, 8, 16, 16), and the outer layer
		// shifts u by 32 to give (40, 8, 48, 16).
		return switch (face) {
			case LEFT -> new Rect(u, v + d, u + d, v + d + h);
			case FRONT -> new Rect(u + d, v + d, u + d + w, v + d + h);
			case RIGHT -> new Rect(u + d + w, v + d, u + 2 * d + w, v + d + h);
			case BACK -> new Rect(u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h);
			case TOP -> new Rect(u + d, v, u + d + w, v + d);
			case BOTTOM -> new Rect(u + d + w, v, u + d + 2 * w, v + d);
		};
	}
}
