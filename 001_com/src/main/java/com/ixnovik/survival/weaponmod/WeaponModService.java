/*
 * Makes weapon mods affect play by listening to game events. A player melee hit with a modded
 * weapon is scaled and queued in INCOMING during the incoming-damage event. The post-damage event
 * moves hits that really dealt damage into CONFIRMED. The server tick then rolls their
 * afflictions, bleeding and repulse knockback, and advances the afflictions. The same class
 * refuses modded items at the anvil and grindstone, hands parts back after crafting, prices
 * furnace melts through MeltPlan (planMelt, then meltFits and claim, then meltOutput), and once a
 * second applies low-health regen and rolls tiers for new parts.
 */
package com.ixnovik.survival.weaponmod;

import com.ixnovik.survival.combat.HeavyAttackService;

import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TierDistribution;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.AnvilUpdateEvent;
import de.calsator.neofab.neoforge.event.GrindstoneEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingHealEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

public final class WeaponModService {

	/** Bleeding effect from b7_gear, looked up at runtime. */
	private static final Identifier BLEEDING = Identifier.fromNamespaceAndPath("b7_gear", "bleeding");
	/** Bleed length in ticks (20 s). */
	public static final int BLEED_TICKS = 400;
	/** Knockback strength of a heavy repulse hit. */
	public static final double REPULSE_STRENGTH = 1.5D;
	/**
	 * Ticks per second; every duration below is a multiple of it, so 4 * SECOND is 80 ticks.
	 */
	private static final int SECOND = 20;

	/** Item returned when melting modded tools. */
	private static final Identifier METAL_SCRAP = Identifier.fromNamespaceAndPath("b7_core", "metal_scrap");
	/** Scrap yielded by a large fuel tank. */
	private static final int FURNACE_OUTPUT = 2;

	private WeaponModService() {
	}

	/**
	 * Registered at LOW priority, so incoming runs after normal-priority listeners and scales the
	 * amount they have already set.
	 */
	static void install(final IEventBus bus) {
		bus.addListener(EventPriority.LOW, WeaponModService::incoming);
		bus.addListener(WeaponModService::dealt);
		bus.addListener(WeaponModService::heal);
		bus.addListener(WeaponModService::playerTick);
		bus.addListener(WeaponModService::serverTick);
		bus.addListener(WeaponModService::anvil);
		bus.addListener(WeaponModService::grindstone);
		bus.addListener(WeaponModService::crafted);
		// The queues and afflictions are static, so they are emptied when a server stops to keep
		// entries from one server out of the next.
		bus.addListener((final ServerStoppedEvent event) -> {
			INCOMING.clear();
			CONFIRMED.clear();
			WeaponModAfflictions.clearAll();
		});
	}

	/**
	 * The player behind a direct melee hit, or null. Projectiles and other
	 * indirect damage, where the player is only the owner, are refused.
	 */
	static ServerPlayer meleeAttacker(final DamageSource source) {
		// All three checks must pass. An arrow has the arrow as its direct entity, not the player,
		// so it yields null.
		return source.is(DamageTypeTags.IS_PLAYER_ATTACK) && source.getEntity() instanceof final ServerPlayer player
				&& source.getDirectEntity() == player ? player : null;
	}

	/** Player melee hits seen this tick, waiting for their damage to land. */
	private static final List<Hit> INCOMING = new ArrayList<>();
	/** POST-confirmed hits promoted out of INCOMING for the same-tick effect flush. */
	private static final List<Hit> CONFIRMED = new ArrayList<>();

