/*
 * Keeps the server's per-badge hazard profiles. accept takes payloads with an equal or higher
 * generation, and -1 means no sync has happened yet.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.network.HazardProfileSyncPayload;

import java.util.List;
import java.util.Optional;

/** Immutable badge hazard profile copy synced from the server. */
public final class ClientHazardProfileState {
	private static long generation = -1L;
	private static List<HazardProfileSyncPayload.Entry> profiles = List.of();

	private ClientHazardProfileState() {
	}

	public static synchronized void accept(HazardProfileSyncPayload payload) {
		if (payload.generation() >= generation) {
			generation = payload.generation();
			profiles = payload.profiles();
		}
	}

	public static synchronized Optional<HazardProfileSyncPayload.Entry> profile(BadgeType badge) {
		// Profiles are looked up by bit index, so a list whose size differs from the badge count
		// yields empty for every badge.
		if (profiles.size() != BadgeType.ordered().size()) {
			return Optional.empty();
		}
		HazardProfileSyncPayload.Entry profile = profiles.get(badge.bitIndex());
		// Inactive profiles are reported as absent.
		return profile.active() ? Optional.of(profile) : Optional.empty();
	}

	public static synchronized boolean synchronizedWithServer() {
		return generation >= 0L;
	}

	public static synchronized void clear() {
		generation = -1L;
		profiles = List.of();
	}
}
