package de.calsator.neofab.neoforge.network;

import de.calsator.neofab.Menue;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Baut ein Menü auf dem Klienten, mit den Zusatzdaten, die der Server beim Öffnen schrieb. */
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inv, RegistryFriendlyByteBuf data);

    @Override
    default T create(int windowId, Inventory inv) {
        // Die Zusatzdaten kamen vom Server vor dem Bildschirm, unter derselben Kennung (Menue).
        return create(windowId, inv, Menue.zusatzDaten(windowId));
    }
}
