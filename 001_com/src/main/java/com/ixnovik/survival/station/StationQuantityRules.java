/*
 * Holds small range checks for stations: the free room left below a stack limit, valid job sizes
 * from 1 to 64, and menu button ids whose low two bits name a known mode.
 */
package com.ixnovik.survival.station;

final class StationQuantityRules {
	private StationQuantityRules() {}

	/** Free room left below the limit, or 0. */
	static int room(final int stackLimit, final int occupied) {
		// For example, a limit of 64 with 60 occupied leaves 4, while negative occupancy or a full
		// stack leaves 0.
		return stackLimit <= 0 || occupied < 0 || occupied >= stackLimit ? 0 : stackLimit - occupied;
	}

	/** Valid job unit counts are 1 to 64. */
	static boolean jobCount(final int count) {
		return count >= 1 && count <= 64;
	}

	/** Rejects negative ids and the unassigned mode 3. */
	static boolean menuButton(final int buttonId) {
		return buttonId >= 0 && ((buttonId & 3) <= StationMenu.MODE_MAX);
	}
}
