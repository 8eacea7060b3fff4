/*
 * Turns server-side gameplay events into challenge progress by recording a trigger and a signal
 * identifier through ChallengeService. install registers the listeners; each one keeps only server
 * players, classifies the item, block or entity by registry key, fixed id sets or tags, and
 * records one or more signals. Two pieces of static state are shared across listeners. The event
 * ledger gates repeated observations by player, game tick, category and key. A per-player map
 * holds pending medical intents, filled when an item use starts and consumed when it finishes.
 * Both are dropped per player on logout and entirely when the server stops.
 */
package com.ixnovik.survival.challenge;

import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;

import de.ixvenia.dtccore.api.ConstructionUpgradeEvent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.RecipeCraftingHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingShieldBlockEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;

/**
 * Converts gameplay events into challenge observations.
 */
public final class ChallengeRuntime {
    /**
     * Namespace that isCarcass requires, together with a path containing "carcass", before a
     * picked-up item counts as a carcass.
     */
    private static final String BUTCHERY_NAMESPACE = "b7_butcher";
    private static final Identifier BLEEDING_EFFECT =
            Identifier.parse("b7_gear:bleeding");
    private static final Identifier CONSTRUCTION_FRAME =
            Identifier.parse("b7_core:construction_frame");
    private static final Identifier CONSTRUCTION_WOOD =
            Identifier.parse("b7_core:construction_wood");
    private static final Identifier LOOSE_STONE =
            Identifier.parse("b7_core:loose_stone");
    /**
     * Shared by the pickup, finish-use, crop-place, kill and shield-block listeners; each claims
     * with its own category string, so equal keys in different categories never collide.
     */
    private static final ChallengeEventLedger EVENT_LEDGER =
            new ChallengeEventLedger();
    /**
     * Holds at most one pending medicine use per player UUID. rememberMedicalIntent writes it,
     * useFinished reads and removes it, and stop, cancel, logout and clear also remove it.
     */
    private static final Map<UUID, MedicalIntent> MEDICAL_INTENTS =
            new HashMap<>();

    /**
     * Tags are checked alongside the explicit id sets below, so items from other mods that carry
     * these tags are also counted.
     */
    private static final TagKey<Item> RAW_MEAT_TAG = itemTag("c", "raw_meat");
    private static final TagKey<Item> COOKED_MEAT_TAG = itemTag("c", "cooked_meat");
    private static final TagKey<Item> FUR_TAG = itemTag("c", "fur");
    private static final TagKey<Item> SKINS_TAG = itemTag("b7_butcher", "skins");
    private static final TagKey<Item> LOGS_TAG = itemTag("minecraft", "logs");
    private static final TagKey<Item> STONE_TAG = itemTag(
            "minecraft", "stone_crafting_materials");
    private static final TagKey<Block> CROPS_TAG = blockTag(
            "minecraft", "crops");

    /**
     * Matched by exact registry id; isRawMeat also accepts any item carrying RAW_MEAT_TAG.
     */
    private static final Set<Identifier> RAW_MEAT_ITEMS = ids(
            "minecraft:beef", "minecraft:porkchop", "minecraft:chicken",
            "minecraft:mutton", "minecraft:rabbit", "minecraft:cod",
            "minecraft:salmon"
    );
    /**
     * Used by both isCookedMeat (for smelting) and isCookedMeal (for eating), each also accepting
     * COOKED_MEAT_TAG.
     */
    private static final Set<Identifier> COOKED_MEAL_ITEMS = ids(
            "minecraft:cooked_beef", "minecraft:cooked_porkchop",
            "minecraft:cooked_chicken", "minecraft:cooked_mutton",
            "minecraft:cooked_rabbit", "minecraft:cooked_cod",
            "minecraft:cooked_salmon", "minecraft:baked_potato",
            "minecraft:mushroom_stew", "minecraft:rabbit_stew",
            "minecraft:beetroot_soup"
    );
    private static final Set<Identifier> HIDE_ITEMS = ids(
            "minecraft:leather", "minecraft:rabbit_hide"
    );
    private static final Set<Identifier> SEED_ITEMS = ids(
            "minecraft:wheat_seeds", "minecraft:beetroot_seeds",
            "minecraft:melon_seeds", "minecraft:pumpkin_seeds",
            "minecraft:torchflower_seeds", "minecraft:pitcher_pod"
    );
    private static final Set<Identifier> CROP_ITEMS = ids(
            "minecraft:wheat", "minecraft:carrot", "minecraft:potato",
            "minecraft:beetroot", "minecraft:melon_slice",
            "minecraft:pumpkin", "minecraft:sweet_berries",
            "minecraft:cocoa_beans", "minecraft:nether_wart"
    );
    /**
     * first_aid_kit appears in both this set and the advanced set. Finishing a kit use while a
     * treatable condition exists therefore records FIRST_AID and ADVANCED_FIRST_AID together.
     */
    private static final Set<Identifier> BASIC_MEDICINE_ITEMS = ids(
            "b7_gear:rag_bandage", "b7_gear:first_aid_bandage",
            "b7_gear:first_aid_kit"
    );
    private static final Set<Identifier> ADVANCED_MEDICINE_ITEMS = ids(
            "b7_gear:first_aid_kit"
    );

