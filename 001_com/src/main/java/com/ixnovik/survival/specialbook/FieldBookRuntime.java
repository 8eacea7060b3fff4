/*
 * Applies learned special-book effects on the server through game event listeners: bonus block
 * drops, tracking of placed blocks, damage reduction, buffs armed by eating or drinking, and
 * attribute modifiers. install wires the listeners and a block-damage reader, then marks which
 * effect kinds are active, some only when companion mods are loaded. Each handler reads the
 * player's learned effects and timed state through SpecialBookEffects, turns contributions into
 * chances or fractions clamped per channel, and writes changed state back to the player
 * attachment. Timed movement bonuses sit in an in-memory map that the tick handler turns into
 * attribute modifiers and drops when expired, on logout or at server stop.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.registry.ModAttachments;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.dtccore.api.BlockDamageBookApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.block.state.BlockState;

public final class FieldBookRuntime {
    /**
     * Fixed modifier ids, so each effect owns one modifier slot per attribute that apply can
     * update in place and clearModifiers can remove by id.
     */
    private static final Identifier TEMPO_MODIFIER = DtcSurvivalMod.id("special_book_field_tempo");
    private static final Identifier SNEAK_MODIFIER = DtcSurvivalMod.id("special_book_field_sneak");
    private static final Identifier MOVEMENT_MODIFIER = DtcSurvivalMod.id("special_book_field_movement");
    /**
     * Checked alongside hot floor and campfire damage, and together they count as heat damage for
     * the heat shield and the rescue dash.
     */
    private static final ResourceKey<DamageType> HEAT_HAZARD = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.parse("b7_core:heat_hazard"));
    /**
     * Items added by id from the drop handler; an id missing from the item registry is skipped in
     * add, so no drop appears.
     */
    private static final Identifier METAL_SCRAP = Identifier.parse("b7_core:metal_scrap");
    private static final Identifier BONE_FRAGMENT = Identifier.parse("b7_core:bone_fragment");
    private static final Identifier CLOTH_SCRAPS = Identifier.parse("b7_core:cloth_scraps");
    private static final Identifier SULFURIC_ACID = Identifier.parse("b7_butcher:sulfuric_acid");
    private static final Identifier HONEYCOMB = Identifier.parse("minecraft:honeycomb");
    private static final Identifier GLASS_BOTTLE = Identifier.parse("minecraft:glass_bottle");
    /**
     * Kinds marked active on every install, whatever other mods are present.
     */
    static final SpecialBookEffectKind[] SUPPORTED_KINDS = {
            SpecialBookEffectKind.MINING_LUCKY_VEIN,
            SpecialBookEffectKind.MINING_HARDENED_TIP,
            SpecialBookEffectKind.MINING_SHIFT_BREAK,
            SpecialBookEffectKind.MINING_STRONG_BREW,
            SpecialBookEffectKind.MINING_SHIFT_RHYTHM,
            SpecialBookEffectKind.MINING_ROCKFALL,
            SpecialBookEffectKind.MINING_DRIVE,
            SpecialBookEffectKind.MINING_ORE_SENSE,
            SpecialBookEffectKind.FIRE_HEAT_SHIELD,
            SpecialBookEffectKind.FIRE_FORCIBLE_ENTRY,
            SpecialBookEffectKind.FIRE_AXE_TEMPO,
            SpecialBookEffectKind.FIRE_MOLOTOV_RECIPE,
            SpecialBookEffectKind.FIRE_PREVENTION,
            SpecialBookEffectKind.FIRE_FIREBREAK,
            SpecialBookEffectKind.FIRE_RESCUE_DASH,
            SpecialBookEffectKind.HEIST_SAFE_LORE,
            SpecialBookEffectKind.HEIST_CLEAN_DROP,
            SpecialBookEffectKind.HEIST_QUIET_PACE,
            SpecialBookEffectKind.WASTE_HONEY,
            SpecialBookEffectKind.WASTE_GRAVES,
            SpecialBookEffectKind.WASTE_ACID,
            SpecialBookEffectKind.WASTE_BOTTLES,
            SpecialBookEffectKind.WASTE_HINGES,
            SpecialBookEffectKind.WASTE_CLOTH_RECIPE,
            SpecialBookEffectKind.WASTE_PLUMBING,
            SpecialBookEffectKind.WASTE_SCRAPPER
    };
    /**
     * Per-player timed movement bonus keyed by UUID, held only in memory; written by
     * startMovement, read and expired by playerTick, and cleared on logout and server stop.
     */
    private static final Map<UUID, Movement> MOVEMENT = new HashMap<>();
    /**
     * Marked active only when the loot mod is loaded; none of these kinds are read by this class.
     */
    static final SpecialBookEffectKind[] LOOT_KINDS = {
            SpecialBookEffectKind.HEIST_GEM_EYE,
            SpecialBookEffectKind.HEIST_GOLD_RUSH,
            SpecialBookEffectKind.HEIST_STEADY_PICKS,
            SpecialBookEffectKind.HEIST_PATIENCE,
            SpecialBookEffectKind.HEIST_MASTER_HAND,
            SpecialBookEffectKind.LOOT_MONEY,
            SpecialBookEffectKind.LOOT_AMMO,
            SpecialBookEffectKind.LOOT_CASING_METAL,
            SpecialBookEffectKind.LOOT_HEAVY_METAL,
            SpecialBookEffectKind.LOOT_PAPERWORK,
            SpecialBookEffectKind.LOOT_PROVISIONS,
            SpecialBookEffectKind.LOOT_MEDICAL,
            SpecialBookEffectKind.LOOT_EVERYTHING
    };

    private FieldBookRuntime() {
    }

    /**
     * Drop, place and break listeners run at LOWEST priority, so handlers at other priorities act
     * first and a cancellation made there is seen through the isCanceled checks.
     */
    public static void install(IEventBus bus) {
        BlockDamageBookApi.registerReader(FieldBookRuntime::blockDamageBonus);
        Bruecke.addListener(bus, EventPriority.LOWEST, FieldBookRuntime::drops, BlockDropsEvent.class);
        Bruecke.addListener(bus, EventPriority.LOWEST, FieldBookRuntime::placed,
                BlockEvent.EntityPlaceEvent.class);
        Bruecke.addListener(bus, EventPriority.LOWEST, FieldBookRuntime::broken, BreakBlockEvent.class);
        Bruecke.addListener(bus, EventPriority.LOW, FieldBookRuntime::incomingDamage,
                LivingIncomingDamageEvent.class);
        Bruecke.addListener(bus, FieldBookRuntime::consumed, LivingEntityUseItemEvent.Finish.class);
        Bruecke.addListener(bus, FieldBookRuntime::playerTick, PlayerTickEvent.Post.class);
        // Removes the player's timed movement entry and all three modifiers at logout, so none of
        // them survive into the next session.
        Bruecke.addListener(bus, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                clearModifiers(player);
            }
        }, PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(bus, event -> MOVEMENT.clear(), ServerStoppedEvent.class);
        SpecialBookRuntimeStatus.activate(SUPPORTED_KINDS);
        // ModList.get() is guarded against null, so install can run before the mod list exists;
        // only the optional kinds are skipped then.
        ModList loaded = ModList.get();
        if (loaded != null && (loaded.isLoaded("b7_vehicles") || loaded.isLoaded("b7_vehicles"))) {
            SpecialBookRuntimeStatus.activate(SpecialBookEffectKind.FIRE_EMERGENCY_DRIVING);
        }
        if (loaded != null && loaded.isLoaded("b7_loot")) {
            SpecialBookRuntimeStatus.activate(LOOT_KINDS);
        }
    }

    /**
     * Reader passed to BlockDamageBookApi; it yields 0 unless the tool is the very stack object in
     * the main hand, so an off-hand or detached stack earns no bonus.
     */
    static double blockDamageBonus(ServerPlayer player, ItemStack tool, BlockState state) {
        if (!SpecialBookEffects.eligible(player) || tool != player.getMainHandItem()) {
            return 0D;
        }
        long now = player.level().getGameTime();
        // Strong brew counts only while its armed window, set in consumed, covers the current game
        // time; otherwise it adds 0 to the bonus.
        double armedBreaks = SpecialBookEffects.state(player).armed(
                SpecialBookEffectKind.MINING_STRONG_BREW, now)
                ? SpecialBookEffects.contribution(player, SpecialBookEffectKind.MINING_STRONG_BREW) : 0D;
        return FieldBookRules.blockDamageBonus(FieldBookRules.toolFamily(tool), state,
                SpecialBookEffects.contribution(player, SpecialBookEffectKind.MINING_HARDENED_TIP),
                SpecialBookEffects.contribution(player, SpecialBookEffectKind.MINING_DRIVE),
                armedBreaks,
                SpecialBookEffects.contribution(player, SpecialBookEffectKind.FIRE_FORCIBLE_ENTRY),
                SpecialBookEffects.contribution(player, SpecialBookEffectKind.FIRE_FIREBREAK),
                SpecialBookEffects.contribution(player, SpecialBookEffectKind.HEIST_SAFE_LORE));
    }

    /**
     * Scales a mining stamina cost by the clamped shift-rhythm reduction; for example a cost of 4
     * with a reduction of 0.25 becomes 4 × 0.75 = 3. Non-finite, zero or negative costs, and tools
     * that are not mining tools, come back unchanged.
     */
    public static float miningStaminaCost(ServerPlayer player, ItemStack tool, float cost) {
        if (!Float.isFinite(cost) || cost <= 0F || !FieldBookRules.miningTool(tool)) {
            return cost;
        }
        double reduction = SpecialBookEffectChannel.STAMINA_COST.clamp(SpecialBookEffects
                .contribution(player, SpecialBookEffectKind.MINING_SHIFT_RHYTHM));
        return reduction <= 0D ? cost : (float) (cost * (1D - reduction));
    }

    /**
     * Same scaling for vehicle self-damage: 10 damage with a 0.3 reduction gives 7. A null player
     * or a non-finite or non-positive amount is returned as is.
     */
    public static double vehicleSelfDamage(ServerPlayer player, double amount) {
        if (player == null || !Double.isFinite(amount) || amount <= 0D) {
            return amount;
        }
        double reduction = SpecialBookEffectChannel.VEHICLE_WEAR.clamp(SpecialBookEffects
                .contribution(player, SpecialBookEffectKind.FIRE_EMERGENCY_DRIVING));
        return reduction <= 0D ? amount : amount * (1D - reduction);
    }

    /**
     * Records player-placed farmable blocks so that drops can later deny bonus loot for them; only
     * server players in a server level count.
     */
    private static void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Multi-block placements record every replaced snapshot position, so each part of the
        // placement is covered.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            multi.getReplacedBlockSnapshots().forEach(snapshot ->
                    recordIfFarmable(level, snapshot.getPos()));
        } else {
            recordIfFarmable(level, event.getPos());
        }
    }

    private static void recordIfFarmable(ServerLevel level, BlockPos position) {
        // Reads the state now present at the position, so the placed block, not the replaced one,
        // decides whether it is recorded.
        if (farmable(level.getBlockState(position))) {
            BookPlacementLedger.record(level, position);
        }
    }

    /**
     * The full set of block kinds that can give bonus drops, and also the only kinds placement
     * records are kept for.
     */
    static boolean farmable(BlockState state) {
        return state.is(FieldBookRules.ORES) || FieldBookRules.logs(state)
                || state.is(FieldBookRules.GLASS) || state.is(FieldBookRules.HINGED)
                || state.is(FieldBookRules.PLUMBING) || state.is(FieldBookRules.GRAVES)
                || state.is(FieldBookRules.ELECTRICAL) || FieldBookRules.decoration(state);
    }

    /**
     * Creative breaks clear the placement record here, so it does not remain at a position once
     * its block is gone.
     */
    private static void broken(BreakBlockEvent event) {
        if (!event.isCanceled()
                && event.getLevel() instanceof ServerLevel level
                && event.getPlayer() instanceof ServerPlayer player
                && player.getAbilities().instabuild) {
            BookPlacementLedger.consumePlaced(level, event.getPos());
        }
    }

    private static void drops(BlockDropsEvent event) {
        if (event.isCanceled() || !(event.getBreaker() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = event.getLevel();
        BlockPos position = event.getPos();
        BlockState state = event.getState();
        // Order matters: consumePlaced runs only for farmable blocks, and runs before the
        // eligibility check, so a placed block's record is used up even when the breaker has no
        // book effects.
        if (!farmable(state)
                // Blocks placed by a player give no bonus drops.
                || BookPlacementLedger.consumePlaced(level, position)
                || !SpecialBookEffects.eligible(player)) {
            return;
        }
        // Falls back to the main-hand item when the event reports an empty tool.
        FieldBookRules.ToolFamily family = FieldBookRules.toolFamily(event.getTool().isEmpty()
                ? player.getMainHandItem() : event.getTool());
        long now = level.getGameTime();
        // The shift-break window, armed by eating or drinking, adds a burst chance on ore and
        // enables a log-doubling roll.
        boolean rush = SpecialBookEffects.state(player)
                .armed(SpecialBookEffectKind.MINING_SHIFT_BREAK, now);
        ItemStack primary = primaryDrop(event, state);

        // Ore bonus needs a pickaxe and a processed primary drop; its chance is the combined
        // lucky-vein and ore-sense yield plus the burst, clamped once, e.g. 0.1 + 0.15 = 0.25
        // gives one extra copy with 25% chance.
        if (!primary.isEmpty() && state.is(FieldBookRules.ORES)
                && family == FieldBookRules.ToolFamily.PICKAXE) {
            double chance = SpecialBookEffects.combined(player, SpecialBookEffectChannel.EXTRA_YIELD,
                    SpecialBookEffectKind.MINING_LUCKY_VEIN, SpecialBookEffectKind.MINING_ORE_SENSE);
            double burst = rush ? SpecialBookEffects.contribution(player,
                    SpecialBookEffectKind.MINING_SHIFT_BREAK) : 0D;
            roll(event, SpecialBookEffectChannel.EXTRA_YIELD.clamp(chance + burst), primary);
        } else if (rush && FieldBookRules.logs(state)
                && family == FieldBookRules.ToolFamily.AXE) {
            roll(event, SpecialBookEffects.contribution(player,
                    SpecialBookEffectKind.MINING_SHIFT_BREAK), firstDrop(event));
        }
        if (FieldBookRules.logs(state) && family == FieldBookRules.ToolFamily.AXE) {
            rollItem(event, SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_HONEY),
                    HONEYCOMB);
        }
        if (state.is(FieldBookRules.GRAVES)) {
            double chance = SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_GRAVES);
            // One roll gives both the bone fragment and the cloth scraps together.
            if (chance > 0D && level.getRandom().nextDouble() < chance) {
                add(event, BONE_FRAGMENT);
                add(event, CLOTH_SCRAPS);
            }
        }
        if (state.is(FieldBookRules.ELECTRICAL)) {
            rollItem(event, SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_ACID),
                    SULFURIC_ACID);
        }
        if (state.is(FieldBookRules.GLASS)) {
            rollItem(event, SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_BOTTLES),
                    GLASS_BOTTLE);
        }
        if (state.is(FieldBookRules.HINGED)) {
            rollItem(event, SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_HINGES),
                    METAL_SCRAP);
        }
        if (state.is(FieldBookRules.PLUMBING)) {
            rollItem(event, SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_PLUMBING),
                    METAL_SCRAP);
        }
        if (FieldBookRules.decoration(state)) {
            rollItem(event, SpecialBookEffects.contribution(player, SpecialBookEffectKind.WASTE_SCRAPPER),
                    METAL_SCRAP);
        }
    }

    /**
     * Copy of the first drop with count 1, or empty when there is none; bonus rolls add one item,
     * not a whole stack.
     */
    private static ItemStack firstDrop(BlockDropsEvent event) {
        if (event.getDrops().isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemEntity drop = event.getDrops().getFirst();
        ItemStack stack = drop == null ? ItemStack.EMPTY : drop.getItem();
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }

    /**
     * Like firstDrop, but empty when the first drop is the block's own item, so an ore that drops
     * itself gets no duplicate.
     */
    private static ItemStack primaryDrop(BlockDropsEvent event, BlockState state) {
        if (event.getDrops().isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemEntity drop = event.getDrops().getFirst();
        ItemStack stack = drop == null ? ItemStack.EMPTY : drop.getItem();
        if (stack.isEmpty() || stack.getItem() == state.getBlock().asItem()) {
            return ItemStack.EMPTY;
        }
        return stack.copyWithCount(1);
    }

    private static void roll(BlockDropsEvent event, double chance, ItemStack stack) {
        // Written as !(chance > 0) so a NaN chance is also rejected; the stack is copied so each
        // added entity holds its own stack.
        if (!(chance > 0D) || stack.isEmpty()) {
            return;
        }
        if (event.getLevel().getRandom().nextDouble() < chance) {
            add(event, stack.copy());
        }
    }

    private static void rollItem(BlockDropsEvent event, double chance, Identifier id) {
        // Short-circuit means the random source is drawn only when the chance is positive.
        if (!(chance > 0D) || !(event.getLevel().getRandom().nextDouble() < chance)) {
            return;
        }
        add(event, id);
    }

    private static void add(BlockDropsEvent event, Identifier id) {
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item != null) {
            add(event, new ItemStack(item));
        }
    }

    /**
     * Spawns within ±0.25 of the block centre on each axis, with Y lowered by half the item entity
     * height; a block at y 64 gives an entity centred between 64.25 and 64.75.
     */
    private static void add(BlockDropsEvent event, ItemStack stack) {
        ServerLevel level = event.getLevel();
        BlockPos position = event.getPos();
        double halfHeight = EntityTypes.ITEM.getHeight() / 2D;
        double spawnX = position.getX() + 0.5D + Mth.nextDouble(level.getRandom(), -0.25D, 0.25D);
        double spawnY = position.getY() + 0.5D + Mth.nextDouble(level.getRandom(), -0.25D, 0.25D) - halfHeight;
        double spawnZ = position.getZ() + 0.5D + Mth.nextDouble(level.getRandom(), -0.25D, 0.25D);
        ItemEntity entity = new ItemEntity(level, spawnX, spawnY, spawnZ, stack);
        // The default pickup delay stops the bonus item from being picked up the instant it
        // appears.
        entity.setDefaultPickUpDelay();
        event.getDrops().add(entity);
    }

    /**
     * Skips cancelled events, ineligible players and amounts that are not positive (NaN included).
     */
    private static void incomingDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !SpecialBookEffects.eligible(player)
                || !(event.getAmount() > 0F)) {
            return;
        }
        DamageSource source = event.getSource();
        boolean hasFireDamage = source.is(DamageTypeTags.IS_FIRE);
        boolean hasHeatDamage = source.is(HEAT_HAZARD)
                || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.CAMPFIRE);

        // Chances from every matching damage category are summed, then clamped once as hazard
        // protection; fire prevention 0.2 plus heat shield 0.3 gives 0.5, so 6 damage becomes 3 if
        // the clamp leaves 0.5 as is.
        double chance = 0D;
        if (source.is(DamageTypes.FALLING_BLOCK)
                || source.is(DamageTypes.FALLING_ANVIL)
                || source.is(DamageTypes.FALLING_STALACTITE)) {
            chance += SpecialBookEffects.contribution(player, SpecialBookEffectKind.MINING_ROCKFALL);
        }
        if (source.is(DamageTypeTags.IS_FALL)) {
            chance += SpecialBookEffects.contribution(player, SpecialBookEffectKind.HEIST_CLEAN_DROP);
        }
        if (hasFireDamage) {
            chance += SpecialBookEffects.contribution(player, SpecialBookEffectKind.FIRE_PREVENTION);
        }
        if (hasHeatDamage) {
            chance += SpecialBookEffects.contribution(player, SpecialBookEffectKind.FIRE_HEAT_SHIELD);
        }
        double protection = SpecialBookEffectChannel.HAZARD_PROTECTION.clamp(chance);
        if (protection > 0D) {
            event.setAmount((float) (event.getAmount() * (1D - protection)));
        }
        // The dash is tried on any fire or heat hit, even when no protection applied.
        if (hasFireDamage || hasHeatDamage) {
            rescueDash(player);
        }
    }

    /**
     * Needs the rescue-dash effect learned and its cooldown ready; it then stores the new cooldown
     * in the attachment and grants a movement bonus for the effect's duration.
     */
    private static void rescueDash(ServerPlayer player) {
        SpecialBookEffectSpec spec = SpecialBookEffects.learned(player,
                SpecialBookEffectKind.FIRE_RESCUE_DASH).orElse(null);
        long now = player.level().getGameTime();
        SpecialBookEffectData data = SpecialBookEffects.state(player);
        if (spec == null || !data.ready(spec.kind(), now)) {
            return;
        }
        player.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(), data.startCooldown(spec.kind(),
                now, spec.whole(SpecialBookEffectParameter.COOLDOWN_TICKS)));
        startMovement(player, now + spec.whole(SpecialBookEffectParameter.DURATION_TICKS),
                spec.value(SpecialBookEffectParameter.MOVEMENT_BONUS));
    }

    /**
     * A new bonus replaces the stored one when none is stored, the stored one has expired, or the
     * new clamped bonus is at least as large, its expiry included; at tick 100 with 0.3 stored
     * until 200, a 0.2 bonus is ignored while a 0.3 bonus until 150 shortens it to 150.
     */
    public static void startMovement(ServerPlayer player, long expires, double bonus) {
        if (!(bonus > 0D)) {
            return;
        }
        double resolvedBonus = SpecialBookEffectChannel.MOVEMENT_SPEED.clamp(bonus);
        Movement existing = MOVEMENT.get(player.getUUID());
        long now = player.level().getGameTime();
        if (existing == null || existing.until() < now || existing.bonus() <= resolvedBonus) {
            MOVEMENT.put(player.getUUID(), new Movement(expires, resolvedBonus));
        }
    }

    private static void consumed(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpecialBookEffects.eligible(player)) {
            return;
        }
        ItemStack used = event.getItem();
        if (used.isEmpty()) {
            return;
        }
        // Food means a consumable with an eat or drink animation, or any item with a food
        // component; an item that is both food and a stimulant arms both effects.
        Consumable consumable = used.get(DataComponents.CONSUMABLE);
        boolean ordinaryFood = (consumable != null && (consumable.animation() == ItemUseAnimation.EAT
                || consumable.animation() == ItemUseAnimation.DRINK)) || used.has(DataComponents.FOOD);
        boolean strongBrew = used.is(FieldBookRules.STIMULANT_DRINKS);
        long now = player.level().getGameTime();
        SpecialBookEffectData data = SpecialBookEffects.state(player);
        SpecialBookEffectData updated = data;
        if (ordinaryFood) {
            SpecialBookEffectSpec mining = SpecialBookEffects.learned(player,
                    SpecialBookEffectKind.MINING_SHIFT_BREAK).orElse(null);
            if (mining != null) {
                updated = updated.arm(mining.kind(), now, mining.whole(
                        SpecialBookEffectParameter.DURATION_TICKS));
            }
        }
        if (strongBrew) {
            SpecialBookEffectSpec brew = SpecialBookEffects.learned(player,
                    SpecialBookEffectKind.MINING_STRONG_BREW).orElse(null);
            if (brew != null) {
                updated = updated.arm(brew.kind(), now, brew.whole(
                        SpecialBookEffectParameter.DURATION_TICKS));
            }
        }
        // The attachment is written back only when an arm call returned a different object from
        // the state read at the start.
        if (updated != data) {
            player.setData(ModAttachments.SPECIAL_BOOK_EFFECTS.get(), updated);
        }
    }

    private static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Clearing runs every tick for dead or ineligible players, so removal does not wait for
        // the five-tick cadence below.
        if (!player.isAlive() || !SpecialBookEffects.eligible(player)) {
            clearModifiers(player);
            return;
        }
        // Modifiers are refreshed only on every fifth tick of the player's tick count, to limit
        // attribute work.
        if (player.tickCount % 5 != 0) {
            return;
        }
        ItemStack hand = player.getMainHandItem();
        double attackSpeed = 0D;
        // Attack speed bonuses from the held item are summed, then clamped as a single channel
        // value.
        if (FieldBookRules.toolFamily(hand) == FieldBookRules.ToolFamily.AXE) {
            attackSpeed += SpecialBookEffects.contribution(player, SpecialBookEffectKind.FIRE_AXE_TEMPO);
        }
        if (FieldBookRules.poweredDevice(hand)) {
            attackSpeed += SpecialBookEffects.contribution(player, SpecialBookEffectKind.TECH_HYDRAULICS);
        }
        apply(player.getAttribute(Attributes.ATTACK_SPEED), TEMPO_MODIFIER,
                SpecialBookEffectChannel.ATTACK_SPEED.clamp(attackSpeed));
        apply(player.getAttribute(Attributes.SNEAKING_SPEED), SNEAK_MODIFIER,
                SpecialBookEffectChannel.SNEAK_SPEED.clamp(SpecialBookEffects
                        .contribution(player, SpecialBookEffectKind.HEIST_QUIET_PACE)));
        Movement movement = MOVEMENT.get(player.getUUID());
        long now = player.level().getGameTime();
        // An entry stays active through its until tick and is removed on the first tick after it.
        if (movement != null && movement.until() < now) {
            MOVEMENT.remove(player.getUUID());
            movement = null;
        }
        apply(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVEMENT_MODIFIER,
                movement == null ? 0D : movement.bonus());
    }

    /**
     * A non-positive or NaN amount removes the modifier; otherwise it is added only when missing
     * or when its amount differs, as a transient modifier that adds amount × base (0.2 gives
     * +20%).
     */
    private static void apply(AttributeInstance attribute, Identifier identifier, double amount) {
        if (attribute == null) {
            return;
        }
        if (!(amount > 0D)) {
            attribute.removeModifier(identifier);
            return;
        }
        AttributeModifier existing = attribute.getModifier(identifier);
        if (existing == null || existing.amount() != amount) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(identifier, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Drops the movement entry along with all three modifiers; a missing attribute is skipped.
     */
    private static void clearModifiers(ServerPlayer player) {
        MOVEMENT.remove(player.getUUID());
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_SPEED);
        if (attack != null) {
            attack.removeModifier(TEMPO_MODIFIER);
        }
        AttributeInstance sneaking = player.getAttribute(Attributes.SNEAKING_SPEED);
        if (sneaking != null) {
            sneaking.removeModifier(SNEAK_MODIFIER);
        }
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(MOVEMENT_MODIFIER);
        }
    }

    /**
     * until is the last game tick the bonus applies; bonus is the already clamped movement
     * fraction.
     */
    private record Movement(long until, double bonus) {
    }
}
