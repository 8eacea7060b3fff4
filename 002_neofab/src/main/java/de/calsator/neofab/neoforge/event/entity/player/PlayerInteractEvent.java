/*
 * Base for a player's click with a hand: it holds the hand, a block position and a face, and
 * derives the held stack and the level from the player on each call. Each subclass fills the
 * position differently: the target's block position for entity clicks, the player's own for item
 * clicks, and the clicked block for block clicks. The subclasses are cancellable and share the
 * cancellation result; the two block clicks add TriState switches for block and item use.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.util.TriState;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein Spieler klickt mit einer Hand auf einen Block, eine Entität oder ins Leere. */
public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    /**
     * Defaults to PASS, so it stays PASS unless a listener sets another result.
     */
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /**
     * Asks the player for the stack in the hand at call time, so a change of held item between
     * calls shows up here.
     */
    public ItemStack getItemStack() {
        return getEntity().getItemInHand(hand);
    }

    public BlockPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    /** Was der Aufrufer bei Abbruch zurückgibt. */
    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** Rechtsklick auf eine Entität. */
    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            // An entity click has no face, so null is passed; the position is the target's block
            // position, which needs a non-null target.
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Rechtsklick auf einen Block; ob Block und Gegenstand reagieren, lässt sich festlegen. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final BlockHitResult hitVec;
        /**
         * DEFAULT until a listener sets TRUE or FALSE; useBlock and useItem are set independently.
         */
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            // The face comes from the hit result, so hitVec must not be null.
            super(player, hand, pos, hitVec.getDirection());
            this.hitVec = hitVec;
        }

        public BlockHitResult getHitVec() {
            return hitVec;
        }

        public void setUseBlock(TriState triggerBlock) {
            this.useBlock = triggerBlock;
        }

        public TriState getUseBlock() {
            return useBlock;
        }

        public TriState getUseItem() {
            return useItem;
        }

        public void setUseItem(TriState triggerItem) {
            this.useItem = triggerItem;
        }
    }

    /** Rechtsklick mit einem Gegenstand ins Leere. */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            // No block is involved, so the position is the player's own block position and the
            // face is null.
            super(player, hand, player.blockPosition(), null);
        }
    }

    /** Linksklick auf einen Block: Beginn, Ende oder Abbruch des Abbauens. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        /** Die Abbau-Aktion, zu der geklickt wird. */
        public enum Action {
            /**
             * Which step of breaking a block the click belongs to; passed in unchanged by the
             * caller.
             */
            START, STOP, ABORT, CLIENT_HOLD
        }

        private final Action action;
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;

        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            // Left clicks are always recorded with the main hand, so getHand never returns the off
            // hand here.
            super(player, InteractionHand.MAIN_HAND, pos, face);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public void setUseBlock(TriState triggerBlock) {
            this.useBlock = triggerBlock;
        }

        public TriState getUseBlock() {
            return useBlock;
        }

        public TriState getUseItem() {
            return useItem;
        }

        public void setUseItem(TriState triggerItem) {
            this.useItem = triggerItem;
        }
    }
}
