/*
 * Defines a gear modification loaded from data: its category, the armor slots that accept it, an
 * exclusion group, a stack limit and a set of stat deltas. The codec supplies defaults of an empty
 * exclusion group, stack limit 1 and zero deltas. The compact constructor then throws
 * IllegalArgumentException for an empty slot list or non-finite numbers. kind() collapses the
 * twelve categories onto the ten GearModKind values.
 */
package com.ixnovik.survival.data;

import com.ixnovik.survival.equipment.GearModDomainAdapter;
import com.ixnovik.survival.equipment.ModCategory;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.util.ExtraCodecs;

public record GearModProfile(
	ModCategory category,
	List<String> allowedSlots,
	String exclusionGroup,
	int stackLimit,
	float magnitude,
	float physicalDelta,
	float weightDelta,
	float heatDelta,
	float coldDelta,
	float wetnessDelta,
	float dryingDelta,
	float staminaDelta,
	float noiseDelta,
	float fallDelta,
	String auditReason
) {
	public static final Codec<GearModProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		DtcCodecs.enumCodec(ModCategory.class).fieldOf("category").forGetter(GearModProfile::category),
		ExtraCodecs.NON_EMPTY_STRING.listOf().fieldOf("allowed_slots").forGetter(GearModProfile::allowedSlots),
		Codec.STRING.optionalFieldOf("exclusion_group", "").forGetter(GearModProfile::exclusionGroup),
		ExtraCodecs.intRange(1, 4).optionalFieldOf("stack_limit", 1).forGetter(GearModProfile::stackLimit),
		Codec.FLOAT.fieldOf("magnitude").forGetter(GearModProfile::magnitude),
		Codec.FLOAT.optionalFieldOf("physical_delta", 0F).forGetter(GearModProfile::physicalDelta),
		Codec.FLOAT.optionalFieldOf("weight_delta", 0F).forGetter(GearModProfile::weightDelta),
		Codec.FLOAT.optionalFieldOf("heat_delta", 0F).forGetter(GearModProfile::heatDelta),
		Codec.FLOAT.optionalFieldOf("cold_delta", 0F).forGetter(GearModProfile::coldDelta),
		Codec.FLOAT.optionalFieldOf("wetness_delta", 0F).forGetter(GearModProfile::wetnessDelta),
		Codec.FLOAT.optionalFieldOf("drying_delta", 0F).forGetter(GearModProfile::dryingDelta),
		Codec.FLOAT.optionalFieldOf("stamina_delta", 0F).forGetter(GearModProfile::staminaDelta),
		Codec.FLOAT.optionalFieldOf("noise_delta", 0F).forGetter(GearModProfile::noiseDelta),
		Codec.FLOAT.optionalFieldOf("fall_delta", 0F).forGetter(GearModProfile::fallDelta),
		ExtraCodecs.NON_EMPTY_STRING.fieldOf("audit_reason").forGetter(GearModProfile::auditReason)
	).apply(instance, GearModProfile::new));

	public GearModProfile {
		// The list is copied before the checks, so the record holds an unmodifiable list. An empty
		// list is refused here even though the codec accepts an empty allowed_slots array.
		allowedSlots = List.copyOf(allowedSlots);
		if (allowedSlots.isEmpty()) {
			throw new IllegalArgumentException("Gear mod must allow at least one armor slot");
		}
		// The return value is discarded, and the slot names are stored as the original strings
		// either way.
		GearModDomainAdapter.parseAllowedSlots(allowedSlots);
		// One sum checks all ten values at once, since any NaN or infinity makes it non-finite.
		// Large finite values can also overflow it to infinity, as with 3e38 + 3e38, and that case
		// is rejected too.
		float sum = magnitude + physicalDelta + weightDelta + heatDelta + coldDelta + wetnessDelta
			+ dryingDelta + staminaDelta + noiseDelta + fallDelta;
		if (!Float.isFinite(sum)) {
			throw new IllegalArgumentException("Non-finite gear mod values");
		}
	}

	public GearModKind kind() {
		// The switch has no default, so a ModCategory value without a case here stops compilation.
		return switch (category) {
			case HARD_PLATE, JOINT_REINFORCEMENT -> GearModKind.PHYSICAL_PROTECTION;
			case LIGHTWEIGHT_FITTINGS -> GearModKind.LIGHTWEIGHT;
			case FLEXIBLE_JOINTS -> GearModKind.STAMINA;
			case COLD_LINING -> GearModKind.INSULATION;
			case COOLING_FABRIC -> GearModKind.COOLING;
			case WET_BARRIER -> GearModKind.WETNESS_PROTECTION;
			case POCKETS -> GearModKind.POCKETS;
			case SOUND_DAMPENING -> GearModKind.NOISE_DAMPENING;
			case IMPACT_PADS -> GearModKind.FALL_PROTECTION;
			case TOOL_HOLDER, TRADE_BADGE -> GearModKind.SPECIAL;
		};
	}
}
