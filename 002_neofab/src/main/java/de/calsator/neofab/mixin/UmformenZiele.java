package de.calsator.neofab.mixin;

import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Ohne eigenen Inhalt: Mixin reicht {@code UmformenPlugin} nur Klassen, auf die ein Mixin dieser
 *  Konfiguration zielt. Dieses zielt auf die Klassen aus {@code Umformen.ZIELE}, auf die sonst
 *  keines zielt, damit auch sie umgeformt werden. */
@Mixin({BowItem.class, AbstractContainerMenu.class, ServerPlayerGameMode.class,
        AbstractFurnaceBlockEntity.class, Level.class, ItemStack.class, Player.class})
public abstract class UmformenZiele {
}
