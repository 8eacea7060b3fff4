/*
 * Describes one fixed material cost: a count plus 1 to 16 alternative item ids or item tags,
 * checked against stacks and summed over a container. The constructor validates every reference up
 * front, so matches and availableIn can parse references without further checks.
 */
package com.ixnovik.survival.knowledge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Feste Handwerkskosten eines Wissenszugs. Ein Eintrag nennt entweder exakt eine erlaubte Item-ID
 * oder, mit führendem {@code #}, ein Item-Tag. Leere, zu lange oder nicht lesbare Referenzen sind
 * unzulässig.
 */
public record KnowledgeMaterialRequirement(List<String> alternatives, int count) {
	public static final int MAX_ALTERNATIVES = 16;
	public static final Codec<KnowledgeMaterialRequirement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.listOf(1, MAX_ALTERNATIVES).fieldOf("alternatives")
					.forGetter(KnowledgeMaterialRequirement::alternatives),
			ExtraCodecs.POSITIVE_INT.fieldOf("count").forGetter(KnowledgeMaterialRequirement::count)
	).apply(instance, KnowledgeMaterialRequirement::new));

	public KnowledgeMaterialRequirement {
		// List.copyOf makes the list immutable and throws NullPointerException on null elements.
		List<String> copy = List.copyOf(Objects.requireNonNull(alternatives, "alternatives"));
		if (copy.isEmpty() || copy.size() > MAX_ALTERNATIVES) {
			throw new IllegalArgumentException("invalid material alternative count");
		}
		// Count must lie in 1..4096; the codec by itself only requires a positive value.
		if (count < 1 || count > 4096) {
			throw new IllegalArgumentException("invalid material count");
		}
		for (String alternative : copy) {
			validateReference(alternative);
		}
		alternatives = copy;
	}

	public boolean matches(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		for (String alternative : alternatives) {
			// A leading '#' selects a tag check, and any other reference an exact registry id; a
			// stack that matches any one alternative counts.
			boolean itemTag = alternative.charAt(0) == '#';
			Identifier id = Identifier.parse(itemTag ? alternative.substring(1) : alternative);
			if (itemTag && stack.is(TagKey.create(Registries.ITEM, id))) {
				return true;
			}
			if (!itemTag && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id)) {
				return true;
			}
		}
		return false;
	}

	public int availableIn(Container container) {
		int total = 0;
		// Sums the counts of all matching slots, e.g. stacks of 32 and 10 give 42; the total is
		// not compared with count here.
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack stack = container.getItem(slot);
			if (matches(stack)) {
				total += stack.getCount();
			}
		}
		return total;
	}

	private static void validateReference(String reference) {
		if (reference == null || reference.isBlank() || reference.length() > 128) {
			throw new IllegalArgumentException("invalid material reference");
		}
		// Parsed only so that unreadable ids throw; the result is discarded.
		Identifier.parse(reference.charAt(0) == '#' ? reference.substring(1) : reference);
	}
}
