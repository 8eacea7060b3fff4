package com.ixnovik.survival.weaponmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

/** The data pack's weapon mod loot modifier adds a part to chest loot through the loot hook NeoFab installs. */
class WeaponModLootTest {
    @Test
    void aChestRollWinningThePartChanceGetsAWeaponModPart() {
        var programm = new Programm();
        var table = Identifier.withDefaultNamespace("chests/simple_dungeon");
        // With this seed the first float drawn is 0.098, below the shipped part chance of 0.1.
        var context = new LootContext(programm.level, RandomSource.create(4096L), 0.0F, table, Map.of());
        List<ItemStack> drops = new ArrayList<>();

        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(Holder.direct(new LootTable(table)), context, drops);

        var parts = WeaponModItems.MODS.values().stream().map(item -> item.get()).toList();
        assertTrue(drops.stream().anyMatch(stack -> parts.contains(stack.getItem())), "drops " + drops);
    }
}
