// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A player's game mode on the server. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    protected ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** Changes the mode; the player gets the abilities of the new one. */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        gameModeForPlayer = gameType;
        gameType.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    /**
     * A player's dig action at a block. At its start Fabric's AttackBlockCallback comes first (an answer other than
     * PASS stops it), then the block is hit (its attack), and one the first hit breaks breaks. The stand-in keeps no
     * digging that goes on over ticks.
     */
    public void handleBlockBreakAction(net.minecraft.core.BlockPos pos, ServerboundPlayerActionPacket.Action action,
            net.minecraft.core.Direction direction) {
        if (action != ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK
                || AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, direction) != InteractionResult.PASS) return;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        state.attack(level, pos, player);
        if (state.getDestroyProgress(player, level, pos) >= 1.0F) destroyBlock(pos);
    }

    /** Breaks the block as this player would: the block hears who breaks it, goes, and (but in creative) drops its loot. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        var blockEntity = level.getBlockEntity(pos);
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed && !isCreative()) Block.dropResources(broken, level, pos, blockEntity, player, player.getMainHandItem());
        return removed;
    }

    /** Uses the item in the hand: Fabric's use callbacks first (one that answers decides), then, unless the
     *  item cools down, the stack's use; a spectator uses nothing. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult callback = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (callback != InteractionResult.PASS) return callback;
        if (player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.getItem().use(level, player, hand);
    }

    /**
     * Uses the item on the block hit: Fabric's UseBlockCallback (an answer other than PASS decides), the block with the
     * item, with an empty hand when it asks so for the main hand, then the item on the block.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (result != InteractionResult.PASS) return result;
        BlockState state = level.getBlockState(hit.getBlockPos());
        result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
        if (result.consumesAction()) return result;
        if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
            result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    public boolean isSurvival() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }
}
