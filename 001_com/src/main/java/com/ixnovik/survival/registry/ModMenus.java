/*
 * Registers the three menu types of b7_survival, whose holders bind once register is given the mod
 * event bus. The character and backpack menus use the vanilla constructor, whose client factory
 * gets only a container id and the player inventory. The station menu is built through
 * IMenuTypeExtension, so its client factory also receives the extra buffer the server writes when
 * opening it.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.station.StationMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.extensions.IMenuTypeExtension;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "b7_survival");

    public static final DeferredHolder<MenuType<?>, MenuType<DTCCharacterMenu>> CHARACTER =
            MENUS.register("character", () -> new MenuType<>(DTCCharacterMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<RecoveryBackpackMenu>> RECOVERY_BACKPACK =
            MENUS.register("recovery_backpack", () -> new MenuType<>(RecoveryBackpackMenu::new, FeatureFlags.VANILLA_SET));

    public static final DeferredHolder<MenuType<?>, MenuType<StationMenu>> STATION =
            MENUS.register("station", () -> IMenuTypeExtension.create(StationMenu::new));

    private ModMenus() {
    }

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
