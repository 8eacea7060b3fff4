/*
 * Resolves the XP percent for a server. It first uses WorldCreationSettings for the world; failing
 * that, a saved record named xp_world_settings in overworld storage; failing that, 100. The
 * constructor replaces any value outside PRESETS with DEFAULT_PERCENT, so the stored record can
 * only yield a preset. locked reports true for every server.
 */
package com.ixnovik.survival.xp;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class XpWorldSettings extends SavedData {
	public static final int DEFAULT_PERCENT = 100;
	public static final List<Integer> PRESETS = List.of(0, 25, 50, 75, 100, 125, 150, 175, 200, 300, 500);

	/**
	 * Reads and writes a map with a single "percent" int, and decoding goes through the
	 * constructor so out-of-list values are corrected on load.
	 */
	private static final Codec<XpWorldSettings> LEGACY_CODEC = Codec.INT.fieldOf("percent")
			.xmap(XpWorldSettings::new, settings -> settings.percent)
			.codec();
	private static final SavedDataType<XpWorldSettings> LEGACY_TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("b7_survival", "xp_world_settings"),
			() -> new XpWorldSettings(DEFAULT_PERCENT),
			LEGACY_CODEC);

	private final int percent;

	private XpWorldSettings(int percent) {
		// For example, a stored 60 is not a preset and becomes 100, while a stored 125 is kept.
		this.percent = PRESETS.contains(percent) ? percent : DEFAULT_PERCENT;
	}

	public static int percent(MinecraftServer server) {
		return WorldCreationSettings.forWorld(server)
				.map(WorldCreationSettings::xpPercent)
				.orElseGet(() -> {
					// Without an overworld there is no data storage to read, so the default is
					// returned.
					if (server.overworld() == null) {
						return DEFAULT_PERCENT;
					}
					// get only reads; when no record exists it yields null, nothing is created,
					// and the default applies.
					XpWorldSettings stored = server.overworld().getDataStorage().get(LEGACY_TYPE);
					return stored == null ? DEFAULT_PERCENT : stored.percent;
				});
	}

	public static boolean locked(MinecraftServer server) {
		return true;
	}
}
