/*
 * Opens a recovery backpack's menu for the block the player is looking at, found by a server-side
 * ray trace. tryOpen returns false only when nothing applies: the player isn't eligible, no block
 * was hit, or the block isn't a backpack. Once a backpack is targeted it returns true even when
 * access is refused. Before opening, it posts a RightClickBlock event so other listeners can veto
 * the interaction. It then checks eligibility, access, the block entity, the open menu and the
 * aimed block again, since listeners may have changed any of them.
 */
package com.ixnovik.survival.recovery;

import com.ixnovik.survival.block.RecoveryBackpackBlock;
import com.ixnovik.survival.block.entity.RecoveryBackpackBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;

public final class RecoveryLootKeyService {
    private RecoveryLootKeyService() {
    }

    public static boolean tryOpen(ServerPlayer player) {
        if (!eligible(player)) {
            return false;
        }
        BlockHitResult hit = ray(player);
        // A hit on the world border counts as no block hit.
        if (hit.getType() != HitResult.Type.BLOCK || hit.isWorldBorderHit()) {
            return false;
        }

        BlockPos pos = hit.getBlockPos();
        if (!(player.level().getBlockState(pos).getBlock() instanceof RecoveryBackpackBlock)) {
            return false;
        }
        if (!mayAccess(player, pos)
                || !(player.level().getBlockEntity(pos) instanceof RecoveryBackpackBlockEntity backpack)) {
            // A backpack is targeted but can't be used, so the request still counts as handled.
            return true;
        }

        // Lets other handlers veto the block interaction before the menu opens.
        AbstractContainerMenu expectedMenu = player.containerMenu;
        PlayerInteractEvent.RightClickBlock evaluation = new PlayerInteractEvent.RightClickBlock(
                player,
                InteractionHand.MAIN_HAND,
                pos,
                hit
        );
        // Item use is marked denied in advance, so listeners judge only the block interaction.
        evaluation.setUseItem(TriState.FALSE);
        NeoForge.EVENT_BUS.post(evaluation);
        // Any veto, a changed open menu, lost eligibility or access, or a replaced block entity
        // stops the open.
        if (evaluation.isCanceled()
                || evaluation.getUseBlock() == TriState.FALSE
                || player.containerMenu != expectedMenu
                || !eligible(player)
                || !mayAccess(player, pos)
                || player.level().getBlockEntity(pos) != backpack) {
            return true;
        }

        // A second trace confirms the player still aims at the same block after the listeners ran.
        BlockHitResult finalHit = ray(player);
        if (finalHit.getType() != HitResult.Type.BLOCK || !finalHit.getBlockPos().equals(pos)) {
            return true;
        }

        player.openMenu(backpack);
        return true;
    }

    /**
     * Requires that no other container is open, since containerMenu must still be the player's own
     * inventory menu.
     */
    private static boolean eligible(ServerPlayer player) {
        return !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.isUsingItem()
                && player.containerMenu == player.inventoryMenu;
    }

    // Checks loaded chunk, world and border bounds, reach, spawn protection and interaction permission.
    private static boolean mayAccess(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        return level.hasChunk(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())
        )
                && level.isInWorldBounds(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && player.isWithinBlockInteractionRange(pos, 0.0)
                && !level.getServer().isUnderSpawnProtection(level, pos, player)
                && level.mayInteract(player, pos);
    }

    private static BlockHitResult ray(ServerPlayer player) {
        // Traces slightly past the player's block interaction range.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(
                player.blockInteractionRange() + 0.25
        ));
        // Outline shapes are used and fluids are ignored, so the ray passes through water.
        return player.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));
    }
}
