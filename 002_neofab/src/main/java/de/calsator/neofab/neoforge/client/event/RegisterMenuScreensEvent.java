/*
 * Mod bus event through which mods tie a menu type to the screen that shows it. The constructors
 * are kept in ALLE; when the server opens a menu of that type, erzeugen builds its screen.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /** The screen constructor of every registered menu type. */
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> ALLE = new LinkedHashMap<>();

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }

    /** A menu type has one screen; registering a second one for it is refused. */
    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
                                                                            ScreenConstructor<M, U> constructor) {
        if (ALLE.putIfAbsent(menuType, constructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for menu type " + menuType);
        }
    }

    /** The screen for an opened menu of this type, or null when none was registered. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen erzeugen(MenuType<?> menuType, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) ALLE.get(menuType);
        return constructor == null ? null : constructor.create(menu, inventory, title);
    }
}
