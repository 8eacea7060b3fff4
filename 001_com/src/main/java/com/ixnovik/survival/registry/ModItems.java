/*
 * Declares every item of the b7_survival namespace on one deferred item register and exposes them
 * as single fields, lists and maps for other code to look up. Static initializers run in source
 * order, so each map is declared before the static block that fills it, and registration on ITEMS
 * follows the order of the fields and loops. No item is created here. Each factory lambda runs
 * only after register has attached ITEMS to the mod event bus and the item registry fires, and
 * that is also when the ModBlocks lookups inside the lambdas are resolved.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.item.BadgeItem;
import com.ixnovik.survival.item.FirearmRepairKitItem;
import com.ixnovik.survival.item.GearModItem;
import com.ixnovik.survival.item.KnowledgeMagazineItem;
import com.ixnovik.survival.item.RecoveryBackpackItem;
import com.ixnovik.survival.item.SpecialBookItem;
import com.ixnovik.survival.item.WorkshopMaterialItem;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.motor.MotorItemModels;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookRetirement;
import com.ixnovik.survival.specialbook.SpecialBookSeries;
import com.ixnovik.survival.station.StationItem;
import com.ixnovik.survival.station.StationKind;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.Consumable;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Each three-argument registerItem call passes a factory and then a function that adjusts the
     * default item properties before the factory receives them.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_survival");

    /**
     * The block is fetched inside the factory, so ModBlocks.RECOVERY_BACKPACK must already be
     * registered when items are built. The description prefix makes the item use the block's
     * translation key, and the item never stacks.
     */
    public static final DeferredItem<RecoveryBackpackItem> RECOVERY_BACKPACK = ITEMS.registerItem("recovery_backpack",
            properties -> new RecoveryBackpackItem(ModBlocks.RECOVERY_BACKPACK.get(), properties),
            properties -> properties.stacksTo(1).useBlockDescriptionPrefix());

    public static final DeferredItem<BadgeItem> SMOKE_PROTECTION_BADGE = badge("smoke_protection_badge", BadgeType.SMOKE);
    public static final DeferredItem<BadgeItem> HEAT_PROTECTION_BADGE = badge("heat_protection_badge", BadgeType.HEAT);
    public static final DeferredItem<BadgeItem> COLD_PROTECTION_BADGE = badge("cold_protection_badge", BadgeType.COLD);
    public static final DeferredItem<BadgeItem> RADIATION_PROTECTION_BADGE =
            badge("radiation_protection_badge", BadgeType.RADIATION);

    /**
     * Holds the four badges in a fixed order (smoke, heat, cold, radiation) for code that iterates
     * over all of them.
     */
    public static final List<DeferredItem<BadgeItem>> BIOME_PROTECTION_BADGES = List.of(
            SMOKE_PROTECTION_BADGE, HEAT_PROTECTION_BADGE, COLD_PROTECTION_BADGE, RADIATION_PROTECTION_BADGE);

    /**
     * Keyed by the gear mod's registry path. The LinkedHashMap keeps the order of the id list in
     * the static block below.
     */
    public static final Map<String, DeferredItem<GearModItem>> GEAR_MODS = new LinkedHashMap<>();

    public static final Map<KnowledgeSeries, DeferredItem<KnowledgeMagazineItem>> KNOWLEDGE_MAGAZINES =
            new EnumMap<>(KnowledgeSeries.class);

    /**
     * Iterates in insertion order: series in enum order, then numbers 1 to 7 within each series.
     */
    public static final Map<SpecialBookId, DeferredItem<SpecialBookItem>> SPECIAL_BOOKS = new LinkedHashMap<>();
    static {
        for (KnowledgeSeries series : KnowledgeSeries.values()) {
            // Registers one consumable magazine per KnowledgeSeries. Consuming it takes 1.2
            // seconds, which is 24 ticks in the block pose, with a silent sound and no particles.
            KNOWLEDGE_MAGAZINES.put(series, ITEMS.registerItem(series.magazineItemPath(),
                    properties -> new KnowledgeMagazineItem(series, properties),
                    properties -> properties.stacksTo(64)
                            .component(DataComponents.CONSUMABLE, Consumable.builder()
                                    .consumeSeconds(1.2F)
                                    .animation(ItemUseAnimation.BLOCK)
                                    .sound(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.EMPTY))
                                    .hasConsumeParticles(false)
                                    .build())));
        }
        for (SpecialBookSeries series : SpecialBookSeries.values()) {
            // Each series yields exactly seven books, so two series would make fourteen items.
            // Each iteration creates a fresh id record for the factory to capture.
            for (int number = 1; number <= 7; number++) {
                SpecialBookId id = new SpecialBookId(series, number);
                // Books take 1.6 seconds, or 32 ticks, to consume; otherwise they are set up like
                // the magazines.
                SPECIAL_BOOKS.put(id, ITEMS.registerItem(id.itemPath(),
                        properties -> new SpecialBookItem(id, properties),
                        properties -> properties.stacksTo(64)
                                .component(DataComponents.CONSUMABLE, Consumable.builder()
                                        .consumeSeconds(1.6F)
                                        .animation(ItemUseAnimation.BLOCK)
                                        .sound(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.EMPTY))
                                        .hasConsumeParticles(false)
                                        .build())));
            }
        }
        // Frühere Sonderbuch-IDs bleiben als Alias auf das Ersatz-Item erhalten.
        for (String path : SpecialBookRetirement.formerItemPaths()) {
            // Maps each former item path onto the replacement holder, so stacks and saves that
            // name an old id resolve to the current item.
            ITEMS.addAlias(Identifier.fromNamespaceAndPath("b7_survival", path),
                    SpecialBookRetirement.FORMER_ITEM_TARGET);
        }
        for (String id : List.of("cold_lining", "cooling_fabric", "wet_barrier", "sound_dampening",
                "lightweight_fittings", "hard_plate", "pockets", "impact_pads", "flexible_joints",
                "joint_reinforcement", "tool_holder", "silent_soles", "trade_badge")) {
            // Registered with default properties, so these stack to the default size of 64.
            GEAR_MODS.put(id, ITEMS.registerItem(id, GearModItem::new));
        }
    }

    public static final DeferredItem<WorkshopMaterialItem> FORGED_STEEL = workshopMaterial("forged_steel");
    public static final DeferredItem<WorkshopMaterialItem> MECHANICAL_PARTS = workshopMaterial("mechanical_parts");
    public static final DeferredItem<WorkshopMaterialItem> METAL_SPRING = workshopMaterial("metal_spring");
    /**
     * A plain item with no behavior of its own; its type keeps it out of WORKSHOP_MATERIALS below.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> CEMENT =
            ITEMS.registerItem("cement", net.minecraft.world.item.Item::new, properties -> properties.stacksTo(64));
    public static final DeferredItem<WorkshopMaterialItem> ELECTRICAL_PARTS =
            workshopMaterial("electrical_parts");
    /**
     * The list type admits only WorkshopMaterialItem holders, which is why it holds four entries
     * and not CEMENT.
     */
    public static final List<DeferredItem<WorkshopMaterialItem>> WORKSHOP_MATERIALS = List.of(
            FORGED_STEEL, MECHANICAL_PARTS, METAL_SPRING, ELECTRICAL_PARTS);
    /**
     * A durability of 200 gives 200 uses before the tool breaks, and setting durability also
     * limits the stack to one.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> SALVAGE_WRENCH =
            ITEMS.registerItem("salvage_wrench", net.minecraft.world.item.Item::new, properties -> properties.durability(200));

    public static final Map<StationKind, DeferredItem<StationItem>> STATIONS = new EnumMap<>(StationKind.class);

    static {
        for (StationKind kind : StationKind.values()) {
            // The block lookup happens when the item is created, so ModBlocks.STATIONS must hold
            // an entry for every StationKind. Otherwise get(kind) returns null and this lambda
            // throws.
            STATIONS.put(kind, ITEMS.registerItem(kind.id(),
                    properties -> new StationItem(ModBlocks.STATIONS.get(kind).get(), properties),
                    properties -> properties.stacksTo(1).useBlockDescriptionPrefix()));
        }
    }

    public static final DeferredItem<net.minecraft.world.item.Item> AUGER =
            ITEMS.registerItem("auger", net.minecraft.world.item.Item::new, MotorItemModels::augerProperties);

    /**
     * Stacks hold at most 25 kits.
     */
    public static final DeferredItem<com.ixnovik.survival.item.FirearmRepairKitItem> FIREARM_REPAIR_KIT =
            ITEMS.registerItem("firearm_repair_kit",
                    com.ixnovik.survival.item.FirearmRepairKitItem::new, properties -> properties.stacksTo(25));

    public static final DeferredItem<net.minecraft.world.item.Item> LOCKPICK =
            ITEMS.registerItem("lockpick", net.minecraft.world.item.Item::new, properties -> properties.stacksTo(50));

    private ModItems() {
    }

    /**
     * Passes the id both as the registry path and into the item itself, with stacks of 64.
     */
    private static DeferredItem<WorkshopMaterialItem> workshopMaterial(String id) {
        return ITEMS.registerItem(id, properties -> new WorkshopMaterialItem(id, properties),
                properties -> properties.stacksTo(64));
    }

    /**
     * Badges never stack.
     */
    private static DeferredItem<BadgeItem> badge(String id, BadgeType type) {
        return ITEMS.registerItem(id, properties -> new BadgeItem(type, properties), properties -> properties.stacksTo(1));
    }

    /**
     * Must be called with the mod event bus during mod construction. Until that happens and the
     * item registry fires, the holders here have no item to return.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    public static boolean isGearMod(net.minecraft.world.item.Item item) {
        // Scans the 13 gear mods linearly and compares each resolved item by identity. It resolves
        // every holder, so it must only run after registration has bound them.
        return GEAR_MODS.values().stream().anyMatch(mod -> mod.get() == item);
    }
}
