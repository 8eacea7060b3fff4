/*
 * Turns a vanilla piercing stab by a real server player holding an adapted main-hand weapon into
 * at most one targeted melee attack. stab snapshots the player, held stack, slot, tick and
 * connection into a Frame, pushes it on a per-thread stack, runs the attack and pops it again.
 * While a frame is active, other code calls the hook methods during player.attack to confirm that
 * a hit, debit or payment still belongs to this stab. Any unexpected re-entry or mismatch sets
 * invalidated, and every later check on that frame then fails. Players without a frame pass the
 * hit checks, except stabMissCurrent.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.engine.StaminaService;
import com.ixnovik.survival.motor.MotorFuel;
import com.ixnovik.survival.weaponmod.ToolBreakage;

import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class SpearStabService {
	// Innermost stab in progress on this thread; enclosing ones are linked through Frame.outer.
	private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

	private SpearStabService() {}

	/**
	 * Walks from the innermost frame outward and matches players by reference, so a stab nested
	 * inside another player's stab still finds its own frame; returns null when the player has no
	 * stab running.
	 */
	private static @Nullable Frame frameOf(ServerPlayer player) {
		for(Frame frame = ACTIVE.get(); frame != null; frame = frame.outer) if(frame.player == player) return frame;
		return null;
	}

	/**
	 * A missing melee reference or role resolves to null, which never equals LONG_REACH, so such
	 * stacks are rejected along with empty, non-piercing or fuelled ones.
	 */
	public static boolean adapted(@Nullable ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.has(DataComponents.PIERCING_WEAPON)
			&& MotorFuel.kind(stack) == null
			&& MeleeSkillRules.role(MeleeReferences.forStack(stack).orElse(null)).orElse(null)
			== CharacterSkillRanks.Role.LONG_REACH;
	}

	/**
	 * Returns false for fake, off-thread, off-hand or non-adapted cases; returns true whenever the
	 * stab was taken here, even when it is dropped without attacking.
	 */
	public static boolean stab(PiercingWeapon component, LivingEntity attacker, EquipmentSlot slot) {
		if(!(attacker instanceof ServerPlayer player) || attacker instanceof FakePlayer
			|| !player.level().getServer().isSameThread()) return false;
		// A second stab by the same player while one is running is not executed; it poisons the
		// running frame so its pending checks fail.
		Frame reentrant = frameOf(player);
		if(reentrant != null) {
			reentrant.invalidated = true;
			return true;
		}
		if(slot != EquipmentSlot.MAINHAND) return false;
		Frame outer = ACTIVE.get();
		Frame frame = new Frame(player, component, player.getMainHandItem(), outer);
		if(!adapted(frame.hand)) return false;
		// If the held stack carries a different component instance than the one passed in, the
		// stab is swallowed without an attack or swing.
		if(frame.hand.get(DataComponents.PIERCING_WEAPON) != component) return true;
		ACTIVE.set(frame);
		try {
			run(frame);
		} finally {
			if(outer == null) ACTIVE.remove();
			else ACTIVE.set(outer);
		}
		return true;
	}

	private static void run(Frame frame) {
		ServerPlayer player = frame.player;
		ItemStack stack = frame.hand;
		if(ToolBreakage.broken(stack)) {
			ToolBreakage.notifyBroken(player);
			finish(player, frame.weapon, false);
			return;
		}
		if(HeavyAttackService.heavyInputLocked(player)) {
			finish(player, frame.weapon, false);
			return;
		}
		// Charge is read before the attack and is used only by the miss path.
		float charge = player.getAttackStrengthScale(0.0f);
		frame.rank = MeleeSkillConsumer.quote(player, stack);
		frame.ranked = true;
		// The frame is rechecked after quoting and again after targeting, because either step may
		// change the player's state.
		if(!frame.current()) return;
		Entity target = firstTarget(player, stack);
		if(!frame.admitted()) return;
		frame.target = target;
		if(target != null) {
			// attacking is true only for the span of player.attack, which attackEntered and the
			// hit checks require; the finally clears it even when attack throws.
			frame.attacking = true;
			try {
				player.attack(target);
			} finally {
				frame.attacking = false;
			}
		} else if(StaminaService.missedStab(player, stack, frame.copy, frame.rank, charge)) {
			player.postPiercingAttack();
		}
		finish(player, frame.weapon, true);
	}

	public static void attackEntered(ServerPlayer player, Entity target) {
		Frame frame = frameOf(player);
		if(frame == null) return;
		// Only the first entry inside run's attack window, aimed at the chosen target, opens the
		// frame. Example: target A is chosen but the attack reaches B at depth 1, so the frame is
		// invalidated.
		frame.attackDepth++;
		if(!frame.attacking || frame.attackDepth != 1 || frame.attackOpened
			|| frame.target == null || frame.target != target) frame.invalidated = true;
		else frame.attackOpened = true;
	}

	public static void attackExited(ServerPlayer player) {
		Frame frame = frameOf(player);
		// Depth never goes below zero, so an unmatched exit has no effect.
		if(frame != null && frame.attackDepth > 0) frame.attackDepth--;
	}

	/**
	 * Any outside payment during an active stab is refused and poisons the frame; with no frame it
	 * is allowed.
	 */
	public static boolean foreignPaymentAllowed(ServerPlayer player) {
		Frame frame = frameOf(player);
		if(frame == null) return true;
		frame.invalidated = true;
		return false;
	}

	/**
	 * Succeeds once per stab, for the opened attack at depth 1 with the same target and the same
	 * stack object; a second claim or any mismatch fails and invalidates the frame.
	 */
	public static boolean reserveStabHit(ServerPlayer player, Entity target, ItemStack hand) {
		Frame frame = frameOf(player);
		if(frame == null) return true;
		if(frame.hitClaimed || !frame.attacking || !frame.attackOpened
			|| frame.attackDepth != 1 || frame.invalidated
			|| frame.target == null || frame.target != target || frame.hand != hand) {
			frame.invalidated = true;
			return false;
		}
		frame.hitClaimed = true;
		return true;
	}

	/**
	 * After a claimed hit, requires the same target and stack, an unchanged skill quote and every
	 * current() condition.
	 */
	public static boolean stabHitAdmitted(ServerPlayer player, Entity target, ItemStack hand) {
		Frame frame = frameOf(player);
		return frame == null || frame.hitClaimed && frame.attacking && frame.target == target
			&& frame.hand == hand && frame.admitted();
	}

	public static boolean stabDebitAdmitted(ServerPlayer player) {
		Frame frame = frameOf(player);
		return frame == null || frame.hitClaimed && frame.attacking && frame.admitted();
	}

	/**
	 * Skips the skill re-quote and checks only current().
	 */
	public static boolean stabOwnerCurrent(ServerPlayer player) {
		Frame frame = frameOf(player);
		return frame == null || frame.hitClaimed && frame.attacking && frame.current();
	}

	public static boolean stabMissCurrent(ServerPlayer player) {
		Frame frame = frameOf(player);
		// Unlike the other checks, this is false with no frame; it is true only in the miss
		// branch, before any target or hit.
		return frame != null && frame.target == null && !frame.hitClaimed && !frame.attacking && frame.current();
	}

	public static boolean stabHitCurrent(ServerPlayer player, Entity target, ItemStack hand) {
		Frame frame = frameOf(player);
		return frame == null || frame.hitClaimed && frame.attacking && frame.target == target
			&& frame.hand == hand && frame.admitted();
	}

	/**
	 * onAttack and the swing happen on every path that reaches here; the weapon sound plays only
	 * when attacked is true.
	 */
	private static void finish(ServerPlayer player, PiercingWeapon component, boolean attacked) {
		player.onAttack();
		if(attacked) component.makeSound(player);
		player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
	}

	/**
	 * Prefers the weapon's range sweep and takes the entity whose hit point is nearest the eye; a
	 * block result yields no hits. Otherwise it falls back to vanilla targeting, with max range
	 * extended by forward movement along the look direction. Example: max 4.5 with a dot of 0.3
	 * gives 4.8, while a dot of -0.2 is clamped and leaves 4.5.
	 */
	static @Nullable Entity firstTarget(ServerPlayer player, ItemStack stack) {
		AttackRange range = player.getAttackRangeWith(stack);
		Vec3 eye = player.getEyePosition();
		var raw = ProjectileUtil.getHitEntitiesAlong(
			player, range, entity -> hittable(player, entity), ClipContext.Block.COLLIDER);
		Collection<EntityHitResult> hits = raw.map(block -> List.<EntityHitResult>of(), list -> list);
		Entity nearest = null;
		double best = Double.MAX_VALUE;
		for(EntityHitResult hit : hits) {
			double distance = eye.distanceToSqr(hit.getLocation());
			if(distance < best) { best = distance; nearest = hit.getEntity(); }
		}
		if(nearest != null) return nearest;
		double minimum = range.effectiveMinRange(player);
		HitResult vanilla = ZombieMeleeTargeting.preferVanilla(player,
			range.effectiveMaxRange(player) + Math.max(0.0,
				player.getKnownMovement().dot(player.getHeadLookAngle())),
			BlockHitResult.miss(eye, Direction.UP, player.blockPosition()));
		// Squared distances are compared. Example: a minimum range of 2 rejects a hit at squared
		// distance 3.9, since 3.9 is less than 4.
		return vanilla instanceof EntityHitResult hit
			&& vanilla.getType() == HitResult.Type.ENTITY
			&& eye.distanceToSqr(hit.getLocation()) >= minimum * minimum
			&& hittable(player, hit.getEntity()) ? hit.getEntity() : null;
	}

	private static boolean hittable(ServerPlayer player, Entity entity) {
		return PiercingWeapon.canHitEntity(player, entity)
			&& player.level().getWorldBorder().isWithinBounds(entity.blockPosition());
	}

	/**
	 * Swaps a spear damage source for a plain player-attack source only when the player is both
	 * the causing and the direct entity and the stack is the exact main-hand object of an adapted
	 * weapon; any other source is returned unchanged.
	 */
	public static DamageSource meleeSource(Player attacker, ItemStack stack, DamageSource source) {
		return attacker instanceof ServerPlayer player && !(attacker instanceof FakePlayer)
			&& source != null && source.is(DamageTypes.SPEAR)
			&& source.getEntity() == attacker && source.getDirectEntity() == attacker
			&& stack == player.getMainHandItem() && adapted(stack)
			? attacker.damageSources().playerAttack(attacker) : source;
	}

	private static final class Frame {
		private final ServerPlayer player;
		private final PiercingWeapon weapon;
		private final ServerLevel level;
		private final ItemStack hand;
		/**
		 * The snapshot copy detects in-place changes through ItemStack.matches, while hand detects
		 * replacement by identity.
		 */
		private final ItemStack copy;
		private final int slot;
		private final boolean creative;
		private final Object connection;
		private final long tick;
		private final int playerTick;
		private final @Nullable Frame outer;
		private Optional<MeleeSkillConsumer.Quote> rank = Optional.empty();
		/**
		 * ranked stays false until run takes the quote, so admitted fails before then.
		 */
		private boolean ranked;
		private @Nullable Entity target;
		private boolean hitClaimed;
		private boolean attacking;
		/**
		 * Counts nested attack entries for this stab; a count of 1 marks the genuine attack.
		 */
		private int attackDepth;
		private boolean attackOpened;
		private boolean invalidated;

		private Frame(ServerPlayer player, PiercingWeapon component, ItemStack hand, @Nullable Frame outer) {
			this.player = player;
			this.weapon = component;
			this.level = player.level();
			this.hand = hand;
			this.copy = hand.copy();
			this.slot = player.getInventory().getSelectedSlot();
			this.creative = player.getAbilities().instabuild;
			this.connection = player.connection;
			this.tick = level.getGameTime();
			this.playerTick = player.tickCount;
			this.outer = outer;
		}

		/**
		 * Every snapshot value must still hold within the same game tick and player tick, the
		 * frame must be innermost on this thread, and no hook may have invalidated it.
		 */
		private boolean current() {
			ItemStack selected = player.getMainHandItem();
			if(selected != hand || !ItemStack.matches(copy, selected)
				|| selected.get(DataComponents.PIERCING_WEAPON) != weapon) return false;
			MinecraftServer server = level.getServer();
			return server.isSameThread() && player.level() == level
				&& connection != null && player.connection == connection
				&& player.connection.player == player && !player.hasDisconnected()
				&& server.getPlayerList().getPlayer(player.getUUID()) == player
				&& player.isAlive() && !player.isRemoved() && !player.isSpectator()
				&& player.getAbilities().instabuild == creative
				&& level.getGameTime() == tick
				&& player.tickCount == playerTick
				&& player.getInventory().getSelectedSlot() == slot
				&& player.getMainHandItem() == hand && ACTIVE.get() == this
				&& !invalidated;
		}

		private boolean admitted() {
			// Re-quotes the skill rank and compares it with the stored Optional by equals, so a
			// changed rank refuses the hit or debit.
			return ranked && MeleeSkillConsumer.quote(player, hand).equals(rank) && current();
		}
	}
}
