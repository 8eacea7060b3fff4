// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

/** The drops a loot table has just rolled; callbacks change the list in place, in order. */
public final class LootTableEvents {
    private LootTableEvents() {
    }

    public static final Event<ModifyDrops> MODIFY_DROPS = EventFactory.createArrayBacked(ModifyDrops.class,
            callbacks -> (table, context, drops) -> { for (var c : callbacks) c.modifyLootTableDrops(table, context, drops); });

    @FunctionalInterface
    public interface ModifyDrops {
        void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops);
    }
}
