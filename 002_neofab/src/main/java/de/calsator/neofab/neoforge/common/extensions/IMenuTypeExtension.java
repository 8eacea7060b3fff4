/*
 * Offers a static factory that wraps an IContainerFactory into a MenuType enabled under the
 * default feature flags. The factory is passed straight to the MenuType constructor as its menu
 * supplier, so it has to fit that role.
 */
package de.calsator.neofab.neoforge.common.extensions;

import de.calsator.neofab.neoforge.network.IContainerFactory;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Menüarten, deren Klient-Seite die Zusatzdaten des Servers beim Öffnen erhält. */
public interface IMenuTypeExtension<T> {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory, FeatureFlags.DEFAULT_FLAGS);
    }
}
