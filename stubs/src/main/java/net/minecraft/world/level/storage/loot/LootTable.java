// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A loot table by id with its pools. */
public class LootTable {
    private final Identifier lootTableId;
    private final List<LootPool> pools;

    public LootTable(Identifier lootTableId) {
        this(lootTableId, List.of());
    }

    public LootTable(Identifier lootTableId, List<LootPool> pools) {
        this.lootTableId = lootTableId;
        this.pools = List.copyOf(pools);
    }

    public Identifier getLootTableId() { return lootTableId; }

    /** Rolls the table, then hands the drops to Fabric's MODIFY_DROPS, as Fabric does. */
    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> drops = new java.util.ArrayList<>();
        getRandomItemsRaw(context, drops::add);
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.invoker()
                .modifyLootTableDrops(net.minecraft.core.Holder.direct(this), context, drops);
        return drops;
    }

    /** Rolls every pool into output (the stand-in applies no table functions). */
    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        for (LootPool pool : pools) pool.addRandomItems(output, context);
    }
}
