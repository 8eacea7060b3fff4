/*
 * Decides, after a player's melee hit on a plain zombie, whether to give that zombie a hidden
 * six-thousand-tick effect, and lets that effect be added only while everything captured at the
 * hit is unchanged. afterHit captures the player, zombie, hand stack, effect map and melee context
 * in a Request and publishes it in the thread-local ACTIVE before calling addEffect.
 * aroundAddition and permitCommit look the request up through ACTIVE, so they only gate anything
 * while afterHit is running on the same thread. ADDITION marks which request's addition is
 * currently open.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ZombieWalkerControlApi;

import it.unimi.dsi.fastutil.objects.ObjectSets;
import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.registries.DeferredHolder;

public final class LongReachControlService {
    /**
     * Request being evaluated by afterHit on this thread; it is set only inside afterHit's try
     * block and always removed in its finally.
     */
    private static final ThreadLocal<Request> ACTIVE = new ThreadLocal<>();
    /**
     * Request whose effect addition aroundAddition has opened; permitCommit refuses the candidate
     * effect unless this is the active request.
     */
    private static final ThreadLocal<Request> ADDITION = new ThreadLocal<>();
    /**
     * Client-side class names are held as strings and compared by name in vanillaClass, so this
     * class never references those classes directly.
     */
    private static final String INTEGRATED_SERVER =
        "net.minecraft.client.server.IntegratedServer";
    private static final String INTEGRATED_PLAYER_LIST =
        "net.minecraft.client.server.IntegratedPlayerList";
    /**
     * Runtime classes of the two entry-set shapes patch() accepts, taken from throwaway instances:
     * the entry set of a fastutil Reference2ObjectArrayMap and fastutil's empty set.
     */
    private static final Class<?> PATCH_ENTRIES =
        new Reference2ObjectArrayMap<>().reference2ObjectEntrySet().getClass();
    private static final Class<?> NO_PATCH_ENTRIES =
        ObjectSets.EMPTY_SET.getClass();

    private LongReachControlService() {
    }

    /**
     * Every failed precondition returns silently, so no effect is added unless the player, zombie,
     * inventory and random source have their exact base classes, the rules find the hit eligible,
     * and the attempt's decision passes.
     */
    static void afterHit(ServerPlayer playerObject, LivingEntity entity,
        CombatRecoveryRules.Observation observation,
        HeavyAttackService.MeleeContext context,
        Supplier<CombatRecoveryRules.Observation> readObservation,
        BooleanSupplier localCheck) {
        // A request here means afterHit was re-entered while an earlier call is still running on
        // this thread; that earlier attempt is invalidated so it cannot commit, and the nested hit
        // is ignored.
        Request request = ACTIVE.get();
        if (request != null) {
            request.attempt.invalidate();
            return;
        }
        // Exact class comparisons, not instanceof, so any subclass of ServerPlayer or Zombie is
        // rejected.
        if (playerObject.getClass() != ServerPlayer.class
            || !(entity instanceof Zombie zombie)
            || zombie.getClass() != Zombie.class || context == null
            || context.execution() == null || !LongReachControlRules.eligible(
            context.quote().reference(), true, observation)) {
            return;
        }

        ServerLevel level = playerObject.level();
        PlayerList playerList = supportedPlayerList(level);
        Inventory inventory = playerObject.getInventory();
        RandomSource randomSource = playerObject.getRandom();
        // The random source must be a LegacyRandomSource because Request stores it under that
        // type; the zombie must share the player's level so the later level comparisons in readers
        // and terminal refer to one level.
        if (playerList == null || inventory.getClass() != Inventory.class
            || randomSource.getClass() != LegacyRandomSource.class
            || playerObject.connection == null || zombie.level() != level) {
            return;
        }
        Request current = new Request(playerObject, zombie, level, playerList,
            inventory, (LegacyRandomSource) randomSource, observation,
            context, readObservation, localCheck);
        // The effect map must be a plain HashMap and the strike provider witness must be bound
        // before the request is published.
        if (current.owner == null || current.victim == null
            || current.effects.getClass() != HashMap.class || current.provider == null
            || !current.provider.bound()) {
            return;
        }
        // From here on, any re-entry into afterHit invalidates this attempt, and aroundAddition
        // and permitCommit can find it during addEffect.
        ACTIVE.set(current);
        try {
            // The captured stack must still be the main-hand instance with a bound, non-air item
            // type and an accepted component patch; exactHand also records these for terminal to
            // compare against.
            if (current.hand != playerObject.getMainHandItem() || !current.exactHand()) {
                return;
            }
            // A missing walker ticket, or a walker effect holder that is not a DeferredHolder,
            // ends the attempt; otherwise decide gets the rank from the observation, the readers
            // check and a roll from nextInt(100), which lies in 0 to 99.
            current.walker = ZombieWalkerControlApi.observe(playerObject, zombie);
            if (current.walker == null || !current.ownKey() || !current.attempt.decide(
                LongReachControlRules.rank(observation), current::readers,
                () -> current.random.nextInt(100))) {
                return;
            }
            // 6000 ticks at amplifier 0, and the three false flags make it non-ambient, without
            // particles and without an icon; permitCommit checks the same duration and amplifier,
            // so both places must change together.
            current.effect = new MobEffectInstance(current.own, 6000, 0,
                false, false, false);
            // The player is passed as the source so that permitCommit's identity check against
            // request.player matches this addition.
            zombie.addEffect(current.effect, playerObject);
        } catch (RuntimeException | LinkageError ignored) {
            // Fail closed: no effect is applied.
        } finally {
            // Cleared in every case so a later, unrelated hit on this thread is not mistaken for
            // re-entry.
            ACTIVE.remove();
        }
    }

    /**
     * Wraps an effect addition: it asks the active attempt to open, marks the request in ADDITION
     * while the supplied addition runs, then restores the previous marker, so a nested addition
     * does not leak its state to the outer one.
     */
    public static boolean aroundAddition(LivingEntity target,
        MobEffectInstance effect, Entity sourceEntity, BooleanSupplier addition) {
        Request request = ACTIVE.get();
        Request previousAddition = ADDITION.get();
        // immediateAddition tells attempt.open whether this is the candidate's own addition (same
        // target, effect instance and source); any other addition during the request still asks
        // open, passing false.
        boolean immediateAddition = request != null && request.target == target
            && request.effect == effect && request.player == sourceEntity;
        boolean open = request != null && request.attempt.open(immediateAddition);
        if (open) {
            ADDITION.set(request);
        } else {
            ADDITION.remove();
        }
        try {
            return addition.getAsBoolean();
        } finally {
            if (previousAddition == null) {
                ADDITION.remove();
            } else {
                ADDITION.set(previousAddition);
            }
        }
    }

    /**
     * For the candidate it returns the attempt's commit verdict on whether the addition changed
     * anything, with a final check that combines readers and terminal.
     */
    public static boolean permitCommit(LivingEntity target,
        MobEffectInstance effect, Entity sourceEntity, boolean changed) {
        Request request = ACTIVE.get();
        // Only the active candidate's own effect addition is gated; everything
        // else passes through.
        if (request == null || request.target != target
            || request.effect != effect || request.player != sourceEntity) {
            return true;
        }
        // The candidate passes only inside its opened addition and only with the effect, duration
        // and amplifier set in afterHit; an altered instance is refused.
        if (ADDITION.get() != request || effect.getEffect() != request.own
            || effect.getDuration() != 6000 || effect.getAmplifier() != 0) {
            return false;
        }
        try {
            return request.attempt.commit(changed,
                () -> request.readers() && request.terminal());
        } catch (RuntimeException | LinkageError ignored) {
            request.attempt.invalidate();
            return false;
        }
    }

    /**
     * Returns the player list only for an exact ServerLevel on an integrated server (client
     * distribution) or an exact DedicatedServer (dedicated distribution), each with its matching
     * player list class; anything else yields null, and afterHit stops.
     */
    private static PlayerList supportedPlayerList(ServerLevel level) {
        if (level == null || level.getClass() != ServerLevel.class) {
            return null;
        }
        MinecraftServer server = level.getServer();
        boolean client = FMLEnvironment.getDist().isClient();
        if (server == null || (client
            ? !vanillaClass(server.getClass(), INTEGRATED_SERVER, MinecraftServer.class)
            : server.getClass() != DedicatedServer.class)) {
            return null;
        }
        PlayerList playerList = server.getPlayerList();
        return playerList != null && (client
            ? vanillaClass(playerList.getClass(), INTEGRATED_PLAYER_LIST,
            PlayerList.class)
            : playerList.getClass() == DedicatedPlayerList.class)
            ? playerList : null;
    }

    /**
     * Identifies a class without loading it by name: it must directly extend expectedSuper, share
     * its module and class loader, and carry exactly the expected binary name.
     */
    private static boolean vanillaClass(Class<?> type, String expectedName,
        Class<?> expectedSuper) {
        return type.getSuperclass() == expectedSuper
            && type.getModule() == expectedSuper.getModule()
            && type.getClassLoader() == expectedSuper.getClassLoader()
            && expectedName.equals(type.getName());
    }

    /**
     * Snapshot of one hit whose final fields are captured at construction and later compared by
     * identity; walker, effect, type, components and own are filled in step by step by afterHit,
     * exactHand and ownKey, so readers and terminal must not run before those steps.
     */
    private static final class Request {
        final ServerPlayer player;
        final Zombie target;
        final UUID owner;
        final UUID victim;
        final ServerLevel level;
        final MinecraftServer server;
        final PlayerList playerList;
        final ServerGamePacketListenerImpl connection;
        final Inventory inventory;
        final int slot;
        final int playerTick;
        final int targetTick;
        final ItemStack hand;
        final Map<?, ?> effects;
        final LegacyRandomSource random;
        final Object execution;
        final CombatRecoveryRules.Observation before;
        final HeavyAttackService.MeleeContext heavy;
        final Supplier<CombatRecoveryRules.Observation> read;
        final BooleanSupplier local;
        final LongReachControlAttempt attempt = new LongReachControlAttempt();
        final CharacterProgressionApi.ProviderWitness provider;
        ZombieWalkerControlApi.Ticket walker;
        MobEffectInstance effect;
        Holder<Item> type;
        Object[] components;
        Holder<MobEffect> own;

        Request(ServerPlayer player, Zombie target, ServerLevel level,
            PlayerList playerList, Inventory inventory, LegacyRandomSource random,
            CombatRecoveryRules.Observation before,
            HeavyAttackService.MeleeContext heavy,
            Supplier<CombatRecoveryRules.Observation> read, BooleanSupplier local) {
            this.player = player;
            this.target = target;
            this.level = level;
            this.playerList = playerList;
            this.inventory = inventory;
            this.random = random;
            this.before = before;
            this.heavy = heavy;
            this.read = read;
            this.local = local;
            server = level.getServer();
            connection = player.connection;
            owner = player.getUUID();
            victim = target.getUUID();
            // Slot, stack instance, tick counts and the effect map instance are recorded so
            // terminal can require that nothing has moved on since the hit, including that no tick
            // has passed.
            slot = inventory.getSelectedSlot();
            hand = inventory.getSelectedItem();
            playerTick = player.tickCount;
            targetTick = target.tickCount;
            effects = target.getActiveEffectsMap();
            execution = heavy.execution();
            provider = HeavyAttackService.strikeProviderWitness(execution);
        }

        /**
         * attempt.valid() is rechecked after each callout so that an invalidation during local,
         * sameMeleeContext or read is seen before continuing. The rest requires the fresh
         * observation to be compatible with the one from the hit, the quoted ranks to match it,
         * the victim UUID to resolve to the same zombie, and the walker ticket to still be
         * current.
         */
        boolean readers() {
            if (!attempt.valid() || !local.getAsBoolean() || !attempt.valid()
                || !HeavyAttackService.sameMeleeContext(player, target, heavy)
                || !attempt.valid()) {
                return false;
            }
            CombatRecoveryRules.Observation current = read.get();
            return attempt.valid()
                && CombatRecoveryRules.compatible(before, current)
                && heavy.quote().snapshot().equals(current.ranks())
                && level.getEntity(victim) == target && attempt.valid()
                && exactKeys() && bare()
                && walker.current()
                && attempt.valid();
        }

        /**
         * Final identity check before commit: the same tick for player and zombie, the same
         * connection in both directions, the same inventory, slot, stack and patch with a count of
         * one, and a living zombie in the level that does not yet have the effect. It also
         * requires the same melee execution, a current provider, and a player list that still maps
         * the owner to this player.
         */
        boolean terminal() {
            return attempt.valid() && player.tickCount == playerTick
                && target.tickCount == targetTick
                && player.connection == connection
                && connection.player == player
                && !player.hasDisconnected() && !player.isRemoved()
                && player.isAlive() && player.level() == level
                && player.getInventory() == inventory
                && inventory.getSelectedSlot() == slot
                && inventory.getSelectedItem() == hand
                && type.isBound() && hand.getCount() == 1 && samePatch()
                && !target.isRemoved() && target.isAlive()
                && target.level() == level && victim.equals(target.getUUID())
                && exactKeys() && effects.get(own) == null
                && owner.equals(player.getUUID())
                && HeavyAttackService.meleeExecutionIdentity(player) == execution
                && provider != null && provider.current()
                && server.getPlayerList() == playerList
                && playerList.getPlayer(owner) == player;
        }

        /**
         * Fails if the zombie's effect map was replaced, or if any key is null or is not exactly a
         * Holder.Reference or a DeferredHolder.
         */
        boolean exactKeys() {
            if (target.getActiveEffectsMap() != effects) {
                return false;
            }
            for (Object key : effects.keySet()) {
                if (key == null || key.getClass() != Holder.Reference.class
                    && key.getClass() != DeferredHolder.class) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares by identity with ItemStack.EMPTY, so any other stack in a slot, even a
         * different empty instance, makes the zombie count as equipped.
         */
        boolean bare() {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (target.getItemBySlot(slot) != ItemStack.EMPTY) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Rejects direct or unbound item holders and air; on success it records the type and the
         * flattened component patch.
         */
        boolean exactHand() {
            Holder<Item> holder = hand.typeHolder();
            if (holder.getClass() != Holder.Reference.class
                || !holder.isBound() || holder.value() == Items.AIR) {
                return false;
            }
            type = holder;
            components = patch();
            return components != null;
        }

        /**
         * Flattens the patch into key, value pairs: a two-entry patch gives [k0, v0, k1, v1], and
         * an empty patch gives an empty array, which still counts as success. Null means the
         * entry-set class was not accepted or iteration yielded a different count than size().
         */
        Object[] patch() {
            Set<? extends Map.Entry<?, ?>> entries = hand.getComponentsPatch().entrySet();
            Class<?> entryClass = entries.getClass();
            if (entryClass != PATCH_ENTRIES && entryClass != NO_PATCH_ENTRIES) {
                return null;
            }
            Object[] data = new Object[2 * entries.size()];
            int index = 0;
            for (Map.Entry<?, ?> entry : entries) {
                // Stops before writing past the array if iteration yields more entries than size()
                // reported.
                if (index == data.length) {
                    return null;
                }
                data[index++] = entry.getKey();
                data[index++] = entry.getValue();
            }
            return index == data.length ? data : null;
        }

        /**
         * Compares the current patch with the one captured in exactHand element by element and by
         * reference, so the same components in another order, or equal but new values, fail.
         */
        boolean samePatch() {
            Object[] current = patch();
            if (current == null || current.length != components.length) {
                return false;
            }
            for (int index = 0; index < current.length; index++) {
                if (current[index] != components[index]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Records the walker's effect holder as the effect to add, but only when it is exactly a
         * DeferredHolder.
         */
        boolean ownKey() {
            Holder<MobEffect> key = walker.effect();
            if (key == null || key.getClass() != DeferredHolder.class) {
                return false;
            }
            own = key;
            return true;
        }
    }
}
