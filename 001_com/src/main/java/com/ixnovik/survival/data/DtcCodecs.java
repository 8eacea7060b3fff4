/*
 * Builds string codecs for enums. Decoding upper-cases the text with the root locale before
 * lookup, so "food" and "FOOD" both match, and an unknown name yields an error naming the enum.
 * Encoding writes the lower-case name.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

public final class DtcCodecs {
	private DtcCodecs() {
	}

	public static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
		return Codec.STRING.comapFlatMap(name -> {
			try {
				return DataResult.success(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException exception) {
				return DataResult.error(() -> "Unknown " + type.getSimpleName() + " value: " + name);
			}
		}, value -> value.name().toLowerCase(Locale.ROOT));
	}
}
