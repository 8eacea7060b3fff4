// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen of each menu type the client opens when the server opened a menu of that type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        register(MenuType.CRAFTING, CraftingScreen::new);
        register(MenuType.GENERIC_9x3, ContainerScreen::new);
    }

    private MenuScreens() {
    }

    /** Opens the screen registered for the type, with the server's container id and title; a type without one opens nothing. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor != null && minecraft.player != null) constructor.fromPacket(title, type, minecraft, containerId);
    }

    /** Ties a menu type to the screen that shows it (Fabric opens this to mods). */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                                   ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** The client makes the menu, which becomes its player's open one, and opens its screen. */
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            T menu = type.create(containerId, minecraft.player.getInventory());
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
