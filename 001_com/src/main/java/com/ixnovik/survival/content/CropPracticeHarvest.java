/*
 * Grants extra produce when a player who is neither a spectator nor in instabuild mode harvests a
 * mature crop, by tying a loot roll back to the exact break or right-click that caused it. open
 * builds a Frame snapshot and installs it in the thread-local ACTIVE and IN_FLIGHT slots, and the
 * Scope it returns undoes those changes on close. While the scope is open, the loot modifier calls
 * modify, which checks the loot context against the frame, reads the player's crop practice rank
 * twice, and appends extra stacks. For pumpkins and melons, observeStem must run earlier in the
 * same tick so that open can confirm an attached stem faces the block.
 */
package com.ixnovik.survival.content;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CropPracticeHarvest {
    /**
     * This is the frame that modify applies to loot rolls on this thread. It is removed while a
     * nested ineligible open is in progress and restored when that scope closes.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * This is the frame of the harvest now running, and it is kept even while ACTIVE is suspended.
     * A second open for the same level and position counts as re-entry.
     */
    private static final ThreadLocal<Frame> IN_FLIGHT = new ThreadLocal<>();

    private CropPracticeHarvest() {
    }

    public static final class Scope implements AutoCloseable {
        private final Frame frame;
        /**
         * False only for a re-entrant open at a position whose harvest is already in flight.
         */
        private final boolean allowNative;
        private final Frame previous;

        private Scope(Frame frame, boolean allowNative, Frame previous) {
            this.frame = frame;
            this.allowNative = allowNative;
            this.previous = previous;
        }

        public boolean allowNative() {
            return allowNative;
        }

        @Override
        public void close() {
            // Each slot is cleared only if it still holds this scope's frame, so closing never
            // wipes a frame that another scope installed.
            if (frame != null && ACTIVE.get() == frame) ACTIVE.remove();
            if (frame != null && IN_FLIGHT.get() == frame) IN_FLIGHT.remove();
            // Puts back the outer frame that passthrough suspended, unless another frame took the
            // slot in the meantime.
            if (previous != null && ACTIVE.get() == null) ACTIVE.set(previous);
        }
    }

    /**
     * Single-use proof written by observeStem and consumed by the next open that is not an
     * interaction.
     */
    private static final ThreadLocal<StemProof> STEM = new ThreadLocal<>();

    /**
     * Records, for the current tick, that a player broke a pumpkin or melon
     * that an attached stem faces.
     */
    public static void observeStem(Level level, BlockPos position, BlockState stem, Entity entity) {
        // Cleared first so that a failed or ineligible observation never leaves an older proof
        // behind.
        STEM.remove();
        try {
            if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                    || !(entity instanceof ServerPlayer player) || player.isSpectator()
                    || player.getAbilities().instabuild || !server.isLoaded(position)) return;
            String attached = CropPracticeRules.attachedStem(
                    BuiltInRegistries.BLOCK.getKey(stem.getBlock()).toString());
            if (attached == null || server.getBlockState(position) != stem) return;
            // Looks for an attached stem that faces back at the block. For example, a stem to the
            // EAST must face WEST.
            for (var direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = position.relative(direction);
                if (!server.isLoaded(neighbor)) continue;
                BlockState state = server.getBlockState(neighbor);
                if (attached.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                        && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        && state.getValue(BlockStateProperties.HORIZONTAL_FACING) == direction.getOpposite()) {
                    STEM.set(new StemProof(
                            server, position.immutable(), stem, player,
                            server.getGameTime(), player.tickCount));
                    return;
                }
            }
        } catch (RuntimeException ignored) {
            STEM.remove();
        }
    }

    /**
     * Reads and clears the slot, so one proof serves at most one open.
     */
    private static StemProof takeStem() {
        StemProof proof = STEM.get();
        STEM.remove();
        return proof;
    }

    private static boolean stemGrown(
            StemProof proof,
            ServerLevel server,
            BlockPos position,
            BlockState crop,
            Entity entity
    ) {
        // The proof counts only within the same game time and player tick, for the same state
        // instance and the same player, so a proof left from an earlier tick fails.
        return proof != null
                && proof.level() == server
                && proof.position().equals(position)
                && proof.state() == crop
                && proof.player() == entity
                && proof.gameTime() == server.getGameTime()
                && proof.playerTick() == proof.player().tickCount;
    }

    /**
     * Installs a harvest Frame only for an eligible top-level harvest. Every other outcome returns
     * a Scope without a frame, so modify leaves the loot alone.
     */
    public static Scope open(
            Level level,
            BlockPos position,
            BlockState state,
            @Nullable Entity entity,
            @Nullable ItemStack tool,
            boolean interaction
    ) {
        Frame outer = ACTIVE.get();
        // Consume the stem proof even when this crop is ineligible, so it cannot
        // carry over to a later crop.
        StemProof stemProof = interaction ? null : takeStem();
        // An off-thread call or an unloaded position gets a passthrough, which also suspends any
        // outer frame for as long as the scope is open.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !server.isLoaded(position)) {
            return passthrough(outer);
        }
        Frame activeFrame = IN_FLIGHT.get();
        // The same spot has been opened again while its harvest runs. This voids that harvest's
        // claim so modify gives no bonus, and the returned scope reports allowNative false.
        if (activeFrame != null && activeFrame.level == server && activeFrame.position.equals(position)) {
            activeFrame.claim.rejectReentry();
            return new Scope(null, false, null);
        }
        String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        // Only a pumpkin or melon break with a matching stem proof counts as stem-grown.
        boolean stemGrown = !interaction
                && CropPracticeRules.attachedStem(block) != null
                && stemGrown(stemProof, server, position, state, entity);
        String produce = CropPracticeRules.produce(block, age(state),
                state.hasProperty(BlockStateProperties.BERRIES)
                        && state.getValue(BlockStateProperties.BERRIES), interaction, stemGrown);
        String table = CropPracticeRules.table(block, interaction, stemGrown);
        // A harvest already in flight at another position, or a nested open, never gets its own
        // frame. It suspends the outer frame instead.
        if (produce == null || activeFrame != null) return passthrough(outer);
        if (outer != null || !(entity instanceof ServerPlayer player) || player.isSpectator()
                || player.getAbilities().instabuild) return passthrough(outer);
        Frame frame = new Frame(server, position.immutable(), state, player,
                tool, interaction, produce, table);
        // If the snapshot is already stale, or an interaction finds the world no longer holds the
        // given state, no frame is installed but native handling is still allowed.
        if (!frame.current() || interaction && frame.worldState != state) return new Scope(null, true, null);
        ACTIVE.set(frame);
        IN_FLIGHT.set(frame);
        return new Scope(frame, true, null);
    }

    private static Scope passthrough(Frame frame) {
        // Suspends the outer frame so loot rolled inside this nested scope cannot be matched to
        // it. Scope.close restores it.
        if (frame != null) ACTIVE.remove();
        return new Scope(null, true, frame);
    }

    /**
     * Returns the first age found among AGE_7, AGE_3 and AGE_2, or -1, which matches no produce
     * rule.
     */
    private static int age(BlockState state) {
        if (state.hasProperty(BlockStateProperties.AGE_7)) return state.getValue(BlockStateProperties.AGE_7);
        if (state.hasProperty(BlockStateProperties.AGE_3)) return state.getValue(BlockStateProperties.AGE_3);
        if (state.hasProperty(BlockStateProperties.AGE_2)) return state.getValue(BlockStateProperties.AGE_2);
        return -1;
    }

    /**
     * Returns original untouched unless the active frame matches this roll and wins its one-shot
     * claim. The claim stays spent even if a later check bails.
     */
    static ObjectArrayList<ItemStack> modify(ObjectArrayList<ItemStack> original, LootContext context) {
        Frame frame = ACTIVE.get();
        if (frame == null || original.size() > 256 || !frame.matches(context) || !frame.claim.claim()) {
            return original;
        }
        // before keeps the stack references and snapshot keeps deep copies, so unchanged can
        // detect both replaced stacks and mutated stacks after the rank lookup.
        List<ItemStack> before = new ArrayList<>(original);
        List<ItemStack> snapshot = new ArrayList<>(original.size());
        long base = 0;
        ItemStack template = null;
        for (ItemStack stack : original) {
            snapshot.add(stack.copy());
            if (stack.isEmpty()) continue;
            // Only stacks of the produce item count toward base. All of them must share item and
            // components with the first one, or the loot is returned unchanged.
            if (!frame.produce.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) continue;
            base += stack.getCount();
            if (template == null) template = stack;
            else if (!ItemStack.isSameItemSameComponents(template, stack)) return original;
        }
        // base must lie between 1 and 4096.
        if (base <= 0 || base > 4096 || template == null || original.size() > 256) return original;
        frame.quoting = true;
        int rank;
        try {
            // The rank is read twice, and two differing snapshots mean no bonus is given.
            var first = CharacterProgressionApi.skillRanksSnapshot(
                    frame.level.getServer(), frame.player.getUUID());
            var second = CharacterProgressionApi.skillRanksSnapshot(
                    frame.level.getServer(), frame.player.getUUID());
            // These checks are repeated after the lookup. A re-entrant harvest, a change to the
            // world, player or tool, or an edit to the loot list all cancel the bonus.
            if (first.isEmpty() || !first.equals(second) || !frame.claim.valid()
                    || !frame.matches(context) || !unchanged(original, before, snapshot)) return original;
            rank = first.orElseThrow().rank(CharacterSkillRanks.Role.CROP_PRACTICE);
        } catch (RuntimeException ignored) {
            return original;
        } finally {
            frame.quoting = false;
        }
        if (rank == 0) return original;
        // The bonus trial draws from the loot random only at rank 2 or higher. For example, base 3
        // gives extra 3 at rank 1, and extra 6 or 7 at rank 3.
        int extra = CropPracticeRules.extra((int) base, rank,
                rank >= 2 && context.getRandom().nextFloat() < 0.5F);
        // Builds a new list and appends to it, leaving original unmodified.
        ObjectArrayList<ItemStack> replacement = new ObjectArrayList<>(original);
        int max = template.getMaxStackSize();
        // Guards the loop below, which would never end if the count per stack were zero.
        if (max <= 0) return original;
        // Splits extra into stacks no larger than max. For example, 130 extra with max 64 yields
        // stacks of 64, 64 and 2.
        while (extra > 0) {
            int count = Math.min(extra, max);
            replacement.add(template.copyWithCount(count));
            extra -= count;
        }
        return replacement;
    }

    /**
     * True only if each index holds the same instance as before and that instance still matches
     * its copy in item, count and components.
     */
    private static boolean unchanged(List<ItemStack> live, List<ItemStack> before, List<ItemStack> snapshot) {
        if (live.size() != before.size()) return false;
        for (int index = 0; index < live.size(); index++) {
            if (live.get(index) != before.get(index)
                    || !ItemStack.matches(live.get(index), snapshot.get(index))) return false;
        }
        return true;
    }

    /**
     * Snapshot of one harvest taken at open. The checks compare live state against it, mostly by
     * identity.
     */
    private static final class Frame {
        final ServerLevel level;
        final BlockPos position;
        final BlockState harvestedState;
        /**
         * The block state read from the level at open time. harvestedState is the state the caller
         * passed in.
         */
        final BlockState worldState;
        final ServerPlayer player;
        final ServerGamePacketListenerImpl connection;
        final int tick;
        final ItemStack tool;
        final ItemStack toolCopy;
        final boolean interaction;
        final String produce;
        final String table;
        /**
         * Limits the bonus to one loot roll per harvest.
         */
        final CropPracticeRules.Claim claim = new CropPracticeRules.Claim();
        /**
         * True only while modify is reading the skill ranks.
         */
        boolean quoting;

        Frame(
                ServerLevel level,
                BlockPos position,
                BlockState harvestedState,
                ServerPlayer player,
                @Nullable ItemStack tool,
                boolean interaction,
                String produce,
                String table
        ) {
            this.level = level;
            this.position = position;
            this.harvestedState = harvestedState;
            this.worldState = level.getBlockState(position);
            this.player = player;
            this.connection = player.connection;
            this.tick = player.tickCount;
            this.tool = tool;
            this.toolCopy = tool == null ? null : tool.copy();
            this.interaction = interaction;
            this.produce = produce;
            this.table = table;
        }

        /**
         * The frame stays current only on the server thread and within the player's same tick. The
         * player must still be online with the same connection, the block must be unchanged, and
         * the tool must still match its copy.
         */
        boolean current() {
            return level.getServer().isSameThread()
                    && player.level() == level
                    && player.connection == connection
                    && player.tickCount == tick
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.isAlive() && !player.isRemoved() && !player.hasDisconnected()
                    && !player.isSpectator() && !player.getAbilities().instabuild
                    && level.isLoaded(position)
                    && level.getBlockState(position) == worldState
                    && (tool == null || ItemStack.matches(tool, toolCopy));
        }

        /**
         * Ties a loot roll to this harvest. The table id must match, and the block state and tool
         * must be the very instances captured. The player must be INTERACTING_ENTITY for a
         * right-click or THIS_ENTITY for a break, and a break's origin must be the block center.
         */
        boolean matches(LootContext context) {
            return current()
                    && context.getLevel() == level
                    && table.equals(context.getQueriedLootTableId().toString())
                    && context.getOptionalParameter(LootContextParams.BLOCK_STATE) == harvestedState
                    && context.getOptionalParameter(
                    interaction ? LootContextParams.INTERACTING_ENTITY : LootContextParams.THIS_ENTITY) == player
                    && context.getOptionalParameter(LootContextParams.TOOL) == tool
                    && (interaction || Objects.equals(context.getOptionalParameter(LootContextParams.ORIGIN),
                    Vec3.atCenterOf(position)));
        }
    }

    /**
     * Identity snapshot compared field by field in stemGrown.
     */
    private record StemProof(
            ServerLevel level,
            BlockPos position,
            BlockState state,
            ServerPlayer player,
            long gameTime,
            int playerTick
    ) {
    }
}