	/**
	 * Scales and records player melee hits made with modded weapons; a broken
	 * tool's hit is cancelled.
	 */
	private static void incoming(final LivingIncomingDamageEvent event) {
		final LivingEntity target = event.getEntity();
		final DamageSource source = event.getSource();
		// Burn damage from the mods' own burn affliction is reduced.
		if (source.is(DamageTypes.ON_FIRE) && WeaponModAfflictions.ownBurn(target)) {
			// Cuts the burn damage to 30 percent, so a 2.0 burn tick lands as 0.6.
			event.setAmount(event.getAmount() * 0.3F);
		} else {
			final ServerPlayer attacker = meleeAttacker(source);
			// The target != attacker check keeps a player's hit on themselves from being scaled or
			// queued.
			if (attacker != null && target != attacker
					// Spear damage while using an item from the off hand is ignored.
					&& !(source.is(DamageTypes.SPEAR) && attacker.isUsingItem()
							&& attacker.getUsedItemHand() != InteractionHand.MAIN_HAND)) {
				final ItemStack held = attacker.getMainHandItem();
				if (ToolBreakage.broken(held)) {
					// A cancelled hit deals no damage, so no Hit is queued and no on-hit effects
					// can follow.
					event.setCanceled(true);
					ToolBreakage.notifyBroken(attacker);
				} else {
					// An empty list means the weapon has no active mods: the damage is left
					// unscaled and nothing is queued.
					final List<WeaponModRules.Part> parts = WeaponModRules.active(held);
					if (!parts.isEmpty()) {
						// Mods may scale the damage depending on whether the target is an animal.
						final double reach =
								WeaponModRules.entityFactor(parts, target instanceof Animal);
						// Example: a factor of 1.25 on 8 damage sets 10. At exactly 1 the amount
						// is left untouched.
						if (reach != 1.0D) {
							event.setAmount((float) (event.getAmount() * reach));
						}
						// The heavy flag is read now and stored in the Hit, because the effects
						// are rolled later, on the server tick.
						INCOMING.add(new Hit(attacker, target, source, parts,
								HeavyAttackService.isExecutingEntityAttack(attacker, target)));
					}
				}
			}
		}
	}

	/** Promotes a queued hit once it actually dealt damage. */
	private static void dealt(final LivingDamageEvent.Post post) {
		// Hits are matched by identity of target and source object. A hit that dealt 0 damage
		// stays in INCOMING, and serverTick then drops it.
		if (!INCOMING.isEmpty() && post.getInflictedDamage() > 0) {
			for (final Hit hit : INCOMING) {
				if (hit.target() == post.getEntity() && hit.source() == post.getSource()) {
					// Effects are applied on the server tick, not inside the damage event.
					CONFIRMED.add(hit);
					// Removing inside the for-each loop is only allowed because the loop breaks at
					// once; continuing would throw ConcurrentModificationException.
					INCOMING.remove(hit);
					break;
				}
			}
		}
	}

	/** Blocks healing while the NO_HEAL affliction is active. */
	private static void heal(final LivingHealEvent event) {
		if (WeaponModAfflictions.active(event.getEntity(), WeaponModAfflictions.Kind.NO_HEAL)) {
			// The heal still fires but restores nothing, rather than being cancelled.
			event.setAmount(0F);
		}
	}

	// ---- tickers ----------------------------------------------------------- //

	private static void serverTick(final ServerTickEvent.Post post) {
		// Hits that never dealt damage are dropped.
		INCOMING.clear();
		// Apply the effects of the confirmed hits.
		if (!CONFIRMED.isEmpty()) {
			// The list is copied and cleared before any effect runs. A hit confirmed while the
			// effects run then lands in CONFIRMED for the next tick instead of changing the list
			// being looped over.
			final List<Hit> flush = new ArrayList<>(CONFIRMED);
			CONFIRMED.clear();
			for (final Hit hit : flush) {
				effects(hit);
			}
		}
		WeaponModAfflictions.tick();
	}

