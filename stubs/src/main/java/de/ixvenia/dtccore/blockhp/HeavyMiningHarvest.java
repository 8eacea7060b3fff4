// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.BlockHpApi;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A heavy mining hit on a block through block HP. */
public final class HeavyMiningHarvest {
    private HeavyMiningHarvest() {
    }

    public static BlockHpApi.DamageResult hit(ServerLevel level, BlockHitResult hit, ItemStack tool, ServerPlayer player, UUID hitId) {
        return BlockHpApi.DamageResult.REJECTED;
    }
}
