/*
 * Follows, per server thread, the handling of one use-item request for a single bow or crossbow,
 * and tells the client when that request really started a draw. open pushes a Scope onto a
 * thread-local chain, activated records the remaining-tick counts before and after the use starts,
 * confirm checks the outcome, and close pops the scope. A payload is sent only if the scope stayed
 * valid and exactly one one-tick step from 72000 was recorded. Player, level, connection, hand,
 * stack, slot, tick and stack components must also be unchanged between open and confirm.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.network.BowBookStartPayload;

import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import de.calsator.neofab.neoforge.network.PacketDistributor;

/** Captures only an actual zero-to-one bow or crossbow activation. */
public final class BowBookUseSync {
    /**
     * Innermost open scope for this thread; outer scopes are reached through Scope.previous.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private BowBookUseSync() {
    }

    public static Scope open(
            ServerPlayer player,
            ServerboundUseItemPacket request,
            ItemStack stack,
            InteractionHand hand) {
        // A nested open marks the outer scope invalid, and the new scope starts invalid because it
        // has a parent, so a reentrant use produces no payload at all.
        Scope parent = ACTIVE.get();
        if (parent != null) parent.valid = false;
        Scope scope = new Scope(player, request, stack, hand, parent);
        ACTIVE.set(scope);
        return scope;
    }

    public static void activated(
            ServerPlayer player,
            ItemStack stack,
            InteractionHand hand,
            int before,
            int after) {
        // Records at most one activation, and only while the player is not yet using an item and
        // the counter drops from exactly NATIVE_DURATION by 1 to MAX_OFFSET ticks. For example,
        // before 72000 and after 71999 passes, but after 71998 is ignored. Identity checks turn
        // calls for other players, stacks or hands into no-ops.
        Scope scope = ACTIVE.get();
        if (scope == null
                || !scope.valid
                || scope.player != player
                || scope.stack != stack
                || scope.hand != hand
                || scope.recorded
                || player.isUsingItem()
                || before != BowBookTimingClaim.NATIVE_DURATION
                || before - after < 1
                || before - after > BowBookTimingClaim.MAX_OFFSET) return;
        scope.recorded = true;
        scope.before = before;
        scope.after = after;
    }

    /**
     * Stacks of two or more are excluded.
     */
    public static boolean nativeWeapon(ItemStack stack) {
        return stack.getCount() == 1
                && (stack.is(Items.BOW) || stack.is(Items.CROSSBOW));
    }

    /**
     * Intended for try-with-resources, so that close restores the thread-local even when handling
     * throws.
     */
    public static final class Scope implements AutoCloseable {
        private final ServerPlayer player;
        private final ServerLevel level;
        private final ServerGamePacketListenerImpl connection;
        private final ItemStack stack;
        private final ItemStack components;
        private final InteractionHand hand;
        private final int sequence;
        private final int slot;
        private final long tick;
        private final Scope previous;

        private boolean valid;
        private boolean recorded;
        private boolean finished;
        private int before;
        private int after;

        private Scope(
                ServerPlayer player,
                ServerboundUseItemPacket request,
                ItemStack stack,
                InteractionHand hand,
                Scope previous) {
            this.player = player;
            this.level = player.level();
            this.connection = player.connection;
            this.stack = stack;
            // Component snapshot, compared in confirm with ItemStack.matches and sent to the
            // client as the stack seen at open.
            this.components = stack.copy();
            this.hand = hand;
            this.sequence = request.getSequence();
            this.slot = player.getInventory().getSelectedSlot();
            this.tick = level.getGameTime();
            this.previous = previous;
            // Validity is decided once here; afterwards it is only ever cleared, by nesting or by
            // close.
            this.valid = previous == null
                    && sequence >= 0
                    && request.getHand() == hand
                    && !player.isUsingItem()
                    && nativeWeapon(stack)
                    && player.getItemInHand(hand) == stack
                    && player.isAlive()
                    && !player.isRemoved()
                    && !player.isSpectator()
                    && level.getServer().isSameThread()
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
        }

        public void confirm(InteractionResult result) {
            // finished makes confirm single-use even if it is called again.
            if (finished) return;
            finished = true;
            // Ties the result to the same tick, level, connection, selected slot and unmodified
            // stack object. The remaining ticks must still equal the recorded after, so any
            // progress since activation drops the payload.
            if (!valid || !recorded || ACTIVE.get() != this
                    || !(result instanceof InteractionResult.Success)
                    || player.level() != level
                    || player.connection != connection
                    || level.getGameTime() != tick
                    || !level.getServer().isSameThread()
                    || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                    || !player.isAlive()
                    || player.isRemoved()
                    || player.isSpectator()
                    || player.getInventory().getSelectedSlot() != slot
                    || !player.isUsingItem()
                    || player.getUsedItemHand() != hand
                    || player.getItemInHand(hand) != stack
                    || player.getUseItem() != stack
                    || !ItemStack.matches(components, stack)
                    || player.getUseItemRemainingTicks() != after) return;
            // The offset sent is before minus after, which the activation checks limit to exactly
            // 1.
            PacketDistributor.sendToPlayer(player, new BowBookStartPayload(
                    player.getUUID(),
                    level.dimension().identifier(),
                    sequence,
                    hand,
                    slot,
                    components,
                    before,
                    before - after));
        }

        @Override
        public void close() {
            // Invalidating first stops a confirm that arrives after close from sending.
            valid = false;
            // The parent is restored only if this scope is still on top; a stale close leaves the
            // thread-local alone.
            if (ACTIVE.get() == this) {
                if (previous == null) ACTIVE.remove();
                else ACTIVE.set(previous);
            }
        }
    }
}
