/*
 * Guards one magazine read on the server thread. Opening snapshots the player, connection, tick,
 * creative flag, used hand and a copy of the stack, and takes a claim on the stack. ready then
 * stores a read permit if nothing has changed. claimKnowledge uses the claim once after an
 * observed, completed read, and bonusCurrent checks that the read ended in a natural item-use
 * finish. Every step re-tests that the same online player is in the same level on the same tick,
 * and close releases the claim.
 */
package com.ixnovik.survival.knowledge;

import com.ixnovik.survival.item.KnowledgeMagazineItem;
import com.ixnovik.survival.publication.PublicationReadingRewards;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class MagazineReadScope implements AutoCloseable {
    private final MagazineReadClaim claim;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final ServerGamePacketListenerImpl connection;
    private final ItemStack stack;
    private final ItemStack before;
    private final KnowledgeSeries series;
    private final int tick;
    private final boolean creative;
    private final boolean nativeFinish;
    private final InteractionHand hand;
    private PublicationReadingRewards.ReadPermit permit;
    private int observedCount = -1;

    private MagazineReadScope(MagazineReadClaim claim, ServerPlayer player, ItemStack stack, KnowledgeSeries series) {
        this.claim = claim;
        this.player = player;
        this.stack = stack;
        this.series = series;
        this.level = player.level();
        this.connection = player.connection;
        this.tick = player.tickCount;
        this.creative = player.hasInfiniteMaterials();
        this.before = stack.copy();
        this.hand = player.getUsedItemHand();
        // True only when the player is using this exact stack in the used hand with no use ticks
        // left at the moment the scope opens.
        this.nativeFinish = player.isUsingItem() && player.getUseItem() == stack
                && player.getItemInHand(hand) == stack && player.getUseItemRemainingTicks() <= 0;
    }

    public static MagazineReadScope open(ServerPlayer player, Level level, ItemStack stack) {
        if (player.level() != level || !(stack.getItem() instanceof KnowledgeMagazineItem item)
                || !eligible(player, player.level())) {
            return null;
        }
        MagazineReadClaim claim = MagazineReadClaim.open(stack);
        if (claim == null) {
            return null;
        }
        try {
            return new MagazineReadScope(claim, player, stack, item.series());
        } catch (RuntimeException exception) {
            // A failed construction closes the claim so the thread's active chain does not keep
            // pointing at it.
            claim.close();
            throw exception;
        }
    }

    public boolean ready(PublicationReadingRewards.ReadPermit permit) {
        // Accepts only the first non-null permit, and only while the stack keeps the count and
        // components it had at open.
        if (this.permit != null || permit == null || !currentOwner() || stack.getCount() != before.getCount()
                || !ItemStack.isSameItemSameComponents(stack, before)) {
            return false;
        }
        this.permit = permit;
        return true;
    }

    boolean claimKnowledge(ServerPlayer player, KnowledgeSeries series,
                           PublicationReadingRewards.ReadPermit permit, ItemStack stack) {
        if (player != this.player || series != this.series || permit != this.permit || this.permit == null
                || stack != this.stack || !currentOwner() || !this.permit.observedRead(this.player, stack)
                || !PublicationReadingRewards.completedRead(before.getCount(), stack.getCount(), creative)
                || !claim.claim()) {
            return false;
        }
        // Stores the count after the read so bonusCurrent can require the stack to be unchanged
        // since knowledge was claimed.
        observedCount = stack.getCount();
        return true;
    }

    boolean currentOwner() {
        // Comparing tickCount with the value at open limits the scope to the same player tick, so
        // any call on a later tick fails.
        return claim.current() && eligible(player, level) && player.connection == connection
                && player.tickCount == tick && player.hasInfiniteMaterials() == creative;
    }

    boolean bonusCurrent() {
        return currentOwner() && claim.bonusAllowed() && nativeFinish && !creative && player.isUsingItem()
                && player.getUseItem() == stack && player.getUsedItemHand() == hand
                && player.getItemInHand(hand) == stack
                && player.getUseItemRemainingTicks() <= 0 && stack.getCount() == observedCount
                && (observedCount == 0 || ItemStack.isSameItemSameComponents(stack, before));
    }

    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        // Requires the server thread and a player who is alive, not removed, not a spectator,
        // still connected, and still the registered player for its UUID.
        return level.getServer().isSameThread() && player.level() == level && player.isAlive() && !player.isRemoved()
                && !player.isSpectator() && player.connection != null && !player.hasDisconnected()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    @Override
    public void close() {
        claim.close();
    }
}
