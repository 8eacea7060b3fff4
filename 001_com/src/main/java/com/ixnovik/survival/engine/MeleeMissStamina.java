/*
 * Decides whether a swing that touched nothing should cost stamina and, if so, takes it from the
 * player's SurvivalState attachment. missed checks the thread, the exact server types and
 * reentrancy, records a Payment in PAYING and hands off to pay. pay binds a MissContext snapshot,
 * prices the swing through StaminaService and the optional skill consumers, and checks several
 * times that the snapshot, the payment and the stored state have not changed before it stores the
 * edited state. Any change between pricing and storing returns DENIED instead of charging. PAYING
 * is only read or written after the server-thread check, so the plain IdentityHashMap is used from
 * that one thread.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.combat.BrawlingSkillConsumer;
import com.ixnovik.survival.combat.MeleeSkillConsumer;
import com.ixnovik.survival.combat.SpearStabService;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.motor.MotorFuel;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.weaponmod.ToolBreakage;

import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.zusatz.Zusatz;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.DemoMode;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Charges stamina for ordinary melee swings that produce no contact.
 */
public final class MeleeMissStamina {
    /**
     * Result of one missed-swing payment attempt.
     */
    public enum Outcome {
        /** Stamina was charged for the swing. */
        PAID,
        /** No charge applies: not a melee hand, creative mode, non-finite charge, or zero cost. */
        FREE,
        /** The player state was valid but did not contain enough stamina. */
        UNDERFUNDED,
        /** The hook ran in an unsupported context, was nested, or lost a reference check. */
        DENIED;

        /**
         * True for PAID and FREE, where the swing was settled. False for UNDERFUNDED and DENIED.
         */
        public boolean consequences() {
            return this == PAID || this == FREE;
        }
    }

    /** Marks an in-flight payment so nested requests are denied. */
    private static final Map<ServerPlayer, Payment> PAYING = new IdentityHashMap<>();

    /** Integrated-server class names accepted on the client distribution. */
    private static final String INTEGRATED_SERVER =
            "net.minecraft.client.server.IntegratedServer";
    /**
     * Matched by name in vanillaClass, together with superclass, module and class-loader checks.
     * The shown code refers to these client classes only as strings.
     */
    private static final String INTEGRATED_PLAYER_LIST =
            "net.minecraft.client.server.IntegratedPlayerList";

    /** The glass shiv counts as a melee hand even without a melee reference. */
    private static final Identifier GLASS_SHIV = Identifier.fromNamespaceAndPath("b7_gear", "glass_shiv");