	/** Rolls and applies the on-hit effects of a confirmed hit. */
	private static void effects(final Hit hit) {
		final LivingEntity target = hit.target();
		final ServerPlayer attacker = hit.attacker();
		// The target may have died from this hit or been removed before the tick flush; then no
		// effect is rolled.
		if (!target.isAlive() || target.isRemoved() || attacker.isRemoved()) {
			return;
		}
		final List<WeaponModRules.Part> parts = hit.parts();
		final RandomSource random = attacker.getRandom();
		// A heavy hit uses the heavy bleed chance when the weapon has one.
		final double heavyBleed = WeaponModRules.sum(parts, WeaponModKind.Stat.BLEED_HEAVY);
		// Example: with BLEED_HEAVY 0.5 and BLEED 0.2, a heavy hit rolls 0.5 and a normal hit
		// rolls 0.2. A heavy hit with BLEED_HEAVY 0 also falls back to 0.2.
		final double bleedChance = hit.heavy() && heavyBleed > 0
				? heavyBleed : WeaponModRules.sum(parts, WeaponModKind.Stat.BLEED);
		// Each effect draws its own random float, so the rolls are independent of each other.
		if (WeaponModRules.roll(bleedChance, random.nextFloat())) {
			bleed(attacker, target);
		}
		if (WeaponModRules.roll(WeaponModRules.sum(parts, WeaponModKind.Stat.STUN), random.nextFloat())) {
			WeaponModAfflictions.apply(target, WeaponModAfflictions.Kind.STUN, 4 * SECOND);
		}
		if (WeaponModRules.roll(WeaponModRules.sum(parts, WeaponModKind.Stat.KNOCKDOWN), random.nextFloat())) {
			WeaponModAfflictions.apply(target, WeaponModAfflictions.Kind.KNOCKDOWN, 4 * SECOND);
		}
		if (WeaponModRules.roll(WeaponModRules.sum(parts, WeaponModKind.Stat.SHRED), random.nextFloat())) {
			WeaponModAfflictions.apply(target, WeaponModAfflictions.Kind.SHRED, 20 * SECOND);
		}
		// The roll is drawn before fireImmune is checked, so the random draw is used up even for
		// fire-immune targets.
		if (WeaponModRules.roll(WeaponModRules.sum(parts, WeaponModKind.Stat.FIRE), random.nextFloat())
				&& !target.fireImmune()) {
			WeaponModAfflictions.apply(target, WeaponModAfflictions.Kind.BURN, 10 * SECOND);
		}
		// REGEN_BLOCK is a duration in seconds, not a chance. Any positive sum always applies
		// NO_HEAL, and 2.5 becomes 50 ticks.
		final double nerf = WeaponModRules.sum(parts, WeaponModKind.Stat.REGEN_BLOCK);
		if (nerf > 0) {
			WeaponModAfflictions.apply(target, WeaponModAfflictions.Kind.NO_HEAL,
					(int) Math.round(nerf * SECOND));
		}
		// Heavy hits with repulse push the target away from the attacker.
		if (hit.heavy() && WeaponModRules.sum(parts, WeaponModKind.Stat.REPULSE) > 0) {
			target.knockback(REPULSE_STRENGTH, attacker.getX() - target.getX(),
					attacker.getZ() - target.getZ(), attacker.damageSources().playerAttack(attacker), 0F);
			if (target instanceof final ServerPlayer player) {
				// Makes the server send the new velocity to the client.
				player.hurtMarked = true;
			}
		}
	}

	/** Applies b7_gear's bleeding effect, if it is registered. */
	private static void bleed(final ServerPlayer attacker, final LivingEntity target) {
		// The effect is looked up on every bleed. If b7_gear's effect is not registered, the bleed
		// is skipped without error.
		final MobEffect bleeding = BuiltInRegistries.MOB_EFFECT.getOptional(BLEEDING).orElse(null);
		if (bleeding != null) {
			final Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(bleeding);
			// Amplifier 0 for BLEED_TICKS, with the attacker passed as the source entity of the
			// effect.
			target.addEffect(new MobEffectInstance(effect, BLEED_TICKS, 0), attacker);
		}
	}

	// ---- anvil, grindstone and crafting ------------------------------------ //

	/** Refuses a weapon-mod item as the anvil's right input. */
	private static void anvil(final AnvilUpdateEvent event) {
		if (event.getRight().has(WeaponModItems.WEAPON_MODS.get())) {
			// An empty output together with cancelling leaves the anvil with no result.
			event.setOutput(ItemStack.EMPTY);
			event.setCanceled(true);
		}
	}

	/** Refuses the grindstone when the top slot is filled and the bottom item carries weapon mods. */
	private static void grindstone(final GrindstoneEvent.OnPlaceItem event) {
		// A modded bottom item with an empty top slot is still allowed; only the combination is
		// refused.
		if (!event.getTopItem().isEmpty() && event.getBottomItem().has(WeaponModItems.WEAPON_MODS.get())) {
			event.setOutput(ItemStack.EMPTY);
			event.setCanceled(true);
		}
	}

