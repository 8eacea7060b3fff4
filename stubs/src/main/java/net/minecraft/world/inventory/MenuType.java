// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>((id, inventory) -> null, FeatureFlags.VANILLA_SET);
    public static final MenuType<SmokerMenu> SMOKER = new MenuType<>((id, inventory) -> null, FeatureFlags.VANILLA_SET);
    /** A chest's menu of three rows, and the crafting table's: on the client made empty, as the server's opens. */
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows, FeatureFlags.VANILLA_SET);
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new, FeatureFlags.VANILLA_SET);
    public static final MenuType<BlastFurnaceMenu> BLAST_FURNACE = new MenuType<>((id, inventory) -> null, FeatureFlags.VANILLA_SET);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
