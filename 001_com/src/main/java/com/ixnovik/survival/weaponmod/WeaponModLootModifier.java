/*
 * A global loot modifier whose settings are decoded from data by CODEC. For loot tables whose path
 * starts with the configured prefix, it independently rolls for one weighted, tier-stamped weapon
 * part and for one uniformly chosen dye, appending whichever it wins to the generated loot. codec
 * returns the serializer registered in WeaponModItems.
 */
package com.ixnovik.survival.weaponmod;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TierDistribution;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.common.loot.LootModifier;

/**
 * Global loot modifier that may add a random weapon mod (with a rolled tier)
 * and a random dye pattern to loot tables whose path starts with the
 * configured prefix.
 */
public final class WeaponModLootModifier extends LootModifier {
	/**
	 * The prefix and both chances follow the standard condition and priority fields. A chance
	 * outside 0–1 makes decoding fail.
	 */
	public static final MapCodec<WeaponModLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
		.and(Codec.STRING.fieldOf("table_prefix").forGetter(modifier -> modifier.tablePrefix))
		.and(Codec.floatRange(0.0F, 1.0F).fieldOf("part_chance").forGetter(modifier -> modifier.partChance))
		.and(Codec.floatRange(0.0F, 1.0F).fieldOf("dye_chance").forGetter(modifier -> modifier.dyeChance))
		.apply(instance, WeaponModLootModifier::new));

	private final String tablePrefix;
	private final float partChance;
	private final float dyeChance;

	private WeaponModLootModifier(LootItemCondition[] conditions, int priority, String tablePrefix, float partChance, float dyeChance) {
		super(conditions, priority);
		this.tablePrefix = tablePrefix;
		this.partChance = partChance;
		this.dyeChance = dyeChance;
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
		Identifier table = context.getQueriedLootTableId();
		// Loot is returned unchanged when the queried table is unknown or does not match the
		// prefix.
		if (table == null || !table.getPath().startsWith(this.tablePrefix)) {
			return loot;
		}

		RandomSource random = context.getRandom();
		// nextFloat lies in [0, 1), so a chance of 0 never adds a part and a chance of 1 always
		// does.
		if (random.nextFloat() < this.partChance) {
			// Kinds are weighted by lootWeight, so each tier 1 kind is four times as likely as a
			// tier 3 kind.
			WeaponModKind kind = WeaponModKind.pickLoot(random.nextInt(WeaponModKind.totalLootWeight()));
			ItemStack part = new ItemStack(WeaponModItems.MODS.get(kind).get());
			// The tier number rolled by TierDistribution is stored on the stack's TOOL_TIER
			// component.
			part.set(ModDataComponents.TOOL_TIER.get(), TierDistribution.roll(random).number());
			loot.add(part);
		}
		// This roll is independent of the part roll, so a table can get both, either or neither.
		// Each dye is equally likely.
		if (random.nextFloat() < this.dyeChance) {
			WeaponDye[] dyes = WeaponDye.values();
			loot.add(new ItemStack(WeaponModItems.DYES.get(dyes[random.nextInt(dyes.length)]).get()));
		}
		return loot;
	}

	@Override
	public MapCodec<? extends IGlobalLootModifier> codec() {
		return WeaponModItems.LOOT_MODIFIER.get();
	}
}
