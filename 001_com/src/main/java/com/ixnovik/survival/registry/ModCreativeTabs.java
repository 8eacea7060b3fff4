/*
 * Builds two creative tabs, survival gear and bunker, whose contents are read from the item
 * holders in ModItems whenever a tab's display items are built. Items appear in the order the
 * accept calls run, one list after another.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.station.StationKind;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "b7_survival");

    /**
     * The icon looks up the "hard_plate" entry in GEAR_MODS, so that key has to exist; a missing
     * key yields null and the icon cannot be built.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SURVIVAL_GEAR =
            TABS.register("survival_gear", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.b7_survival.survival_gear"))
                    .icon(() -> new ItemStack((ItemLike) ModItems.GEAR_MODS.get("hard_plate").get()))
                    .withSearchBar()
                    .displayItems((parameters, output) -> {
                        // Each item may be accepted only once per tab, since the tab builder
                        // rejects a stack it already holds; an item present in two of these lists
                        // would fail when the tab is built.
                        ModItems.BIOME_PROTECTION_BADGES.forEach(item -> output.accept((ItemLike) item.get()));
                        ModItems.GEAR_MODS.values().forEach(item -> output.accept((ItemLike) item.get()));
                        ModItems.KNOWLEDGE_MAGAZINES.values().forEach(item -> output.accept((ItemLike) item.get()));
                        ModItems.SPECIAL_BOOKS.values().forEach(item -> output.accept((ItemLike) item.get()));
                        output.accept((ItemLike) ModItems.RECOVERY_BACKPACK.get());
                    })
                    .build());

    /**
     * The bunker icon is the forge's item, so ModItems.STATIONS must contain StationKind.FORGE.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BUNKER =
            TABS.register("bunker", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.b7_survival.bunker"))
                    .icon(() -> new ItemStack((ItemLike) ModItems.STATIONS.get(StationKind.FORGE).get()))
                    .withSearchBar()
                    .displayItems((parameters, output) -> {
                        // Station items come first, in the order ModItems.STATIONS iterates, then
                        // workshop materials and the four single tools.
                        ModItems.STATIONS.values().forEach(item -> output.accept((ItemLike) item.get()));
                        ModItems.WORKSHOP_MATERIALS.forEach(item -> output.accept((ItemLike) item.get()));
                        output.accept((ItemLike) ModItems.FIREARM_REPAIR_KIT.get());
                        output.accept((ItemLike) ModItems.LOCKPICK.get());
                        output.accept((ItemLike) ModItems.SALVAGE_WRENCH.get());
                        output.accept((ItemLike) ModItems.AUGER.get());
                    })
                    .build());

    private ModCreativeTabs() {}

    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