	/** Returns the parts of modded items consumed by a crafting recipe. */
	private static void crafted(final PlayerEvent.ItemCraftedEvent event) {
		// A crafted result that carries mods itself hands nothing back, even if its inputs had
		// mods.
		if (event.getEntity() instanceof final ServerPlayer player
				// A result that carries mods itself returns nothing.
				&& !event.getCrafting().has(WeaponModItems.WEAPON_MODS.get())) {
			final Container grid = event.getInventory();
			for (int i = 0; i < grid.getContainerSize(); i++) {
				final ItemStack input = grid.getItem(i);
				if (!input.isEmpty() && input.has(WeaponModItems.WEAPON_MODS.get())) {
					// detach strips the mods component from the grid stack itself before the parts
					// are given.
					WeaponModService.returnParts(player, input);
				}
			}
		}
	}

	/**
	 * Removes the mods component and returns the part and dye stacks it held.
	 */
	public static List<ItemStack> detach(final ItemStack stack) {
		// An unmodded stack yields an empty list, so give sends no message.
		if (!stack.has(WeaponModItems.WEAPON_MODS.get())) {
			return List.of();
		}
		// The data must be read before the component is removed; afterwards it is gone from the
		// stack.
		final WeaponModsData data = WeaponModRules.data(stack);
		stack.remove(WeaponModItems.WEAPON_MODS.get());
		final List<ItemStack> pulled = new ArrayList<>();
		for (final WeaponModsData.Installed installed : data.mods()) {
			final ItemStack part = WeaponModRules.partStack(installed);
			if (!part.isEmpty()) {
				pulled.add(part);
			}
		}
		// The dye is added only when its id is non-empty and dyeStack gives a non-empty stack.
		final ItemStack dye = data.dye().isEmpty() ? ItemStack.EMPTY : WeaponModRules.dyeStack(data.dye());
		if (!dye.isEmpty()) {
			pulled.add(dye);
		}
		// Returns an immutable list.
		return List.copyOf(pulled);
	}

	/** Hand the detached copies back. A no-op for an empty list. */
	public static void give(final ServerPlayer player, final List<ItemStack> parts) {
		if (parts.isEmpty()) {
			return;
		}
		for (final ItemStack part : parts) {
			// Each stack is copied, so the stacks in the detached list are never placed into the
			// inventory themselves.
			player.getInventory().placeItemBackInInventory(part.copy());
		}
		// The overlay message is sent once per call, not once per part.
		player.sendOverlayMessage(Component.translatable("message.b7_survival.weapon_mod.returned"));
	}

	public static void returnParts(final ServerPlayer player, final ItemStack stack) {
		give(player, detach(stack));
	}

	/** Scrap count a mod yields when melted. */
	static int meltScrap(final WeaponModKind kind) {
		// Example: a large tank, an ergonomic grip and one other kind melt to 2 + 0 + 1 = 3 scrap.
		if (kind == WeaponModKind.ERGONOMIC_GRIP || kind == WeaponModKind.FORTIFYING_GRIP
				|| kind == WeaponModKind.BURNING_SHAFT) {
			return 0;
		}
		return kind == WeaponModKind.FUEL_TANK_LARGE ? FURNACE_OUTPUT : 1;
	}

	/**
	 * The priced melt of one ingredient stack: invalid, valid without scrap, or
	 * valid with scrap. It stays usable only while the furnace's input slot holds
	 * the exact same, unchanged stack, and it can be claimed once.
	 */
	public static final class MeltPlan {
		/**
		 * Status values: INVALID refuses the melt, VALID_EMPTY melts without scrap, and
		 * VALID_SCRAP melts and adds the scrap stack.
		 */
		private static final int INVALID = 0;
		private static final int VALID_EMPTY = 1;
		private static final int VALID_SCRAP = 2;

		private final int status;
		private final ItemStack ingredient;
		private final Item ingredientItem;
		private final int ingredientCount;
		private final WeaponModsData mods;
		private final ItemStack scrap;
		/**
		 * Each flag goes false to true only once. claim sets claimed, and meltOutput sets
		 * outputApplied, so a plan is claimed at most once and pays out at most once.
		 */
		private boolean claimed;
		private boolean outputApplied;

