/*
 * Creates deferred registers in the b7_survival namespace and fills them from static initialisers:
 * a persisted, network-synced component with a weapon's installed mods, one item per WeaponModKind
 * and per WeaponDye, a creative tab listing those items, and the loot-modifier codec. register
 * must be given the mod event bus so these entries get created; until then the holders are
 * unbound, which is why modded checks isBound. isPart and modded classify item stacks for other
 * code.
 */
package com.ixnovik.survival.weaponmod;

import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;

/**
 * Registry surfaces for the weapon-mod family: the data component, the part
 * and dye items, the creative tab and the loot-modifier serializer.
 */
public final class WeaponModItems {
    private static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "b7_survival");
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("b7_survival");
    private static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "b7_survival");
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT =
        DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "b7_survival");

    /**
     * This maximum stack size is shared by mod part items and dye items.
     */
    public static final int PART_STACK = 16;

    /** Installed mods on a weapon, persisted and network-synced. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WeaponModsData>> WEAPON_MODS =
        COMPONENTS.registerComponentType("weapon_mods",
            builder -> builder
                .persistent(WeaponModsData.CODEC)
                .networkSynchronized(WeaponModsData.STREAM_CODEC)
                .cacheEncoding()
                .ignoreSwapAnimation());

    /**
     * The map is filled in enum order and wrapped as read-only. Item ids come from itemPath, so
     * TEMPERED_BLADE registers as weapon_mod_tempered_blade.
     */
    public static final Map<WeaponModKind, DeferredItem<Item>> MODS;
    static {
        EnumMap<WeaponModKind, DeferredItem<Item>> m = new EnumMap<>(WeaponModKind.class);
        for (WeaponModKind kind : WeaponModKind.values()) {
            m.put(kind, ITEMS.registerItem(kind.itemPath(), Item::new, p -> p.stacksTo(PART_STACK)));
        }
        MODS = Collections.unmodifiableMap(m);
    }

    /**
     * The same pattern as MODS, with one registered item per dye keyed by the dye's own itemPath.
     */
    public static final Map<WeaponDye, DeferredItem<Item>> DYES;
    static {
        EnumMap<WeaponDye, DeferredItem<Item>> m = new EnumMap<>(WeaponDye.class);
        for (WeaponDye dye : WeaponDye.values()) {
            m.put(dye, ITEMS.registerItem(dye.itemPath(), Item::new, p -> p.stacksTo(PART_STACK)));
        }
        DYES = Collections.unmodifiableMap(m);
    }

    /**
     * The tab shows every mod first and then every dye, each in enum order, because EnumMap
     * iterates by ordinal.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
        TABS.register("weapon_mods", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.b7_survival.weapon_mods"))
            .icon(() -> new ItemStack(MODS.get(WeaponModKind.TEMPERED_BLADE).get()))
            .displayItems((parameters, output) -> {
                MODS.values().forEach(item -> output.accept(item.get()));
                DYES.values().forEach(item -> output.accept(item.get()));
            })
            .build());

    // Serializer codec of the weapon-mod loot modifier.
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<WeaponModLootModifier>> LOOT_MODIFIER =
        LOOT.register("weapon_mods", () -> WeaponModLootModifier.CODEC);

    private WeaponModItems() {
    }

    /**
     * All four registers must be attached, once, to the mod bus; an unattached register never
     * creates its entries.
     */
    static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
        LOOT.register(modEventBus);
    }

    public static boolean isPart(ItemStack stack) {
        // A stack is a part if WeaponModRules recognises it as either a mod kind or a dye.
        return WeaponModRules.kindOf(stack) != null || WeaponModRules.dyeOf(stack) != null;
    }

    public static boolean modded(ItemStack stack) {
        // The isBound check returns false, instead of failing, when called before the component
        // exists. Empty stacks are never modded.
        return WEAPON_MODS.isBound() && !stack.isEmpty() && stack.has(WEAPON_MODS.get());
    }
}