    private ChallengeRuntime() {
    }

    /**
     * Listeners marked LOWEST run after other listeners on the bus. At that point they can see
     * whether the event was cancelled, so only cancellations made earlier are respected.
     */
    public static void install(IEventBus bus) {
        bus.addListener(ChallengeRuntime::crafted);
        bus.addListener(ChallengeRuntime::smelted);
        bus.addListener(ChallengeRuntime::pickedUp);
        bus.addListener(EventPriority.LOWEST, ChallengeRuntime::useStarted);
        bus.addListener(ChallengeRuntime::useStopped);
        bus.addListener(ChallengeRuntime::useFinished);
        bus.addListener(EventPriority.LOWEST, ChallengeRuntime::placed);
        bus.addListener(ChallengeRuntime::constructionUpgraded);
        bus.addListener(EventPriority.LOWEST, ChallengeRuntime::died);
        bus.addListener(EventPriority.LOWEST, ChallengeRuntime::shieldBlocked);
        bus.addListener(ChallengeRuntime::loggedOut);
        // Clearing on server stop keeps player state from one server run out of the next, because
        // the maps are static.
        bus.addListener((ServerStoppedEvent event) -> clear());
    }

    private static void crafted(PlayerEvent.ItemCraftedEvent event) {
        // Non-player crafters and empty results produce nothing; the generic CRAFTED_ITEM record
        // for the result's item key always happens before the special iron-ingot check.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getCrafting().isEmpty()) {
            return;
        }
        ChallengeService.record(player, ChallengeTrigger.CRAFTED_ITEM,
                BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem()));

        // The extra nugget signal requires every link in this chain. The result must be an iron
        // ingot and the open menu a crafting menu whose first input slot belongs to the event's
        // inventory, tying the event to this menu. The result slot's container must hold a used
        // recipe whose id equals the nugget recipe. Any failed link returns without the extra
        // record.
        if (!event.getCrafting().is(Items.IRON_INGOT)
                || !(player.containerMenu instanceof AbstractCraftingMenu menu)
                || menu.getInputGridSlots().getFirst().container != event.getInventory()
                || !(menu.getResultSlot().container
                instanceof RecipeCraftingHolder holder)
                || holder.getRecipeUsed() == null
                || !TutorialChallengeCatalog.IRON_INGOT_FROM_NUGGETS_RECIPE.equals(
                holder.getRecipeUsed().id().identifier())) {
            return;
        }
        ChallengeService.record(player, ChallengeTrigger.CRAFTED_ITEM,
                TutorialChallengeCatalog.IRON_INGOT_FROM_NUGGETS_SIGNAL);
    }

    /**
     * Entry point for crafting done outside the vanilla event; null or empty input is ignored and
     * any RuntimeException from recording is swallowed so the caller's crafting continues.
     */
    public static void stationCrafted(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return;
        }
        try {
            ChallengeService.record(player, ChallengeTrigger.CRAFTED_ITEM,
                    BuiltInRegistries.ITEM.getKey(stack.getItem()));
        } catch (RuntimeException ignored) {
            // Challenge observation must not interfere with crafting.
        }
    }

    /**
     * Records the knowledge-read signal under USED_ITEM; a null player is ignored and recording
     * failures are swallowed.
     */
    public static void knowledgeRead(ServerPlayer player) {
        if (player == null) {
            return;
        }
        try {
            ChallengeService.record(player, ChallengeTrigger.USED_ITEM,
                    ChallengeSignals.KNOWLEDGE_READ);
        } catch (RuntimeException ignored) {
            // Challenge recording must never make the caller throw.
        }
    }

    private static void smelted(PlayerEvent.ItemSmeltedEvent event) {
        // A take that removes zero items is skipped, so the recorded amount is always at least 1.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getSmelting().isEmpty()
                || event.getAmountRemoved() < 1) {
            return;
        }
        ItemStack smelting = event.getSmelting();
        Identifier key = BuiltInRegistries.ITEM.getKey(smelting.getItem());
        ChallengeService.record(player, ChallengeTrigger.SMELTED_ITEM,
                key, event.getAmountRemoved());
        // Cooked output is recorded twice: once under its own item key and once under the shared
        // COOKED_MEAT signal, both with the same amount.
        if (isCookedMeat(smelting)) {
            ChallengeService.record(player, ChallengeTrigger.SMELTED_ITEM,
                    ChallengeSignals.COOKED_MEAT, event.getAmountRemoved());
        }
    }

    private static void pickedUp(ItemEntityPickupEvent.Post post) {
        if (!(post.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack original = post.getOriginalStack();
        if (original.isEmpty()) {
            return;
        }
        // Only what actually entered the inventory counts. For example, original count 5 and
        // current count 2 gives added = 3; if the inventory took nothing, added is 0 and the
        // pickup is ignored.
        int added = original.getCount() - post.getCurrentStack().getCount();
        if (added < 1) {
            return;
        }
        Identifier key = BuiltInRegistries.ITEM.getKey(original.getItem());
        // The key combines the item entity's UUID, item id and both counts. A second identical
        // post for the same entity and counts at the same tick claims the same key.
        String eventKey = post.getItemEntity().getUUID()
                + ":" + key
                + ":" + original.getCount()
                + ":" + post.getCurrentStack().getCount();
        if (!EVENT_LEDGER.claim(player.getUUID(),
                player.level().getGameTime(), "pickup", eventKey)) {
            return;
        }

        // Checks are independent rather than exclusive, so one stack can record several signals,
        // each with the same added amount.
        if (isCarcass(key)) {
            record(player, ChallengeSignals.CARCASS, added);
        }
        if (isRawMeat(original, key)) {
            record(player, ChallengeSignals.RAW_MEAT, added);
        }
        if (isHide(original, key)) {
            record(player, ChallengeSignals.HIDE, added);
        }
        if (original.is(LOGS_TAG)) {
            record(player, ChallengeSignals.LOG, added);
        }
        // The loose stone item counts as stone even without the stone crafting tag.
        if (LOOSE_STONE.equals(key) || original.is(STONE_TAG)) {
            record(player, ChallengeSignals.STONE, added);
        }
        if (SEED_ITEMS.contains(key)) {
            record(player, ChallengeSignals.SEED, added);
        }
        if (CROP_ITEMS.contains(key)) {
            record(player, ChallengeSignals.CROP, added);
        }
    }

    private static void useStarted(
            LivingEntityUseItemEvent.Start start) {
        if (!(start.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A use that was cancelled or has no duration cannot finish later, so any older intent is
        // discarded instead of being replaced.
        if (!start.isCanceled() && start.getDuration() > 0) {
            rememberMedicalIntent(player, start.getItem(), start.getHand());
        } else {
            MEDICAL_INTENTS.remove(player.getUUID());
        }
    }

    private static void useStopped(
            LivingEntityUseItemEvent.Stop stop) {
        // Interrupting a use clears the intent so a later finish of the same item does not count
        // as treatment started earlier.
        if (stop.getEntity() instanceof ServerPlayer player) {
            MEDICAL_INTENTS.remove(player.getUUID());
        }
    }

    private static void useFinished(LivingEntityUseItemEvent.Finish finish) {
        if (!(finish.getEntity() instanceof ServerPlayer player)
                || finish.getItem().isEmpty()) {
            return;
        }
        ItemStack stack = finish.getItem();
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The finish key is item id plus hand, so a second finish of the same item in the same
        // hand at the same tick is refused by the ledger.
        String eventKey = key + ":" + finish.getHand();
        if (!EVENT_LEDGER.claim(player.getUUID(),
                player.level().getGameTime(), "finish_use", eventKey)) {
            return;
        }
        // The intent is removed whether or not it matches, so a stale intent never carries over to
        // a later use.
        MedicalIntent pendingIntent = MEDICAL_INTENTS.remove(player.getUUID());
        // A medical signal needs the finished item and hand to equal those remembered at start;
        // switching items or hands in between records no medical signal.
        if (pendingIntent != null && pendingIntent.matches(key, finish.getHand())) {
            if (pendingIntent.basic()) {
                ChallengeService.record(player, ChallengeTrigger.USED_ITEM,
                        ChallengeSignals.FIRST_AID);
            }
            if (pendingIntent.advanced()) {
                ChallengeService.record(player, ChallengeTrigger.USED_ITEM,
                        ChallengeSignals.ADVANCED_FIRST_AID);
            }
        }
        ConsumableProfile consumable =
                stack.typeHolder().getData(DtcDataMaps.CONSUMABLE);
        FoodProperties food = stack.get(DataComponents.FOOD);
        // An item counts as food if the mod's consumable data gives positive nourishment or the
        // vanilla food component gives positive nutrition; either alone is enough.
        if ((consumable != null && consumable.vitals().nourishment() > 0)
                || (food != null && food.nutrition() > 0)) {
            ChallengeService.record(player, ChallengeTrigger.USED_ITEM,
                    ChallengeSignals.FOOD);
        }
        if (isCookedMeal(stack, key)) {
            ChallengeService.record(player, ChallengeTrigger.USED_ITEM,
                    ChallengeSignals.COOKED_MEAL);
        }
    }

    private static void placed(BlockEvent.EntityPlaceEvent event) {
        // Running at LOWEST priority, this sees cancellation by earlier listeners; cancelled
        // placements record nothing.
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Identifier key = BuiltInRegistries.BLOCK.getKey(
                event.getPlacedBlock().getBlock());
        // Frame placements by players with infinite materials are not counted.
        if (CONSTRUCTION_FRAME.equals(key)
                && !player.hasInfiniteMaterials()) {
            ChallengeService.record(player, ChallengeTrigger.PLACED_BLOCK, key);
        }
        if (event.getPlacedBlock().is(CROPS_TAG)) {
            // Crop placements are keyed by dimension, packed block position and block id, so one
            // position in one dimension claims once per tick.
            String eventKey = player.level().dimension().identifier() + ":"
                    + event.getPos().asLong() + ":"
                    + BuiltInRegistries.BLOCK.getKey(
                    event.getPlacedBlock().getBlock());
            if (EVENT_LEDGER.claim(player.getUUID(),
                    player.level().getGameTime(), "crop_place", eventKey)) {
                ChallengeService.record(player, ChallengeTrigger.PLACED_BLOCK,
                        ChallengeSignals.CROP_PLANTED);
            }
        }
    }

    private static void constructionUpgraded(ConstructionUpgradeEvent event) {
        // Only the frame-to-wood upgrade counts, and only for players without infinite materials;
        // it is recorded under the upgraded block's id.
        if (!event.player().hasInfiniteMaterials()
                && CONSTRUCTION_FRAME.equals(event.previousBlock())
                && CONSTRUCTION_WOOD.equals(event.upgradedBlock())) {
            ChallengeService.record(event.player(),
                    ChallengeTrigger.BLOCK_UPGRADED,
                    event.upgradedBlock());
        }
    }

    private static void died(LivingDeathEvent event) {
        // Credit goes to the player in the damage source's entity, not necessarily the direct
        // attacker, and cancelled deaths are ignored.
        if (event.isCanceled()
                || !(event.getSource().getEntity()
                instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Keyed by the victim's UUID so the same death seen twice at one tick is credited once.
        String eventKey = entity.getUUID().toString();
        if (!EVENT_LEDGER.claim(player.getUUID(),
                player.level().getGameTime(), "kill", eventKey)) {
            return;
        }
        // Animal and zombie checks are independent, so an entity matching both records both
        // signals.
        if (entity instanceof Animal) {
            ChallengeService.record(player, ChallengeTrigger.KILLED_ENTITY,
                    ChallengeSignals.ANIMAL_KILL);
        }
        if (BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(entity.getType())
                .is(EntityTypeTags.ZOMBIES)) {
            ChallengeService.record(player, ChallengeTrigger.KILLED_ENTITY,
                    ChallengeSignals.ZOMBIE_KILL);
            // CLOSE_CALL needs the killer at half health or lower when the zombie dies: with max
            // health 20, health 10 qualifies and 10.5 does not.
            if (player.getHealth() <= player.getMaxHealth() * 0.5F) {
                ChallengeService.record(player, ChallengeTrigger.KILLED_ENTITY,
                        ChallengeSignals.CLOSE_CALL);
            }
        }
    }

    private static void shieldBlocked(LivingShieldBlockEvent event) {
        // Only actual blocks that absorbed a positive amount of damage count.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getBlocked()
                || event.getBlockedDamage() <= 0.0F) {
            return;
        }
        // The damage container's identity hash, in hex, serves as the key, so repeated block
        // events for the same container object at one tick claim once.
        String eventKey = Integer.toHexString(
                System.identityHashCode(event.getDamageContainer()));
        if (EVENT_LEDGER.claim(player.getUUID(),
                player.level().getGameTime(), "shield_block", eventKey)) {
            ChallengeService.record(player, ChallengeTrigger.BLOCKED_DAMAGE,
                    ChallengeSignals.SHIELD_BLOCK);
        }
    }

    /**
     * Both per-player states are dropped so nothing remains for players who are no longer online.
     */
    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID uuid = event.getEntity().getUUID();
        EVENT_LEDGER.forget(uuid);
        MEDICAL_INTENTS.remove(uuid);
    }

    /**
     * All pickup signals go through here under COLLECTED_ITEM with the picked-up amount.
     */
    private static void record(
            ServerPlayer player, Identifier identifier, int amount) {
        ChallengeService.record(player, ChallengeTrigger.COLLECTED_ITEM,
                identifier, amount);
    }

    private static boolean isRawMeat(ItemStack stack, Identifier identifier) {
        return RAW_MEAT_ITEMS.contains(identifier) || stack.is(RAW_MEAT_TAG);
    }

    /**
     * Looks up the registry key itself because smelted only has the stack.
     */
    private static boolean isCookedMeat(ItemStack stack) {
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return COOKED_MEAL_ITEMS.contains(key) || stack.is(COOKED_MEAT_TAG);
    }

    private static boolean isCookedMeal(ItemStack stack, Identifier identifier) {
        return COOKED_MEAL_ITEMS.contains(identifier) || stack.is(COOKED_MEAT_TAG);
    }

    private static boolean isHide(ItemStack stack, Identifier identifier) {
        return HIDE_ITEMS.contains(identifier)
                || stack.is(FUR_TAG)
                || stack.is(SKINS_TAG);
    }

    /**
     * Both parts must hold: the namespace must equal BUTCHERY_NAMESPACE exactly, and "carcass" may
     * appear anywhere in the path.
     */
    private static boolean isCarcass(Identifier identifier) {
        return identifier.getNamespace().equals(BUTCHERY_NAMESPACE)
                && identifier.getPath().contains("carcass");
    }

    /**
     * Listed basic items qualify outright. Other items qualify only through consumable data with
     * positive heal reserve, positive heal per second, or at least one treatment.
     */
    private static boolean isMedicine(ItemStack stack, Identifier identifier) {
        if (BASIC_MEDICINE_ITEMS.contains(identifier)) {
            return true;
        }
        ConsumableProfile consumable =
                stack.typeHolder().getData(DtcDataMaps.CONSUMABLE);
        return consumable != null
                && (consumable.vitals().healReserve() > 0
                || consumable.vitals().healPerSecond() > 0
                || !consumable.treatments().isEmpty());
    }

    /**
     * Besides the listed kit, an item needs quality tier 3 or more and some healing or treatment;
     * for example, tier 2 with a heal reserve fails, and tier 3 with one treatment passes.
     */
    private static boolean isAdvancedMedicine(
            ItemStack stack, Identifier identifier) {
        if (ADVANCED_MEDICINE_ITEMS.contains(identifier)) {
            return true;
        }
        ConsumableProfile consumable =
                stack.typeHolder().getData(DtcDataMaps.CONSUMABLE);
        return consumable != null
                && consumable.qualityTier() >= 3
                && (consumable.vitals().healReserve() > 0
                || consumable.vitals().healPerSecond() > 0
                || !consumable.treatments().isEmpty());
    }

    private static void rememberMedicalIntent(
            ServerPlayer player, ItemStack stack, InteractionHand hand) {
        Identifier identifier = BuiltInRegistries.ITEM.getKey(stack.getItem());
        boolean basic = isMedicine(stack, identifier);
        boolean advanced = isAdvancedMedicine(stack, identifier);
        // An intent is stored only when the player has something to treat and the item is some
        // kind of medicine; otherwise any previous intent is removed.
        if (hasTreatableCondition(player, stack) && (basic || advanced)) {
            MEDICAL_INTENTS.put(player.getUUID(), new MedicalIntent(
                    identifier, hand, basic, advanced));
        } else {
            MEDICAL_INTENTS.remove(player.getUUID());
        }
    }

    private static boolean hasTreatableCondition(
            ServerPlayer player, ItemStack stack) {
        // Checked in order: missing health first, then an active survival status named by one of
        // the item's treatments, then the bleeding effect. If that effect is not registered, the
        // last check is false.
        if (player.isHurt()) {
            return true;
        }
        ConsumableProfile consumable =
                stack.typeHolder().getData(DtcDataMaps.CONSUMABLE);
        if (consumable != null && consumable.treatments().stream().anyMatch(id ->
                player.getData(ModAttachments.SURVIVAL_STATE).hasStatus(id.toString()))) {
            return true;
        }
        return BuiltInRegistries.MOB_EFFECT.getOptional(BLEEDING_EFFECT)
                .filter(effect -> player.hasEffect(
                        BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect)))
                .isPresent();
    }

    /**
     * Remembers a medicine intent for the item in the player's used hand.
     */
    public static void prepareDirectUse(ServerPlayer player, ItemStack stack) {
        // Uses the hand the player is currently using, so the intent matches a finish in that same
        // hand.
        rememberMedicalIntent(player, stack, player.getUsedItemHand());
    }

    /**
     * Snapshot taken at use start; the flags are computed then and are not re-evaluated at finish.
     */
    private record MedicalIntent(
            Identifier itemId,
            InteractionHand hand,
            boolean basic,
            boolean advanced) {
        /**
         * Requires both the same item id and the same hand.
         */
        boolean matches(Identifier identifier, InteractionHand usedHand) {
            return itemId.equals(identifier) && hand == usedHand;
        }
    }

    /** Drops any pending medical intent for the player. */
    public static void cancelDirectUse(ServerPlayer player) {
        MEDICAL_INTENTS.remove(player.getUUID());
    }

    /**
     * Parses each string into an identifier; duplicates collapse, and the result is an immutable
     * set.
     */
    private static Set<Identifier> ids(String... values) {
        LinkedHashSet<Identifier> ids = new LinkedHashSet<>();
        for (String value : values) {
            ids.add(Identifier.parse(value));
        }
        return Set.copyOf(ids);
    }

    /**
     * Builds the tag key without looking up the tag, so a tag with no entries simply matches no
     * item.
     */
    private static TagKey<Item> itemTag(String namespace, String path) {
        return TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath(namespace, path));
    }

    private static TagKey<Block> blockTag(String namespace, String path) {
        return TagKey.create(Registries.BLOCK,
                Identifier.fromNamespaceAndPath(namespace, path));
    }

    /**
     * Resets all shared state; called on server stop.
     */
    static void clear() {
        EVENT_LEDGER.clear();
        MEDICAL_INTENTS.clear();
    }
}
