/*
 * Holds the latest badge view from the server: accept builds an immutable View from a
 * BadgeSyncPayload, view returns it, and clear drops it.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.badge.BadgeStatus;
import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.badge.HazardProtectionEngine;
import com.ixnovik.survival.network.BadgeSyncPayload;

import java.util.Optional;

/** Immutable, revision-checked badge view synced from the server. */
public final class ClientBadgeState {
	private static long revision;
	private static View current;

	private ClientBadgeState() {
	}

	public static synchronized void accept(BadgeSyncPayload payload) {
		// Only a strictly newer revision replaces the view, except the first payload after a
		// clear, which is taken whatever its revision.
		if (current == null || payload.revision() > revision) {
			revision = payload.revision();
			// A negative index means there is no hazard.
			Optional<BadgeType> hazard = payload.hazardIndex() < 0
					? Optional.empty()
					: Optional.of(BadgeType.ordered().get(payload.hazardIndex()));
			// The bytes are read unsigned, from 0 to 255.
			current = new View(new BadgeStatus(Byte.toUnsignedInt(payload.badgeBits())), hazard,
					HazardProtectionEngine.State.values()[payload.hazardState()],
					Byte.toUnsignedInt(payload.exposurePercent()));
		}
	}

	public static synchronized View view() {
		return current;
	}

	public static synchronized void clear() {
		revision = 0;
		current = null;
	}

	public record View(BadgeStatus badges, Optional<BadgeType> hazard,
			HazardProtectionEngine.State state, int exposurePercent) {
		public boolean protectedByBadge() {
			return state == HazardProtectionEngine.State.SAFE
					|| state == HazardProtectionEngine.State.PROTECTED_DECAYING;
		}
	}
}
