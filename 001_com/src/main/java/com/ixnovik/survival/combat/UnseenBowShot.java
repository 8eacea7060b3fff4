/*
 * Tracks one server-side bow or crossbow shot by a player through the nested game steps that fire
 * it, and attaches a receipt to the resulting arrow only when every step matched the pattern
 * expected. bow and crossbow put a Frame in a thread-local, and each other public hook wraps one
 * inner game call. Each hook looks that frame up, moves the UnseenBowGate between phases (ROOT,
 * DRAW, AMMO_CALL, AMMO, SHOOT_CALL, SHOOT, SPAWN_CALL, SPAWN) and compares its arguments by
 * identity with what earlier steps recorded, invalidating the gate on any mismatch. When the
 * wrapped use call succeeds, finish confirms the receipt's claim; otherwise the claim is
 * invalidated on the way out. Hooks called with no active frame just run their body.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.weapon.WeaponClass;
import com.ixnovik.survival.weapon.WeaponProfileResolver;
import com.ixnovik.survival.weapon.WeaponResolution;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;

public final class UnseenBowShot {
    /**
     * Holds the frame of the shot in progress on this thread; around saves and restores the
     * previous value, so a shot tracked inside another does not clobber the outer one.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private UnseenBowShot() {
    }

    /**
     * Wraps a bow release; the body's boolean becomes the result and decides whether finish runs.
     * The hand starts as null and is fixed later by shootCall.
     */
    public static boolean bow(ItemStack weapon, Level level, LivingEntity entity, BooleanSupplier body) {
        return around(weapon, level, entity, null, false, body);
    }

    /**
     * Wraps a crossbow shot; the Runnable body has no result, so it counts as successful and
     * finish is always attempted once it returns.
     */
    public static void crossbow(
            ItemStack weapon, Level level, LivingEntity entity, InteractionHand hand, Runnable body) {
        around(weapon, level, entity, hand, true, () -> {
            body.run();
            return true;
        });
    }

    private static boolean around(
            ItemStack weapon, Level level, LivingEntity entity, InteractionHand hand, boolean crossbow,
            BooleanSupplier body) {
        // Kept so that a nested shot on the same thread puts the outer frame back afterwards.
        Frame outer = ACTIVE.get();
        try (UnseenBowGate gate = UnseenBowGate.open()) {
            Frame frame = new Frame(gate);
            ACTIVE.set(frame);
            try {
                // capture checks the shooter and weapon and snapshots tick, slot and position; if
                // it fails, the gate is invalidated and every later hook rejects.
                gate.observe(() -> {
                    frame.capture(weapon, level, entity, hand, crossbow);
                    return true;
                }, false);
                // The wrapped game call runs here; the other hooks fire from within it and find
                // this frame through ACTIVE.
                boolean result = body.getAsBoolean();
                // finish is only attempted after a successful release; on a false result the claim
                // stays unconfirmed and the finally block invalidates it.
                if (result) {
                    gate.observe(() -> {
                        frame.finish();
                        return true;
                    }, false);
                }
                return result;
            } finally {
                // An arrow that already carries a receipt from a shot that was not confirmed is
                // left with an invalidated claim.
                if (frame.receipt != null && !frame.finished) {
                    frame.receipt.claim.invalidate();
                }
                // When there was no outer frame the value is removed rather than set, so nothing
                // stays on the thread.
                if (outer == null) {
                    ACTIVE.remove();
                } else {
                    ACTIVE.set(outer);
                }
            }
        }
    }

    /**
     * Bow only: wraps the step that pulls ammo for the shot.
     */
    public static List<ItemStack> draw(
            ItemStack weapon, ItemStack ammo, LivingEntity entity, Supplier<List<ItemStack>> body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return body.get();
        }
        // DRAW is entered only from ROOT; if the move is refused, the checks below are skipped and
        // no matching leave is run.
        boolean draw = frame.gate.enter(UnseenBowGate.Phase.ROOT, UnseenBowGate.Phase.DRAW);
        if (draw) {
            frame.gate.observe(() -> {
                // The ammo must be a supported arrow stack owned by the same player for the same
                // bow; crossbows fail here, since their ammo is checked in charged.
                if (frame.crossbow || weapon != frame.weapon || entity != frame.player || !frame.local()
                        || !supportedAmmo(ammo) || !owns(frame.player, ammo)) {
                    frame.gate.invalidate();
                    return false;
                }
                frame.ammo = ammo;
                // A copy is kept because split shrinks the live stack; it is the reference for
                // split's checks and for the final check below.
                frame.ammoBefore = ammo.copy();
                return true;
            }, false);
        }
        List<ItemStack> result;
        try {
            result = body.get();
        } finally {
            if (draw) {
                frame.gate.leave(UnseenBowGate.Phase.DRAW, UnseenBowGate.Phase.ROOT);
            }
        }
        // Runs even if DRAW was not entered. It needs exactly one ammo call and one split, and the
        // single returned stack must be the one split produced. Example: with 16 arrows before,
        // spent must match one arrow and the live ammo must still match the 15 recorded after the
        // split.
        frame.gate.observe(() -> {
            if (result.size() != 1 || result.getFirst() != frame.spent || frame.splitCalls != 1
                    || frame.ammoCalls != 1 || frame.spent == null
                    || !ItemStack.matches(frame.spent, frame.ammoBefore.copyWithCount(1))
                    || !ItemStack.matches(frame.ammo, frame.ammoAfter)) {
                frame.gate.invalidate();
                return true;
            }
            frame.drawn = result;
            return true;
        }, false);
        return result;
    }

    /**
     * Wraps the outer call that turns drawn ammo into the projectile stack; it is valid only
     * directly inside DRAW.
     */
    public static ItemStack ammoCall(
            ItemStack weapon, ItemStack ammo, LivingEntity entity, boolean intangible,
            Supplier<ItemStack> body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return body.get();
        }
        boolean draw = frame.gate.enter(UnseenBowGate.Phase.DRAW, UnseenBowGate.Phase.AMMO_CALL);
        // ammoCalls grows only when the phase move succeeds, so a second call in the same draw
        // makes it 2 and invalidates.
        if (draw && (++frame.ammoCalls != 1 || intangible || weapon != frame.weapon || ammo != frame.ammo
                || entity != frame.player)) {
            frame.gate.invalidate();
        }
        try {
            return body.get();
        } finally {
            if (draw) {
                frame.gate.leave(UnseenBowGate.Phase.AMMO_CALL, UnseenBowGate.Phase.DRAW);
            }
        }
    }

    /**
     * Wraps the body of that ammo call, moving from AMMO_CALL to AMMO so that split can tell it is
     * inside this step.
     */
    public static ItemStack ammoBody(
            ItemStack weapon, ItemStack ammo, LivingEntity entity, boolean intangible,
            Supplier<ItemStack> body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return body.get();
        }
        boolean draw = frame.gate.enter(UnseenBowGate.Phase.AMMO_CALL, UnseenBowGate.Phase.AMMO);
        if (draw && (intangible || weapon != frame.weapon || ammo != frame.ammo || entity != frame.player)) {
            frame.gate.invalidate();
        }
        ItemStack result;
        try {
            result = body.get();
        } finally {
            if (draw) {
                frame.gate.leave(UnseenBowGate.Phase.AMMO, UnseenBowGate.Phase.AMMO_CALL);
            }
        }
        // The body's result must be the very stack that split recorded as spent.
        if (frame.gate.current() && result != frame.spent) {
            frame.gate.invalidate();
        }
        return result;
    }

    /**
     * Wraps every stack split, so it acts only when the gate is exactly in AMMO.
     */
    public static ItemStack split(ItemStack source, int size, Supplier<ItemStack> body) {
        Frame frame = ACTIVE.get();
        boolean draw = frame != null && frame.gate.observe(() -> {
            // The first split inside AMMO must take exactly one item from the recorded ammo stack
            // while that stack still matches its pre-draw copy and the player still owns it.
            if (!frame.gate.at(UnseenBowGate.Phase.AMMO) || ++frame.splitCalls != 1 || source != frame.ammo
                    || size != 1 || !frame.local() || !ItemStack.matches(source, frame.ammoBefore)
                    || !owns(frame.player, source) || !frame.local()) {
                frame.gate.invalidate();
                return false;
            }
            return true;
        }, false);
        // The game's split always runs; a failed check only skips the bookkeeping below.
        ItemStack result = body.get();
        if (draw) {
            frame.gate.observe(() -> {
                // The expected remainder is the pre-draw copy less one. Example: 16 arrows before
                // means source must match 15, and the result must match a one-item copy of the
                // original.
                ItemStack expectedAmmo = frame.ammoBefore.copy();
                expectedAmmo.shrink(1);
                if (!frame.local() || !ItemStack.matches(source, expectedAmmo)
                        || !ItemStack.matches(result, frame.ammoBefore.copyWithCount(1))) {
                    frame.gate.invalidate();
                    return true;
                }
                // spent and ammoAfter feed the checks in ammoBody and draw.
                frame.spent = result;
                frame.ammoAfter = source.copy();
                return true;
            }, false);
        }
        return result;
    }

    /**
     * Wraps a component access on a stack; only an access on the tracked crossbow, at ROOT, for
     * CHARGED_PROJECTILES with EMPTY as the default is recognised. Any other access while a frame
     * is active leaves before null and invalidates the gate afterwards.
     */
    public static Object charged(ItemStack stack, Object field, Object empty, Supplier<Object> body) {
        Frame frame = ACTIVE.get();
        ItemStack before = frame == null ? null : frame.gate.observe(() -> {
            if (!frame.crossbow || !frame.gate.at(UnseenBowGate.Phase.ROOT) || stack != frame.weapon
                    || !frame.local() || field != DataComponents.CHARGED_PROJECTILES || empty != ChargedProjectiles.EMPTY) {
                return null;
            }
            return stack.copy();
        }, null);
        Object result = body.get();
        if (frame != null) {
            frame.gate.observe(() -> {
                // Accepted only once per frame, and the returned value must be the same instance
                // as the one held by the copy taken before the access.
                if (before == null || frame.chargedObserved
                        || !(result instanceof ChargedProjectiles charged)
                        || charged != before.get(DataComponents.CHARGED_PROJECTILES)) {
                    frame.gate.invalidate();
                    return false;
                }
                frame.chargedObserved = true;
                List<ItemStack> projectiles = charged.itemCopies();
                // Clearing the component on the copy models the expected change; the live crossbow
                // must then match it, so the access removed the loaded projectiles and changed
                // nothing else.
                before.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
                // Exactly one supported projectile must have been loaded; a crossbow holding
                // several projectiles fails here.
                if (projectiles.size() != 1 || !supportedAmmo(projectiles.getFirst()) || !frame.local()
                        || !ItemStack.matches(stack, before)) {
                    frame.gate.invalidate();
                    return false;
                }
                // This copy is later compared by content with the projectile actually shot.
                frame.chargedAmmo = projectiles.getFirst();
                return true;
            }, false);
        }
        return result;
    }

    /**
     * Wraps the call that fires the projectiles; it must come at ROOT, so a shot fired from inside
     * another tracked step invalidates at once.
     */
    public static void shootCall(
            ServerLevel level, LivingEntity entity, InteractionHand hand, ItemStack weapon,
            List<ItemStack> projectiles, LivingEntity target, Runnable body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            body.run();
            return;
        }
        boolean root = frame.gate.at(UnseenBowGate.Phase.ROOT);
        if (!root) {
            frame.gate.invalidate();
        }
        if (root) {
            frame.gate.observe(() -> {
                // Only one shot per frame, with no explicit target and one projectile of one item,
                // and in the same hand if crossbow was given one.
                if (frame.shotObserved || target != null || level != frame.level || entity != frame.player
                        || weapon != frame.weapon || projectiles.size() != 1 || projectiles.getFirst().getCount() != 1
                        || !supportedAmmo(projectiles.getFirst())
                        || frame.hand != null && frame.hand != hand) {
                    frame.gate.invalidate();
                    return false;
                }
                frame.shotObserved = true;
                frame.hand = hand;
                // Crossbow shots are matched by content against the charged copy; bow shots must
                // pass the exact list that draw returned and the exact stack that split produced.
                if (frame.crossbow
                        ? frame.chargedAmmo == null || !ItemStack.matches(frame.chargedAmmo, projectiles.getFirst())
                        : projectiles != frame.drawn || projectiles.getFirst() != frame.spent) {
                    frame.gate.invalidate();
                    return false;
                }
                frame.shotAmmo = projectiles.getFirst();
                // before is the weapon snapshot that every later current(false) compares against,
                // so it must be set before the first such call.
                frame.before = weapon.copy();
                if (!frame.current(false)) {
                    frame.gate.invalidate();
                    return false;
                }
                // The weapon must resolve to an active profile whose definition class matches the
                // weapon kind; the instances are kept so later resolutions can be compared by
                // identity.
                WeaponResolution resolution = WeaponProfileResolver.resolve(weapon);
                WeaponClass expected = frame.crossbow ? WeaponClass.CROSSBOW : WeaponClass.BOW;
                if (resolution.status() != WeaponResolution.Status.ACTIVE || resolution.definition().isEmpty()
                        || resolution.profile().isEmpty()
                        || resolution.definition().orElseThrow().weaponClass() != expected) {
                    frame.gate.invalidate();
                    return false;
                }
                frame.definition = resolution.definition().orElseThrow();
                frame.profile = resolution.profile().orElseThrow();
                // The paid observation is read with a supplier that rechecks current(false); a
                // null result or an UNSEEN_OPENING rank below 1 invalidates.
                frame.paid = UnseenBowPaid.read(frame.player, () -> frame.current(false));
                if (frame.paid == null
                        || frame.paid.ranks().rank(CharacterSkillRanks.Role.UNSEEN_OPENING) < 1
                        || !frame.current(false)) {
                    frame.gate.invalidate();
                }
                return true;
            }, false);
        }
        // Entered whether or not the checks above passed, so that shootBody has this phase to pair
        // with.
        boolean shoot = frame.gate.enter(UnseenBowGate.Phase.ROOT, UnseenBowGate.Phase.SHOOT_CALL);
        try {
            body.run();
        } finally {
            if (shoot) {
                frame.gate.leave(UnseenBowGate.Phase.SHOOT_CALL, UnseenBowGate.Phase.ROOT);
            }
        }
    }

    /**
     * Wraps the inner firing body and moves to SHOOT, where spawnCall and wear expect to run; the
     * arguments must repeat what shootCall recorded, including the hand it fixed.
     */
    public static void shootBody(
            ServerLevel level, LivingEntity entity, InteractionHand hand, ItemStack weapon,
            List<ItemStack> projectiles, Runnable body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            body.run();
            return;
        }
        boolean shot = frame.gate.enter(UnseenBowGate.Phase.SHOOT_CALL, UnseenBowGate.Phase.SHOOT);
        if (shot && (level != frame.level || entity != frame.player || hand != frame.hand
                || weapon != frame.weapon || projectiles.size() != 1 || projectiles.getFirst() != frame.shotAmmo)) {
            frame.gate.invalidate();
        }
        try {
            body.run();
        } finally {
            if (shot) {
                frame.gate.leave(UnseenBowGate.Phase.SHOOT, UnseenBowGate.Phase.SHOOT_CALL);
            }
        }
    }

    /**
     * Wraps the spawning of the projectile entity; this is where the receipt is made and attached
     * to the arrow.
     */
    public static Projectile spawnCall(
            Projectile projectile, ServerLevel level, ItemStack source, Supplier<Projectile> body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return body.get();
        }
        boolean enter = frame.gate.enter(UnseenBowGate.Phase.SHOOT, UnseenBowGate.Phase.SPAWN_CALL);
        if (enter) {
            frame.gate.observe(() -> {
                // Only the first spawn from the shot ammo counts. The projectile must be exactly
                // an Arrow or SpectralArrow, not a subclass, owned by the player, in the same
                // level, not removed, and its weapon item must match the pre-shot snapshot.
                if (frame.receipt != null || level != frame.level || source != frame.shotAmmo || !frame.current(false)
                        || projectile.getClass() != Arrow.class && projectile.getClass() != SpectralArrow.class
                        || !(projectile instanceof AbstractArrow arrow)
                        || arrow.getOwner() != frame.player || arrow.level() != frame.level || arrow.isRemoved()
                        || arrow.getWeaponItem() == null
                        || !ItemStack.matches(arrow.getWeaponItem(), frame.before)) {
                    frame.gate.invalidate();
                    return false;
                }
                // The receipt copies the arrow's weapon item and base damage at this point, and
                // its claim wraps the paid observation from shootCall.
                Receipt receipt = new Receipt(frame, arrow);
                if (!ItemStack.matches(receipt.weaponCopy, frame.before) || !frame.current(false)
                        || !frame.gate.current()) {
                    receipt.invalidate();
                    frame.gate.invalidate();
                    return false;
                }
                ((UnseenBowAccess) arrow).dtc$unseenReceipt(receipt);
                frame.receipt = receipt;
                return true;
            }, false);
        }
        Projectile result;
        try {
            result = body.get();
        } finally {
            if (enter) {
                frame.gate.leave(UnseenBowGate.Phase.SPAWN_CALL, UnseenBowGate.Phase.SHOOT);
            }
        }
        // After spawning, the returned projectile must be the arrow with the receipt, and insert
        // must have confirmed that it entered the level.
        if (frame.gate.current() && (frame.receipt == null || result != frame.receipt.arrow || !frame.inserted)) {
            frame.gate.invalidate();
        }
        return result;
    }

    /**
     * Wraps the inner spawn body, moving to SPAWN so that insert can recognise the entity addition
     * that belongs to this spawn.
     */
    public static Projectile spawnBody(
            Projectile projectile, ServerLevel level, ItemStack source, Supplier<Projectile> body) {
        Frame frame = ACTIVE.get();
        if (frame == null) {
            return body.get();
        }
        boolean enter = frame.gate.enter(UnseenBowGate.Phase.SPAWN_CALL, UnseenBowGate.Phase.SPAWN);
        if (enter && (frame.receipt == null || projectile != frame.receipt.arrow || level != frame.level
                || source != frame.shotAmmo)) {
            frame.gate.invalidate();
        }
        try {
            return body.get();
        } finally {
            if (enter) {
                frame.gate.leave(UnseenBowGate.Phase.SPAWN, UnseenBowGate.Phase.SPAWN_CALL);
            }
        }
    }

    /**
     * Wraps adding an entity to a level; only the first insertion of the arrow with the receipt,
     * while in SPAWN, is tracked.
     */
    public static boolean insert(ServerLevel level, Entity entity, BooleanSupplier body) {
        Frame frame = ACTIVE.get();
        boolean current = frame != null && frame.gate.observe(() -> {
            if (!frame.gate.at(UnseenBowGate.Phase.SPAWN) || frame.insertObserved || frame.receipt == null
                    || entity != frame.receipt.arrow || level != frame.level || !frame.current(false)) {
                frame.gate.invalidate();
                return false;
            }
            frame.insertObserved = true;
            return true;
        }, false);
        boolean result = body.getAsBoolean();
        if (current) {
            frame.gate.observe(() -> {
                // inserted needs the body to report success, the level to return this very entity
                // by its id, the entity not to be removed, and the frame to be unchanged.
                frame.inserted = result && level.getEntity(entity.getId()) == entity && !entity.isRemoved()
                        && frame.current(false);
                if (!frame.inserted) {
                    frame.gate.invalidate();
                }
                return true;
            }, false);
        }
        return result;
    }

    /**
     * Wraps weapon durability loss; it is valid only in SHOOT after insertion, for one point on
     * the tracked weapon in the slot of the recorded hand.
     */
    public static void wear(
            ItemStack weapon, int amount, LivingEntity entity, EquipmentSlot slot, Runnable body) {
        Frame frame = ACTIVE.get();
        boolean current = frame != null && frame.gate.observe(() -> {
            if (!frame.gate.at(UnseenBowGate.Phase.SHOOT) || frame.wearObserved || !frame.inserted
                    || weapon != frame.weapon || amount != 1 || entity != frame.player
                    || slot != frame.hand.asEquipmentSlot() || !frame.current(false)) {
                frame.gate.invalidate();
                return false;
            }
            frame.wearObserved = true;
            return true;
        }, false);
        body.run();
        if (current) {
            frame.gate.observe(() -> {
                ItemStack expected = frame.before.copy();
                int damage = weapon.getDamageValue();
                // Damage may stay the same or rise by exactly one. Example: a snapshot damage of 5
                // allows 5 or 6, while 4 or 7 invalidates.
                if (damage < expected.getDamageValue() || damage > expected.getDamageValue() + 1) {
                    frame.gate.invalidate();
                    return false;
                }
                // With the new damage copied onto the snapshot, a match shows that only durability
                // changed.
                expected.setDamageValue(damage);
                if (!ItemStack.matches(expected, weapon) || weapon.getCount() != 1 || !frame.local()) {
                    frame.gate.invalidate();
                    return false;
                }
                // after becomes the final state that finish compares against through
                // current(true).
                ItemStack after = weapon.copy();
                if (!ItemStack.matches(after, expected) || !ItemStack.matches(weapon, expected)
                        || !frame.local()) {
                    frame.gate.invalidate();
                    return false;
                }
                frame.after = after;
                frame.worn = true;
                return true;
            }, false);
        }
    }

    /**
     * Accepts plain, tipped or spectral arrows with at least one item that are not marked
     * intangible.
     */
    private static boolean supportedAmmo(ItemStack stack) {
        return stack != null && stack.getCount() >= 1 && !stack.has(DataComponents.INTANGIBLE_PROJECTILE)
                && (stack.is(Items.ARROW) || stack.is(Items.SPECTRAL_ARROW) || stack.is(Items.TIPPED_ARROW));
    }

    /**
     * Ownership is by identity: the exact stack must sit in a hand or an inventory slot, not
     * merely an equal one.
     */
    private static boolean owns(ServerPlayer player, ItemStack stack) {
        if (player.getMainHandItem() == stack || player.getOffhandItem() == stack) {
            return true;
        }
        for (int index = 0; index < player.getInventory().getContainerSize(); ++index) {
            if (player.getInventory().getItem(index) == stack) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player must be on the server thread, alive, not removed or disconnected, not a
     * spectator, without infinite materials, not in an auto spin attack, and still the instance
     * the player list holds under its UUID.
     */
    static boolean eligible(ServerPlayer player) {
        return player != null && player.level().getServer().isSameThread() && player.isAlive()
                && !player.isRemoved() && !player.hasDisconnected() && !player.isSpectator()
                && !player.hasInfiniteMaterials() && !player.isAutoSpinAttack()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * A record of one shot, filled in step by step; fields stay null or false until their step
     * succeeds, and later steps rely on that.
     */
    private static final class Frame {
        final UnseenBowGate gate;
        ServerPlayer player;
        ServerLevel level;
        /**
         * connection, tick, slot and position are compared exactly by local, so any change between
         * steps fails the shot.
         */
        ServerGamePacketListenerImpl connection;
        InteractionHand hand;
        ItemStack weapon;
        /**
         * before is the weapon at the shot and after is the weapon after durability loss.
         */
        ItemStack before;
        ItemStack after;
        /**
         * ammo is the live stack drawn from, ammoBefore and ammoAfter are copies taken around the
         * split, and spent is the one-item stack split off.
         */
        ItemStack ammo;
        ItemStack ammoBefore;
        ItemStack ammoAfter;
        ItemStack spent;
        ItemStack shotAmmo;
        ItemStack chargedAmmo;
        List<ItemStack> drawn;
        /**
         * Compared by identity with later resolutions of the weapon.
         */
        Object profile;
        Object definition;
        CombatRecoveryRules.Observation paid;
        Receipt receipt;
        long tick;
        int slot;
        int ammoCalls;
        int splitCalls;
        double x;
        double y;
        double z;
        boolean crossbow;
        boolean chargedObserved;
        boolean shotObserved;
        boolean insertObserved;
        boolean inserted;
        boolean wearObserved;
        boolean worn;
        boolean finished;

        Frame(UnseenBowGate gate) {
            this.gate = gate;
        }

        /**
         * loaded selects crossbow or bow: the stack must be a single item of that kind, held by an
         * eligible server player in the given level.
         */
        void capture(ItemStack stack, Level level, LivingEntity entity, InteractionHand hand, boolean loaded) {
            if (!(entity instanceof ServerPlayer found) || level != found.level() || !eligible(found)
                    || stack.getCount() != 1 || (loaded ? !stack.is(Items.CROSSBOW) : !stack.is(Items.BOW))) {
                this.gate.invalidate();
                return;
            }
            this.player = found;
            this.level = this.player.level();
            this.connection = this.player.connection;
            this.weapon = stack;
            this.crossbow = loaded;
            this.hand = hand;
            this.tick = this.level.getGameTime();
            this.slot = this.player.getInventory().getSelectedSlot();
            this.x = this.player.getX();
            this.y = this.player.getY();
            this.z = this.player.getZ();
            if (!this.local()) {
                this.gate.invalidate();
            }
        }

        /**
         * True only while nothing about the player has changed since capture: same level and
         * connection, same game tick, selected slot and exact coordinates, and the weapon stack
         * still in the recorded hand, or in either hand when none is recorded. Because the tick
         * must be equal, every step must run within the tick of capture.
         */
        boolean local() {
            return this.gate.current() && eligible(this.player) && this.player.level() == this.level
                    && this.player.connection == this.connection && this.connection != null
                    && this.connection.player == this.player && this.level.getGameTime() == this.tick
                    && this.player.getInventory().getSelectedSlot() == this.slot && this.player.getX() == this.x
                    && this.player.getY() == this.y && this.player.getZ() == this.z
                    && (this.hand == null ? this.player.getMainHandItem() == this.weapon
                            || this.player.getOffhandItem() == this.weapon
                            : this.player.getItemInHand(this.hand) == this.weapon) && this.gate.current();
        }

        /**
         * finalState picks the snapshot, before for false and after for true; the profile check is
         * skipped until shootCall sets profile.
         */
        boolean current(boolean finalState) {
            if (!this.local()) {
                return false;
            }
            ItemStack expected = finalState ? this.after : this.before;
            if (expected == null || !ItemStack.matches(this.weapon, expected)) {
                return false;
            }
            if (this.profile != null) {
                WeaponResolution resolution = WeaponProfileResolver.resolve(this.weapon);
                if (resolution.status() != WeaponResolution.Status.ACTIVE
                        || resolution.definition().orElse(null) != this.definition
                        || resolution.profile().orElse(null) != this.profile) {
                    return false;
                }
            }
            return ItemStack.matches(this.weapon, expected) && this.local() && this.gate.current();
        }

        /**
         * Serves as the guard for the final paid read; it needs after to exist and still match.
         */
        boolean finalLocal() {
            return this.after != null && ItemStack.matches(this.weapon, this.after) && this.local()
                    && this.gate.current();
        }

        /**
         * Confirms only a shot that went all the way through: back at ROOT, worn and inserted, the
         * weapon matching its post-wear snapshot, and the receipt still live.
         */
        void finish() {
            if (!this.gate.at(UnseenBowGate.Phase.ROOT) || !this.worn || !this.inserted || this.receipt == null
                    || !this.current(true) || !this.receipt.live()) {
                return;
            }
            // A second paid read at the end; the checks are repeated after it, so a change during
            // the read still blocks confirmation.
            CombatRecoveryRules.Observation observed = UnseenBowPaid.read(
                    this.player, () -> this.current(true) && this.receipt.live() && this.finalLocal());
            if (!this.current(true) || !this.receipt.live() || !this.finalLocal()) {
                return;
            }
            this.receipt.claim.confirm(true, observed);
            // finished stops the finally block in around from invalidating a confirmed claim.
            this.finished = true;
        }
    }

    /**
     * Attached to the spawned arrow; ties it to the player, connection, level, weapon and profile
     * at the time of the shot, and carries the claim.
     */
    public static final class Receipt {
        final ServerPlayer player;
        final ServerGamePacketListenerImpl connection;
        final ServerLevel level;
        final AbstractArrow arrow;
        final ItemStack weapon;
        final ItemStack weaponCopy;
        final Object profile;
        final Object definition;
        final long emittedTick;
        /**
         * Read from the arrow when the receipt is made; live fails once the arrow reports a
         * different value.
         */
        final double baseDamage;
        final UnseenBowClaim claim;

        Receipt(Frame frame, AbstractArrow arrow) {
            this.player = frame.player;
            this.connection = frame.connection;
            this.level = frame.level;
            this.arrow = arrow;
            this.weapon = arrow.getWeaponItem();
            this.weaponCopy = this.weapon.copy();
            this.profile = frame.profile;
            this.definition = frame.definition;
            this.emittedTick = frame.tick;
            this.baseDamage = ((UnseenBowAccess) arrow).dtc$unseenBaseDamage();
            this.claim = new UnseenBowClaim(frame.paid);
        }

        public void invalidate() {
            this.claim.invalidate();
        }

        public boolean usable() {
            return this.claim.usable();
        }

        /**
         * True only while the player, connection and level are unchanged, no more than 600 game
         * ticks have passed since the shot's tick, and the arrow is still in the level with this
         * receipt and its original weapon stack, which must still match its copy. Example: emitted
         * at tick 1000, live can hold up to tick 1600. The profile is resolved only after the
         * cheaper checks pass, and all checks are repeated after resolving.
         */
        public boolean live() {
            if (eligible(this.player) && this.player.level() == this.level
                    && this.player.connection == this.connection && this.connection != null
                    && this.connection.player == this.player && this.level.getGameTime() >= this.emittedTick
                    && this.level.getGameTime() - this.emittedTick <= 600L && !this.arrow.isRemoved()
                    && this.arrow.level() == this.level && this.level.getEntity(this.arrow.getId()) == this.arrow
                    && this.arrow.getOwner() == this.player && ((UnseenBowAccess) this.arrow).dtc$unseenReceipt() == this
                    && this.arrow.getWeaponItem() == this.weapon && ItemStack.matches(this.weapon, this.weaponCopy)
                    && ((UnseenBowAccess) this.arrow).dtc$unseenBaseDamage() == this.baseDamage) {
                WeaponResolution resolution = WeaponProfileResolver.resolve(this.weapon);
                return resolution.status() == WeaponResolution.Status.ACTIVE
                        && resolution.profile().orElse(null) == this.profile
                        && resolution.definition().orElse(null) == this.definition
                        && ItemStack.matches(this.weapon, this.weaponCopy) && eligible(this.player)
                        && this.player.level() == this.level && this.player.connection == this.connection
                        && this.connection.player == this.player && this.level.getGameTime() >= this.emittedTick
                        && this.level.getGameTime() - this.emittedTick <= 600L && !this.arrow.isRemoved()
                        && this.arrow.level() == this.level && this.arrow.getOwner() == this.player
                        && this.level.getEntity(this.arrow.getId()) == this.arrow
                        && this.arrow.getWeaponItem() == this.weapon
                        && ((UnseenBowAccess) this.arrow).dtc$unseenReceipt() == this
                        && ((UnseenBowAccess) this.arrow).dtc$unseenBaseDamage() == this.baseDamage;
            }
            return false;
        }
    }
}