    /**
     * Empty hands and melee-referenced items count, excluding piercing weapons, motor-fuel items and broken
     * tools.
     */
    public static boolean meleeHand(ItemStack stack) {
        // Returns before any component lookup, so a bare hand always counts as a melee hand.
        if (stack.isEmpty()) return true;
        // The exclusions are checked first. An item then qualifies only through a melee reference
        // or by being registered under the glass shiv key.
        return !stack.has(DataComponents.PIERCING_WEAPON)
                && MotorFuel.kind(stack) == null
                && !ToolBreakage.broken(stack)
                && (MeleeReferences.forStack(stack).isPresent() || GLASS_SHIV.equals(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    /** True for empty hands and fist or knuckle references, which use the brawling discount. */
    private static boolean brawling(ItemStack stack) {
        // isEmpty is also tested in the return, so an empty hand is brawling whatever forStack
        // reports for it.
        MeleeReference ref = MeleeReferences.forStack(stack).orElse(null);
        return stack.isEmpty()
                || ref == MeleeReferences.FISTS
                || ref == MeleeReferences.KNUCKLE_WRAPS
                || ref == MeleeReferences.IRON_KNUCKLES
                || ref == MeleeReferences.STEEL_KNUCKLES;
    }

    /**
     * Charges a missed swing on the server thread. Nested requests for the same player are marked and denied.
     */
    public static Outcome missed(ServerPlayer player, ItemStack stack, float fullCharge,
            @Nullable ItemStack expectedSelectedItem, int selectedSlot) {
        // Exact-class check: any subclass of ServerPlayer is denied outright.
        if (player.getClass() != ServerPlayer.class) return Outcome.DENIED;
        ServerLevel level = player.level();
        // Null when the level, server or player list is not the exact class expected for this
        // distribution.
        if (supportedPlayerList(level) == null) return Outcome.DENIED;
        MinecraftServer server = level.getServer();
        // Everything after this, including every use of PAYING, happens only on the server thread.
        if (server == null || !server.isSameThread()) return Outcome.DENIED;
        // Computed even when a payment is already active, but only consulted after the nested
        // check.
        boolean foreignPaymentAllowed = SpearStabService.foreignPaymentAllowed(player);
        Payment active = PAYING.get(player);
        if (active != null) {
            // The outer pay call returns DENIED at whichever nested check it reaches next, as long
            // as the flag is set before it stores the state.
            active.nested = true;
            return Outcome.DENIED;
        }
        if (!foreignPaymentAllowed) return Outcome.DENIED;
        Payment payment = new Payment();
        // The entry lives only for the duration of pay. Any missed call for the same player during
        // that time finds it and is denied.
        PAYING.put(player, payment);
        try {
            return pay(payment, player, stack, fullCharge, expectedSelectedItem, selectedSlot);
        } finally {
            // Removes the entry only if the map still holds this exact Payment, so cleanup never
            // drops an entry it did not create.
            if (PAYING.get(player) == payment) PAYING.remove(player);
        }
    }

    /** Prices the swing, re-checks every reference and publishes the debited survival state. */
    private static Outcome pay(Payment payment, ServerPlayer player, ItemStack stack, float fullCharge,
            @Nullable ItemStack expectedSelectedItem, int selectedSlot) {
        // Captured once. generation.current() is checked again just before storing, so a provider
        // change during pricing denies the charge.
        CharacterProgressionApi.ProviderWitness generation = witness();
        boolean engagedWitness = generation != null && generation.bound();
        AttachmentType<SurvivalState> state = ModAttachments.SURVIVAL_STATE.get();
        // The stored reference. The later identity comparisons against before detect any other
        // write to the attachment during this call.
        SurvivalState before = Zusatz.getExistingDataOrNull(player, state);
        // Null when the player, inventory, game mode or server type is unexpected, or when the
        // selected slot no longer matches.
        MissContext missContext = MissContext.bind(player, stack, expectedSelectedItem, selectedSlot);
        if (missContext == null) return Outcome.DENIED;
        // These FREE checks come before the null-state check, so creative players, non-melee items
        // and non-finite charges are free even without a survival state.
        if (!meleeHand(missContext.copy) || player.getAbilities().instabuild || !Float.isFinite(fullCharge)) {
            return Outcome.FREE;
        }
        if (before == null) return Outcome.DENIED;
        // A non-brawling item must come with its expected selected stack. Only bare hands and fist
        // or knuckle items may be priced from the copy alone.
        if (!missContext.brawling && missContext.selectedItem == null) return Outcome.DENIED;
        // current() has already verified that selectedItem is the very stack in the slot, so the
        // skill consumers measure the live stack whenever one was given.
        ItemStack measuredItem = missContext.selectedItem != null ? missContext.selectedItem : missContext.copy;
        // Base price from the copy and the full charge, before any skill discount.
        float cost = StaminaService.swingCost(missContext.copy, fullCharge);
        // Skill discounts apply only while a progression provider is bound.
        float brawlingCost = missContext.brawling && engagedWitness
                ? BrawlingSkillConsumer.normalCost(player, measuredItem, cost)
                : cost;
        // A quote is fetched only for non-brawling items while a provider is bound. Its equality
        // is compared again after the capacity refresh.
        Optional<MeleeSkillConsumer.Quote> measuredWeaponQuote = missContext.brawling || !engagedWitness
                ? Optional.empty()
                : MeleeSkillConsumer.quote(player, measuredItem);
        // First staleness check, made before any editing: a nested request, a changed slot, tick
        // or connection, or another write to the state each deny.
        if (payment.nested || !missContext.current()
                || Zusatz.getExistingDataOrNull(player, state) != before) return Outcome.DENIED;
        // For a non-brawling item brawlingCost equals cost, so the quote reprices the base cost.
        // Without a quote, brawlingCost stands as is.
        float measuredCost = measuredWeaponQuote
                .map(measured -> measured.cost(brawlingCost, false))
                .orElse(brawlingCost);
        // A negative or non-finite price is denied rather than applied.
        if (!Float.isFinite(measuredCost) || measuredCost < 0.0f) return Outcome.DENIED;
        if (measuredCost == 0.0f) return Outcome.FREE;

        // Works on an editor seeded from before. Nothing reaches the attachment until setData.
        SurvivalStateEditor edit = new SurvivalStateEditor(before);
        // The refresh writes into the editor only, and only while a provider is bound.
        if (engagedWitness) CharacterStaminaCapacity.refresh(player, edit);
        // The capacity refresh must not have changed the discount that priced this swing.
        boolean measurementCurrent = !engagedWitness
                || (missContext.brawling
                ? Float.compare(BrawlingSkillConsumer.normalCost(player, measuredItem, cost), brawlingCost) == 0
                : MeleeSkillConsumer.quote(player, measuredItem).equals(measuredWeaponQuote));
        // Second staleness check. It covers the refresh itself, which could have raised a nested
        // request or written to the state.
        if (!measurementCurrent || !missContext.current() || payment.nested
                || Zusatz.getExistingDataOrNull(player, state) != before) return Outcome.DENIED;
        // Passes 30 when the charge is above 0.9 and 18 otherwise. On false, UNDERFUNDED is
        // returned and this method stores nothing.
        if (!StaminaService.spendSwingFull(edit, measuredCost, fullCharge > 0.9f ? 30 : 18)) return Outcome.UNDERFUNDED;
        SurvivalState after = edit.build();
        // Final gate before storing. It adds the PAYING identity, identity(), a fresh creative
        // check and the provider generation.
        if (PAYING.get(player) != payment || payment.nested || !missContext.identity() || player.getAbilities().instabuild
                || (engagedWitness && !generation.current())
                || Zusatz.getExistingDataOrNull(player, state) != before) return Outcome.DENIED;
        // DENIED if the value replaced was not before or the read-back is not after.
        SurvivalState previous = Zusatz.setData(player, state, after);
        if (previous != before || Zusatz.getExistingDataOrNull(player, state) != after) return Outcome.DENIED;
        // Sprinting stops once the stored stamina reaches zero or below.
        if (after.stamina() <= 0.0f) player.setSprinting(false);
        return Outcome.PAID;
    }

    /** Returns the progression provider witness, or null when the installed API lacks it. */
    private static CharacterProgressionApi.@Nullable ProviderWitness witness() {
        try {
            // Linkage errors from an API without this method mean no witness, which turns off
            // every skill discount in pay.
            return CharacterProgressionApi.providerWitness();
        } catch (NoClassDefFoundError | NoSuchMethodError ignored) {
            return null;
        }
    }

    private static @Nullable PlayerList supportedPlayerList(ServerLevel level) {
        // Only the exact ServerLevel class is accepted.
        if (level == null || level.getClass() != ServerLevel.class) return null;
        MinecraftServer server = level.getServer();
        boolean client = FMLEnvironment.getDist().isClient();
        // On the client distribution, the server must be the integrated server class, matched
        // through vanillaClass. Otherwise it must be exactly DedicatedServer.
        if (server == null || !(client
                ? vanillaClass(server.getClass(), INTEGRATED_SERVER, MinecraftServer.class)
                : server.getClass() == DedicatedServer.class)) return null;
        PlayerList list = server.getPlayerList();
        // The same split applies to the player list. Any other type returns null.
        return list != null && (client
                ? vanillaClass(list.getClass(), INTEGRATED_PLAYER_LIST, PlayerList.class)
                : list.getClass() == DedicatedPlayerList.class) ? list : null;
    }

    private static boolean vanillaClass(Class<?> type, String name, Class<?> parent) {
        // A class qualifies only if it directly extends parent, shares its module and class
        // loader, and has exactly the given name.
        return type.getSuperclass() == parent && type.getModule() == parent.getModule()
                && type.getClassLoader() == parent.getClassLoader() && name.equals(type.getName());
    }

    /**
     * Snapshot of the player, server, connection and selected item for one charge attempt.
     */
    private static final class MissContext {
        private final ServerPlayer player;
        private final ServerLevel level;
        private final @Nullable MinecraftServer server;
        private final @Nullable PlayerList playerList;
        private final UUID owner;
        private final Inventory inventory;
        private final ServerPlayerGameMode gameMode;
        /**
         * Expected selected stack from the caller. When it is null, no slot binding is checked.
         */
        private final @Nullable ItemStack
                selectedItem;
        /**
         * Set to a private copy in the constructor. Pricing and the brawling decision use it, so
         * later changes to the caller's stack do not affect them.
         */
        private final ItemStack copy;
        private final int selectedSlot;
        private final boolean brawling;
        private final Object connection;
        /**
         * tick and playerTick tie the attempt to a single game tick; same() fails once either
         * moves on.
         */
        private final long tick;
        private final int playerTick;
        /**
         * Cleared at the start of every current() call and set only when the slot check passes.
         * identity() requires it whenever selectedItem is non-null.
         */
        private @Nullable ItemStack concreteSelectedItem;

        private MissContext(ServerPlayer player, ItemStack copy, @Nullable ItemStack selectedItem, int slot) {
            this.player = player;
            this.level = player.level();
            this.playerList = supportedPlayerList(level);
            // The server is kept only when the list was supported, so same() always fails in an
            // unsupported context.
            this.server = playerList == null ? null : level.getServer();
            this.owner = player.getUUID();
            this.inventory = player.getInventory();
            this.gameMode = player.gameMode;
            this.selectedItem = selectedItem;
            this.copy = copy.copy();
            this.selectedSlot = slot;
            this.brawling = brawling(this.copy);
            this.connection = player.connection;
            this.tick = level.getGameTime();
            this.playerTick = player.tickCount;
        }

        static @Nullable MissContext bind(ServerPlayer player, ItemStack neoFabConsistentCopy, @Nullable ItemStack fullCartItem, int slot) {
            // A null stack or a ServerPlayer subclass gives null.
            if (neoFabConsistentCopy == null || player.getClass() != ServerPlayer.class) return null;
            MissContext candidate = new MissContext(player, neoFabConsistentCopy, fullCartItem, slot);
            Class<?> mode = candidate.gameMode.getClass();
            // Only the plain ServerPlayerGameMode or DemoMode is accepted as the game mode class.
            if (candidate.playerList == null || candidate.inventory.getClass() != Inventory.class
                    || mode != ServerPlayerGameMode.class && mode != DemoMode.class) return null;
            // The new snapshot must already pass current(), which also fills concreteSelectedItem.
            return candidate.current() ? candidate : null;
        }

        boolean current() {
            concreteSelectedItem = null;
            if (!same()) return false;
            if (selectedItem == null) return true;
            ItemStack current = inventory.getSelectedItem();
            if (inventory.getSelectedSlot() != selectedSlot
                    || (copy.isEmpty() ? !current.isEmpty() : current != selectedItem) || !ItemStack.matches(copy, current)) {
                return false;
            }
            concreteSelectedItem = current;
            return true;
        }

        /** Re-checks player, connection and selected-slot identity before the state is published. */
        boolean identity() {
            // Unlike same(), this does not check the thread or game time. It tests the game mode's
            // type instead of isSpectator and requires the slot to still hold
            // concreteSelectedItem.
            return player.level() == level && !player.isRemoved() && player.isAlive()
                    && owner.equals(player.getUUID())
                    && server.getPlayerList() == playerList
                    && playerList.getPlayer(owner) == player
                    && gameMode.getGameModeForPlayer() != GameType.SPECTATOR
                    && connection != null
                    && player.connection == connection && player.connection.player == player
                    && !player.hasDisconnected() && player.tickCount == playerTick
                    && (selectedItem == null
                            || (concreteSelectedItem != null && inventory.getSelectedSlot() == selectedSlot
                                    && inventory.getSelectedItem() == concreteSelectedItem));
        }

        private boolean same() {
            return server != null && server.isSameThread()
                    && player.level() == level
                    && !player.isRemoved() && player.isAlive() && owner.equals(player.getUUID())
                    && server.getPlayerList() == playerList && playerList.getPlayer(owner) == player
                    && !player.isSpectator() && connection != null
                    && player.connection == connection && player.connection.player == player
                    && !player.hasDisconnected() && level.getGameTime() == tick
                    && player.tickCount == playerTick;
        }
    }

    private static final class Payment {
        /**
         * Set by missed when another request for the same player arrives while this payment is in
         * PAYING.
         */
        private boolean nested;
    }
}