		private MeltPlan(final int status, final ItemStack ingredient, final WeaponModsData mods,
				final ItemStack scrap) {
			this.status = status;
			this.ingredient = ingredient;
			// The item and count are snapshotted, so a later in-place change to the same stack
			// object (grow, shrink) makes current() false.
			this.ingredientItem = ingredient.getItem();
			this.ingredientCount = ingredient.getCount();
			this.mods = mods;
			this.scrap = scrap;
		}

		public boolean valid() {
			return this.status != INVALID;
		}

		/** True while the input slot still holds the exact, unchanged, unclaimed priced stack. */
		private boolean current(final NonNullList<ItemStack> items) {
			// Both the slot-0 stack and the mods component are compared by identity. A replaced
			// stack, or a newly set component, fails the check even when equal.
			return valid() && !this.claimed && items.get(0) == this.ingredient
					&& this.ingredient.getItem() == this.ingredientItem
					&& this.ingredient.getCount() == this.ingredientCount
					&& this.ingredient.get(WeaponModItems.WEAPON_MODS.get()) == this.mods;
		}

		/** Marks the plan as used if it is still current. */
		public boolean claim(final NonNullList<ItemStack> items) {
			// Returns false for invalid, stale or already-claimed plans, so a second claim always
			// fails.
			if (!current(items)) {
				return false;
			}
			this.claimed = true;
			return true;
		}
	}

	/**
	 * Prices the melt of a stack. Unmodded stacks melt without scrap; mods or a
	 * dye that cannot be resolved to real items make the melt invalid.
	 */
	public static MeltPlan planMelt(final ItemStack ingredient) {
		// The component is read before the emptiness check; an empty stack prices as a valid melt
		// without scrap.
		final WeaponModsData mods = ingredient.get(WeaponModItems.WEAPON_MODS.get());
		if (ingredient.isEmpty() || mods == null) {
			return new MeltPlan(MeltPlan.VALID_EMPTY, ingredient, mods, ItemStack.EMPTY);
		}
		int scrap = 0;
		for (final WeaponModsData.Installed installed : mods.mods()) {
			final var kind = WeaponModRules.kindOf(installed.item());
			// One mod that is not a known kind, or not a registered item, invalidates the whole
			// melt.
			if (kind == null || !WeaponModService.returnableMeltItem(installed.item())) {
				return new MeltPlan(MeltPlan.INVALID, ingredient, mods, ItemStack.EMPTY);
			}
			scrap += WeaponModService.meltScrap(kind);
		}
		if (!mods.dye().isEmpty()
				&& (WeaponModRules.dyeOf(mods.dye()) == null
				|| !WeaponModService.returnableMeltItem(mods.dye()))) {
			return new MeltPlan(MeltPlan.INVALID, ingredient, mods, ItemStack.EMPTY);
		}
		// Example: a stack with only grips sums to 0 and melts without needing the scrap item.
		if (scrap == 0) {
			return new MeltPlan(MeltPlan.VALID_EMPTY, ingredient, mods, ItemStack.EMPTY);
		}
		final Item furnace = BuiltInRegistries.ITEM.getOptional(METAL_SCRAP).orElse(null);
		// When scrap is owed but the scrap item is not registered, the melt is refused rather than
		// done without scrap.
		if (furnace == null || furnace == Items.AIR) {
			return new MeltPlan(MeltPlan.INVALID, ingredient, mods, ItemStack.EMPTY);
		}
		// The stack count is the summed scrap, for example 3.
		return new MeltPlan(MeltPlan.VALID_SCRAP, ingredient, mods, new ItemStack(furnace, scrap));
	}

	/** Whether the id parses to a registered, non-air item. */
	private static boolean returnableMeltItem(final String id) {
		// tryParse gives null for a malformed id, and that counts as not returnable.
		final Identifier location = Identifier.tryParse(id);
		final Item item = location == null ? null : BuiltInRegistries.ITEM.getOptional(location).orElse(null);
		return item != null && item != Items.AIR;
	}

