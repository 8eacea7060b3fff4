/*
 * The survivor skills handbook (and the legacy codex): using it in either hand opens the
 * progression menu on the server.
 */
package de.ixvenia.pathweaver.item;

import de.ixvenia.pathweaver.network.PathweaverNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class SurvivorSkillsHandbookItem extends Item {
    public SurvivorSkillsHandbookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) PathweaverNetwork.openFor(serverPlayer);
        return InteractionResult.SUCCESS_SERVER;
    }
}
