/*
 * Coordinates ingredient boosting across nested loot calls using two per-thread slots. table opens
 * a Frame for a qualifying player-opened table, and roll opens a MealIngredientLootRoll for one
 * pool roll inside that frame. entry and cache wrap pool entries as MealIngredientLootEntry so
 * their weights are collected, and draw asks the roll for the random bound. Any re-entry,
 * mismatched context, or change that Frame.current detects invalidates the frame or roll, after
 * which native weights are used.
 */
package com.ixnovik.survival.ingredientloot;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class MealIngredientLootService {

    private static final ThreadLocal<Frame> TABLE = new ThreadLocal<>();
    private static final ThreadLocal<MealIngredientLootRoll> ROLL = new ThreadLocal<>();
    private MealIngredientLootService() {}

    public static void table(LootTable lootTable, LootContext context, Consumer<ItemStack> consumer,
                             Consumer<Consumer<ItemStack>> invocation) {
        Frame outer = TABLE.get();
        MealIngredientLootRoll outerRoll = ROLL.get();
        // A nested table call runs with both slots cleared, so it is never boosted. It marks the
        // outer frame and roll invalid and restores both slots afterwards.
        if (outer != null) {
            outer.invalidate();
            if (outerRoll != null) outerRoll.invalidate();
            TABLE.remove();
            ROLL.remove();
            try {
                invocation.accept(consumer);
            } finally {
                TABLE.set(outer);
                if (outerRoll != null) ROLL.set(outerRoll);
            }
            return;
        }
        Identifier id = lootTable.getLootTableId();
        // Only admitted when the id qualifies with potato as the probe item, the context entity is
        // a ServerPlayer and that player passes eligible; otherwise the table runs untouched.
        if (context == null || id == null || !MealIngredientLootRules.supported(id.toString(), "minecraft:potato")
                || !(context.getOptionalParameter(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)
                || !eligible(player, context.getLevel())) {
            invocation.accept(consumer);
            return;
        }
        Frame frame = new Frame(player, context.getLevel(), lootTable, id, context);
        TABLE.set(frame);
        try {
            // Downstream functions receive this bracketed emitter, not the raw caller.
            invocation.accept(stack -> {
                MealIngredientLootEntry active = frame.activeEntry;
                if (active == null) consumer.accept(stack);
                else active.roll.observeAndRun(() -> consumer.accept(stack));
            });
        } finally {
            // The frame is invalidated on exit so that stale wrappers can no longer treat it as
            // current.
            frame.invalidate();
            TABLE.remove();
        }
    }

    public static void roll(LootContext context, Runnable body) {
        Frame frame = TABLE.get();
        MealIngredientLootRoll existing = ROLL.get();
        // A roll nested inside a roll runs unmanaged: it invalidates the outer roll and frame, and
        // the outer roll is restored afterwards.
        if (existing != null) {
            existing.invalidate();
            if (frame != null) frame.invalidate();
            ROLL.remove();
            try { body.run(); } finally { ROLL.set(existing); }
            return;
        }
        // Without a current frame for the same context object, the body runs unmanaged.
        if (frame == null || frame.context != context || !frame.current()) {
            body.run();
            return;
        }
        // The one-slot array lets the roll's own condition compare against itself, so its skill
        // read fails once ROLL holds any other roll.
        MealIngredientLootRoll[] scope = new MealIngredientLootRoll[1];
        MealIngredientLootRoll current = new MealIngredientLootRoll(
                () -> CharacterProgressionApi.skillRanksSnapshot(frame.level.getServer(), frame.player.getUUID()).orElse(null),
                () -> ROLL.get() == scope[0] && frame.current());
        scope[0] = current;
        ROLL.set(current);
        try {
            body.run();
        } finally {
            // Closing after the body invalidates the roll, so later checks on its entries fail.
            current.close();
            ROLL.remove();
        }
    }

    public static LootPoolEntry entry(Holder<Item> holder, LootContext context, LootPoolEntry original) {
        Frame frame = TABLE.get();
        MealIngredientLootRoll activeRoll = ROLL.get();
        if (frame == null || activeRoll == null || frame.context != context || holder == null || original == null) return original;
        // Entry creation during another admission, a materialization or a skill read invalidates
        // both frame and roll and leaves the entry unwrapped.
        if (frame.admitting || frame.activeEntry != null || MealIngredientLootRead.reading()) {
            frame.invalidate();
            activeRoll.invalidate();
            return original;
        }
        Item item = holder.value();
        String itemId = BuiltInRegistries.ITEM.getKey(item).toString();
        if (!MealIngredientLootRules.supported(frame.id.toString(), itemId) || !frame.current()) return original;
        frame.admitting = true;
        try {
            int nativeWeight = original.getWeight(context.getLuck());
            // Non-positive weights are wrapped without an admission, so they still count in the
            // roll but are never boosted.
            if (nativeWeight <= 0) return new MealIngredientLootEntry(original, context, frame, activeRoll, nativeWeight, nativeWeight, null, null);
            CharacterSkillRanks.Snapshot snapshot = MealIngredientLootRead.quote(
                    () -> CharacterProgressionApi.skillRanksSnapshot(frame.level.getServer(), frame.player.getUUID()).orElse(null),
                    () -> ROLL.get() == activeRoll && frame.current()
                            && holder.value() == item
                            && BuiltInRegistries.ITEM.getKey(item).toString().equals(itemId));
            // A failed snapshot read invalidates the whole roll, and the boosted weight falls back
            // to native.
            if (snapshot == null) activeRoll.invalidate();
            int rank = snapshot == null ? 0 : snapshot.rank(CharacterSkillRanks.Role.MEAL_PREPARATION);
            int boosted = snapshot == null ? nativeWeight : MealIngredientLootRules.apply(nativeWeight, rank);
            // The witness is kept with the Weight so that drawBound and observeTerminal can
            // confirm the frame is still current and the item still maps to the same registry key.
            java.util.function.BooleanSupplier witness = () -> frame.current() && holder.value() == item
                    && BuiltInRegistries.ITEM.getKey(item).toString().equals(itemId);
            return new MealIngredientLootEntry(original, context, frame, activeRoll, nativeWeight, boosted, snapshot, witness);
        } finally {
            frame.admitting = false;
        }
    }

    /**
     * Wraps an entry about to be weighed so it registers with the active roll. An entry already
     * wrapped for this frame and roll is reused and collected again, so passing it twice
     * invalidates the roll.
     */
    public static LootPoolEntry cache(LootPoolEntry weighted, LootContext context) {
        Frame frame = TABLE.get(); MealIngredientLootRoll activeRoll = ROLL.get();
        if (frame == null || activeRoll == null || frame.context != context) return weighted;
        // Unlike entry, this method still wraps and collects after invalidating.
        if (frame.admitting || frame.activeEntry != null || MealIngredientLootRead.reading()) {
            frame.invalidate();
            activeRoll.invalidate();
        }
        MealIngredientLootEntry managed;
        if (weighted instanceof MealIngredientLootEntry existing
                && existing.frame == frame && existing.roll == activeRoll) {
            managed = existing;
        } else {
            // Entries from elsewhere get equal native and boosted weights, so they add unchanged
            // to both totals.
            int weight = weighted.getWeight(context.getLuck());
            managed = new MealIngredientLootEntry(weighted, context, frame, activeRoll, weight, weight, null, null);
        }
        managed.collect();
        return managed;
    }

    /**
     * With an active roll the bound may be the boosted total; without one, the caller's native sum
     * is passed to random.
     */
    public static int draw(int nativePositiveSum, IntUnaryOperator random) {
        MealIngredientLootRoll active = ROLL.get();
        return random.applyAsInt(active == null ? nativePositiveSum : active.drawBound(nativePositiveSum));
    }

    /**
     * Requires the server thread and a connected, live, non-spectator player who is registered
     * under its UUID and is in this level.
     */
    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        return level.getServer().isSameThread() && player.level() == level && player.connection != null
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.connection.player == player && !player.hasDisconnected() && player.isAlive()
                && !player.isRemoved() && !player.isSpectator();
    }

    /**
     * Captures the player's connection, position, tick count and creative flag, plus the context
     * luck, when opened. current() compares all of them, so any change during the table call ends
     * boosting.
     */
    static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final LootTable table;
        final Identifier id;
        final LootContext context;
        final Object connection;
        final Vec3 position;
        final int tick;
        final int luckBits;
        final boolean creative;
        boolean invalid;
        boolean admitting;
        MealIngredientLootEntry activeEntry;

        Frame(ServerPlayer player, ServerLevel level, LootTable table, Identifier id, LootContext context) {
            this.player = player; this.level = level; this.table = table; this.id = id; this.context = context;
            this.connection = player.connection; this.position = player.position(); this.tick = player.tickCount;
            this.creative = player.getAbilities().instabuild; this.luckBits = Float.floatToIntBits(context.getLuck());
        }

        /**
         * Also requires this frame to still be the thread's TABLE, and the loot table currently
         * loaded for the id to be the same object.
         */
        boolean current() {
            return !invalid && TABLE.get() == this && eligible(player, level) && context.getLevel() == level
                    && context.getOptionalParameter(LootContextParams.THIS_ENTITY) == player
                    && player.connection == connection && player.tickCount == tick && player.position().equals(position)
                    && player.getAbilities().instabuild == creative && Float.floatToIntBits(context.getLuck()) == luckBits
                    && id.equals(table.getLootTableId())
                    && level.getServer().reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id)) == table;
        }

        /** Marks the given entry as the one currently materializing; a second concurrent entry invalidates the frame. */
        boolean materializing(MealIngredientLootEntry selected) {
            if (activeEntry != null) { invalidate(); return false; }
            activeEntry = selected;
            return true;
        }

        /**
         * Releasing any entry other than the active one invalidates the frame.
         */
        void materialized(MealIngredientLootEntry selected) {
            if (activeEntry == selected) activeEntry = null;
            else invalidate();
        }

        void invalidate() { invalid = true; }
    }
}