	/**
	 * Whether a still-current plan's scrap, together with the given stack, fits
	 * into the furnace result slot.
	 */
	public static boolean meltFits(final NonNullList<ItemStack> items, final int maxStack,
			final ItemStack fuel, final MeltPlan plan) {
		if (!plan.current(items)) {
			return false;
		}
		// A plan without scrap needs no room in the result slot.
		if (plan.status == MeltPlan.VALID_EMPTY) {
			return true;
		}
		final ItemStack scrap = plan.scrap;
		// For a scrap plan, the given stack must be non-empty and match the scrap in item and
		// components.
		if (fuel.isEmpty() || !ItemStack.isSameItemSameComponents(scrap, fuel)) {
			return false;
		}
		// Slot 2 is the furnace result slot.
		final ItemStack output = items.get(2);
		// The result slot must be empty or hold the same item and components as the given stack.
		if (!output.isEmpty() && !ItemStack.isSameItemSameComponents(output, fuel)) {
			return false;
		}
		// The sum is taken in long so it cannot overflow. Example: 60 in the result slot, 1 given
		// and 3 scrap make 64, which fits a limit of 64; 61 in the slot would not fit.
		return (long) output.getCount() + fuel.getCount() + scrap.getCount()
				<= Math.min(maxStack, fuel.getMaxStackSize())
						&& plan.current(items);
	}

	/** Adds a claimed plan's scrap to the result slot, once. */
	public static void meltOutput(final NonNullList<ItemStack> items, final MeltPlan plan) {
		// Does nothing unless the plan was claimed, and does nothing a second time.
		if (!plan.claimed || plan.outputApplied) {
			return;
		}
		// The flag is set before the status check, so a claimed VALID_EMPTY plan is marked applied
		// too.
		plan.outputApplied = true;
		if (plan.status == MeltPlan.VALID_SCRAP) {
			final ItemStack sink = plan.scrap;
			final ItemStack slot = items.get(2);
			if (slot.isEmpty()) {
				// A copy goes into the slot, so the plan's own scrap stack is never placed or
				// changed.
				items.set(2, sink.copy());
			} else if (ItemStack.isSameItemSameComponents(slot, sink)) {
				// Grows only by the room left. Example: 62 of 64 with 3 scrap grows by 2 to 64. A
				// different item in the slot receives nothing.
				slot.grow(Math.min(sink.getCount(), Math.max(0, slot.getMaxStackSize() - slot.getCount())));
			}
		}
	}

	// ---- regen ------------------------------------------------------------- //

	private static void playerTick(final PlayerTickEvent.Post event) {
		// Once a second: regen from mods at half health or below, and tiers for new parts.
		if (event.getEntity() instanceof final ServerPlayer player && player.tickCount % SECOND == 0 && player.isAlive()) {
			final double regen = WeaponModRules.regenPerSecond(WeaponModRules.active(player.getMainHandItem()));
			// Example: with max health 20, regen applies at 10 health but not at 10.5.
			if (regen > 0 && player.getHealth() <= player.getMaxHealth() / 2F) {
				player.heal((float) regen);
			}
			rollNewParts(player);
		}
	}

	/** Rolls a tier for every mod part in the inventory that has none yet. */
	private static void rollNewParts(final ServerPlayer player) {
		final Inventory inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			final ItemStack stack = inventory.getItem(i);
			// A tier is set only on stacks recognized as a mod kind and lacking TOOL_TIER. Each
			// part is rolled once, and later passes skip it.
			if (WeaponModRules.kindOf(stack) != null && !stack.has(ModDataComponents.TOOL_TIER.get())) {
				stack.set(ModDataComponents.TOOL_TIER.get(), TierDistribution.roll(player.getRandom()).number());
			}
		}
	}

	/**
	 * Holds what effects needs after the damage event has ended. heavy records whether the
	 * attacker was executing a heavy attack on this target at hit time.
	 */
	private record Hit(ServerPlayer attacker, LivingEntity target, net.minecraft.world.damagesource.DamageSource source,
			List<WeaponModRules.Part> parts, boolean heavy) {
	}
}
