/*
 * Handles using a firearm repair kit on an anvil while a managed gun is in the offhand: on the
 * server it consumes one kit and clears the gun's wear. execute runs the Attempt steps in order.
 * claim marks the stamp pending, debit shrinks the kit, repair zeroes the damage and confirm
 * restores the non-pending stamp. Each step re-checks the player, both hands, the anvil and both
 * stacks against snapshots taken beforehand. Any failure after the claim is reported as uncertain,
 * and IdentityGuard then blocks that player while the player object is still referenced.
 */
package com.ixnovik.survival.weapon;

import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModItems;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FirearmRepairService {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            FirearmRepairService.class);
    /**
     * One guard is shared by all players; its methods are synchronized.
     */
    private static final IdentityGuard<ServerPlayer> GUARD = new IdentityGuard<>();

    private FirearmRepairService() {
    }

    /**
     * REPAIRED only when all four steps returned true; UNAVAILABLE when nothing was claimed;
     * UNCERTAIN when a step failed or threw, so the stacks may be partly changed.
     */
    enum Result {
        REPAIRED,
        UNAVAILABLE,
        UNCERTAIN
    }

    /**
     * execute calls these in declared order, each only after the previous one returned true.
     */
    interface Attempt {
        boolean claim();

        boolean debit();

        boolean repair();

        boolean confirm();
    }

    /** Per-owner exclusivity; owners with an uncertain outcome stay blocked while they are referenced. */
    static final class IdentityGuard<T> {
        /**
         * Players with an attempt in progress, compared by identity rather than equals.
         */
        private final Set<T> writing = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Weak references to players marked uncertain, so a player's block ends once the player
         * object is collected and the guard never keeps it alive.
         */
        private final List<WeakReference<T>> held = new ArrayList<>();

        synchronized boolean enter(T owner) {
            Objects.requireNonNull(owner, "repair owner");
            // Drops cleared references first so the list does not grow with collected players.
            held.removeIf(reference -> reference.get() == null);
            // A held owner stays refused even after its writing entry is gone. add returning false
            // also refuses an owner who already has an attempt running.
            if (held.stream().anyMatch(reference -> reference.get() == owner)) {
                return false;
            }
            return writing.add(owner);
        }

        /**
         * Only valid while the owner is inside enter/leave. A second mark for the same owner is
         * not added.
         */
        synchronized void uncertain(T owner) {
            if (!writing.contains(owner)) throw new IllegalStateException(
                    "repair claim is not active");
            if (held.stream().noneMatch(reference -> reference.get() == owner)) {
                held.add(new WeakReference<>(owner));
            }
        }

        /**
         * Clears only the in-progress entry; an uncertain mark stays.
         */
        synchronized void leave(T owner) {
            writing.remove(owner);
        }
    }

    /**
     * Short-circuit evaluation stops at the first failing step. Nothing already changed is undone,
     * so a debited kit stays spent.
     */
    static Result execute(Attempt attempt) {
        try {
            if (!attempt.claim()) return Result.UNAVAILABLE;
            if (!attempt.debit()
                    || !attempt.repair()
                    || !attempt.confirm()) {
                return Result.UNCERTAIN;
            }
            return Result.REPAIRED;
        } catch (RuntimeException exception) {
            LOGGER.warn("Firearm repair outcome is uncertain; no refund or retry",
                    exception);
            return Result.UNCERTAIN;
        }
    }

    public static InteractionResult use(
            ItemStack stack,
            UseOnContext context) {
        // The kit is used from the main hand and the gun must be in the offhand.
        if (context.getHand() != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (context.getPlayer() == null
                || !FirearmDurabilityStacks.managed(
                        context.getPlayer().getOffhandItem())) {
            return InteractionResult.PASS;
        }
        // The client only predicts success on an anvil; all stack changes happen on the server.
        if (context.getLevel().isClientSide()) {
            return isAnvil(context.getLevel().getBlockState(context.getClickedPos()))
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.FAIL;
        }
        ServerLevel level = player.level();
        // The used stack must be the very stack in the player's main hand, by identity, and the
        // clicked block must be loaded.
        if (!current(player, level)
                || context.getLevel() != level
                || !stack.is(ModItems.FIREARM_REPAIR_KIT.get())
                || context.getItemInHand() != stack
                || player.getMainHandItem() != stack
                || !level.isLoaded(context.getClickedPos())) {
            return InteractionResult.FAIL;
        }
        // Clicks on other blocks pass so other handling can use them.
        if (!isAnvil(level.getBlockState(context.getClickedPos()))) {
            return InteractionResult.PASS;
        }
        // Refuses a player who already has an attempt running or who was left blocked by an
        // uncertain outcome.
        if (!GUARD.enter(player)) return InteractionResult.FAIL;
        // Stays UNAVAILABLE when either hand is empty or preflight rejects the inputs.
        Result result = Result.UNAVAILABLE;
        try {
            try {
                ItemStack gun = player.getOffhandItem();
                if (!stack.isEmpty() && !gun.isEmpty()) {
                    Inputs inputs = new Inputs(
                            player, level, context.getClickedPos(), stack, gun);
                    if (inputs.preflight()) result = execute(inputs);
                }
            } catch (RuntimeException exception) {
                result = Result.UNCERTAIN;
                LOGGER.warn("Firearm repair preparation failed; no automatic retry",
                        exception);
            }
            // Marked before leave in the finally, so the block outlives this call.
            if (result == Result.UNCERTAIN) GUARD.uncertain(player);
            // The notification has its own try, so a failure there cannot change the result
            // already decided.
            try {
                if (current(player, level)) {
                    // Marks the inventory changed and pushes slot updates so the client sees the
                    // new kit count and gun state.
                    player.getInventory().setChanged();
                    player.inventoryMenu.broadcastChanges();
                    String key = switch (result) {
                        case REPAIRED -> "repaired";
                        case UNAVAILABLE -> "unavailable";
                        case UNCERTAIN -> "uncertain";
                    };
                    player.sendSystemMessage(
                            Component.translatable(
                                    "message.b7_survival.firearm_repair." + key),
                            true);
                }
            } catch (RuntimeException exception) {
                LOGGER.warn("Firearm repair notification failed after a final local outcome",
                        exception);
            }
        } finally {
            // Always releases the in-progress entry, even if marking or notifying threw.
            GUARD.leave(player);
        }
        // Every outcome except REPAIRED reports FAIL.
        return result == Result.REPAIRED
                ? InteractionResult.SUCCESS
                : InteractionResult.FAIL;
    }

    /**
     * All three anvil damage states qualify.
     */
    private static boolean isAnvil(BlockState state) {
        return state.is(Blocks.ANVIL)
                || state.is(Blocks.CHIPPED_ANVIL)
                || state.is(Blocks.DAMAGED_ANVIL);
    }

    private static boolean current(ServerPlayer player, ServerLevel level) {
        // Requires the server thread and the same live, non-spectator, online player object in
        // this level; checked at entry, before notifying, and inside every step through live.
        return level.getServer().isSameThread()
                && player.level() == level
                && player.isAlive()
                && !player.isRemoved()
                && !player.isSpectator()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Holds the kit and gun stacks by identity, plus the expected snapshot for each step; for
     * example gun damage 37 gives gunClaimed 37 pending, gunRepaired 0 pending, and gunAfter 0
     * with the original stamp.
     */
    private static final class Inputs implements Attempt {
        private final ServerPlayer player;
        private final ServerLevel level;
        private final BlockPos anvil;
        /**
         * Switching hotbar slot during the attempt makes live fail.
         */
        private final int selectedSlot;
        private final ItemStack kit;
        private final ItemStack gun;
        private final ItemStack kitBefore;
        private final ItemStack gunBefore;
        private final ItemStack kitAfter;
        private final ItemStack gunClaimed;
        private final ItemStack gunRepaired;
        private final ItemStack gunAfter;
        private final FirearmDurabilityData stamp;
        /**
         * claimed allows at most one claim per Inputs; paid is true only after the kit shrank to
         * exactly kitAfter.
         */
        private boolean claimed;
        private boolean paid;

        private Inputs(ServerPlayer player, ServerLevel level, BlockPos anvil,
                ItemStack kit, ItemStack gun) {
            if (kit.isEmpty() || gun.isEmpty()) {
                throw new IllegalArgumentException("empty repair inputs");
            }
            this.player = player;
            this.level = level;
            this.anvil = anvil.immutable();
            selectedSlot = player.getInventory().getSelectedSlot();
            this.kit = kit;
            this.gun = gun;
            kitBefore = kit.copy();
            gunBefore = gun.copy();
            kitAfter = kit.copy();
            // A stack of one kit expects an empty kit afterwards.
            kitAfter.shrink(1);
            stamp = gun.get(ModDataComponents.FIREARM_DURABILITY.get());
            gunClaimed = gun.copy();
            // Without a stamp, gunClaimed equals the original, but live already rejects a null
            // stamp, so no step gets that far.
            if (stamp != null) {
                gunClaimed.set(
                        ModDataComponents.FIREARM_DURABILITY.get(),
                        stamp.withPending(true));
            }
            gunRepaired = gunClaimed.copy();
            gunRepaired.set(DataComponents.DAMAGE, 0);
            gunAfter = gunBefore.copy();
            gunAfter.set(DataComponents.DAMAGE, 0);
        }

        private boolean live() {
            // Fails if another container is open, either hand holds a different stack object, the
            // gun's quality no longer matches the stamp, or the anvil is gone.
            if (!current(player, level)
                    || player.containerMenu != player.inventoryMenu
                    || player.getInventory().getSelectedSlot() != selectedSlot
                    || player.getMainHandItem() != kit
                    || player.getOffhandItem() != gun
                    || kit == gun
                    || stamp == null
                    || FirearmDurabilityStacks.quality(gun) != stamp.quality()
                    || !level.isLoaded(anvil)
                    || !isAnvil(level.getBlockState(anvil))) {
                return false;
            }
            Vec3 eye = player.getEyePosition();
            // Casts a ray from the eyes along the look direction to reach plus 0.25 and requires
            // the first block hit to be this anvil, not merely one within range.
            BlockHitResult hit = level.clip(new ClipContext(
                    eye,
                    eye.add(player.getLookAngle().scale(
                            player.blockInteractionRange() + 0.25)),
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    player));
            return hit.getType() == HitResult.Type.BLOCK
                    && hit.getBlockPos().equals(anvil)
                    && player.isWithinBlockInteractionRange(anvil, 0.25)
                    && current(player, level)
                    && player.containerMenu == player.inventoryMenu
                    && player.getInventory().getSelectedSlot() == selectedSlot
                    && player.getMainHandItem() == kit
                    && player.getOffhandItem() == gun;
        }

        private boolean preflight() {
            // Both stacks must still equal their construction snapshots, and the kit count must
            // not exceed its maximum stack size.
            if (!live()
                    || kitBefore.isEmpty()
                    || !kit.is(ModItems.FIREARM_REPAIR_KIT.get())
                    || kitBefore.getCount() > kitBefore.getMaxStackSize()
                    || !ItemStack.matches(kit, kitBefore)
                    || !ItemStack.matches(gun, gunBefore)) {
                return false;
            }
            var view = FirearmDurabilityStacks.view(gun);
            return view.isPresent()
                    && FirearmRepairRules.repairable(
                            view.get().stamp(),
                            FirearmDurabilityStacks.quality(gun),
                            view.get().stamp().maximum(),
                            view.get().damage(),
                            gun.getCount(),
                            gun.has(DataComponents.UNBREAKABLE));
        }

        @Override
        public boolean claim() {
            // claimed is set before writing, so this Inputs cannot claim again even if the write
            // or the readback fails.
            if (claimed || !preflight()) return false;
            claimed = true;
            gun.set(
                    ModDataComponents.FIREARM_DURABILITY.get(),
                    stamp.withPending(true));
            // A readback mismatch throws; execute turns that into UNCERTAIN and leaves the pending
            // stamp on the gun.
            if (!live()
                    || !ItemStack.matches(gun, gunClaimed)
                    || !ItemStack.matches(kit, kitBefore)) {
                throw new IllegalStateException("firearm repair claim readback changed");
            }
            return true;
        }

        @Override
        public boolean debit() {
            // Runs only once, after a claim, and only while both stacks are still in their claimed
            // state.
            if (!claimed
                    || paid
                    || !live()
                    || !ItemStack.matches(gun, gunClaimed)
                    || !ItemStack.matches(kit, kitBefore)) {
                return false;
            }
            kit.shrink(1);
            // If the shrink did not produce kitAfter, paid stays false and repair refuses to run.
            paid = ItemStack.matches(kit, kitAfter);
            return paid && live() && ItemStack.matches(gun, gunClaimed);
        }

        @Override
        public boolean repair() {
            if (!paid
                    || !live()
                    || !ItemStack.matches(kit, kitAfter)
                    || !ItemStack.matches(gun, gunClaimed)) {
                return false;
            }
            // Wear is cleared while the stamp is still pending.
            gun.set(DataComponents.DAMAGE, 0);
            return live()
                    && ItemStack.matches(kit, kitAfter)
                    && ItemStack.matches(gun, gunRepaired);
        }

        @Override
        public boolean confirm() {
            if (!paid
                    || !live()
                    || !ItemStack.matches(kit, kitAfter)
                    || !ItemStack.matches(gun, gunRepaired)) {
                return false;
            }
            // Restores the original non-pending stamp, so the gun should now equal gunAfter: the
            // original with zero damage.
            gun.set(ModDataComponents.FIREARM_DURABILITY.get(), stamp);
            return live()
                    && ItemStack.matches(kit, kitAfter)
                    && ItemStack.matches(gun, gunAfter);
        }
    }
}
