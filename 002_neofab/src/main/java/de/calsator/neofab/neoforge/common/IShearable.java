/*
 * Defaults for something shears can act on: every check passes, shearing yields no drops, and the
 * shear hook does nothing unless an implementer overrides it.
 */
package de.calsator.neofab.neoforge.common;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Etwas, das sich mit einer Schere scheren lässt (Schafe, Pilzkühe, Schneegolems...). */
public interface IShearable {
    default boolean isShearable(Player player, ItemStack item, Level level, BlockPos pos) {
        return true;
    }

    default List<ItemStack> onSheared(Player player, ItemStack item, Level level, BlockPos pos) {
        return List.of();
    }

    default void shear(Level level, SoundSource source) {
    }
}
