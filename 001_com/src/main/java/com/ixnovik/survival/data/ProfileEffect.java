/*
 * Names a status effect that a consumable applies, with its duration, amplifier and stacking rule;
 * amplifier defaults to 0 and stack_rule to REPLACE.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record ProfileEffect(Identifier id, int durationTicks, int amplifier, StackRule stackRule) {
	public static final Codec<ProfileEffect> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Identifier.CODEC.fieldOf("id").forGetter(ProfileEffect::id),
		ExtraCodecs.NON_NEGATIVE_INT.fieldOf("duration_ticks").forGetter(ProfileEffect::durationTicks),
		ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("amplifier", 0).forGetter(ProfileEffect::amplifier),
		DtcCodecs.enumCodec(StackRule.class).optionalFieldOf("stack_rule", StackRule.REPLACE).forGetter(ProfileEffect::stackRule)
	).apply(instance, ProfileEffect::new));

	public ProfileEffect {
		// Repeats the codec's non-negative checks so that records built directly in code follow
		// the same rule; an amplifier of -1 throws.
		if (durationTicks < 0 || amplifier < 0) {
			throw new IllegalArgumentException("Negative status effect values");
		}
	}
}
