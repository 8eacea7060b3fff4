/*
 * Ties a locally started bow or crossbow use to a server start payload so the client's use timer
 * can be corrected. started records at most one Session in a static field. accept checks a payload
 * against that session and feeds BowBookTimingClaim.consume. tick drops the session once it stops
 * matching, and stopped and clear end it. started and accept do nothing off the client thread.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.mixin.client.BowBookUseTimerAccessor;
import com.ixnovik.survival.mixin.client.ClientLevelPredictionInvoker;
import com.ixnovik.survival.network.BowBookStartPayload;
import com.ixnovik.survival.specialbook.BowBookTimingClaim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

/**
 * Tracks a locally started bow/crossbow use so that a matching server start payload
 * can adjust the local use timer.
 */
public final class BowBookClientUse {
	private static Session session;

	private BowBookClientUse() {
	}

	public static void started(LocalPlayer player, InteractionHand hand) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread()) {
			return;
		}
		// Cleared first, so a use that fails any check leaves no session.
		session = null;
		if (minecraft.player == player && minecraft.level != null && player.level() == minecraft.level
				&& minecraft.getConnection() == player.connection && player.isAlive()
				&& !player.isRemoved() && player.isUsingItem() && player.getUsedItemHand() == hand) {
			BlockStatePredictionHandler prediction = ((ClientLevelPredictionInvoker) minecraft.level)
					.dtc$getBlockStatePredictionHandler();
			ItemStack stack = player.getUseItem();
			// Requires an active block prediction, the exact in-hand stack with a count of 1, a
			// bow or crossbow, and remaining ticks still exactly 72000.
			if (prediction.isPredicting() && prediction.currentSequence() >= 0
					&& stack == player.getItemInHand(hand) && stack.getCount() == 1
					&& (stack.is(Items.BOW) || stack.is(Items.CROSSBOW))
					&& player.getUseItemRemainingTicks() == 72000) {
				// The stack is kept both by identity and as a copy, so later component changes can
				// be detected.
				session = new Session(player, minecraft.level, player.connection, hand,
						player.getInventory().getSelectedSlot(), stack, stack.copy(),
						new BowBookTimingClaim(prediction.currentSequence(),
								player.getUseItemRemainingTicks()));
			}
		}
	}

	public static void accept(BowBookStartPayload payload, IPayloadContext context) {
		// Only payloads from the same listener and connection that started the session count.
		if (!Minecraft.getInstance().isSameThread() || session == null
				|| context.listener() != session.connection
				|| context.connection() != session.connection.getConnection()) {
			return;
		}
		Session owned = session;
		LocalPlayer player = owned.player;
		boolean current = current(owned) && payload.playerId().equals(player.getUUID())
				&& payload.dimension().equals(owned.level.dimension().identifier())
				&& payload.hand() == owned.hand && payload.selectedSlot() == owned.slot
				&& ItemStack.matches(payload.stack(), owned.components);
		// consume runs even when current is false, with the flag passed in; only a result of at
		// least 1 changes the timer.
		int accepted = owned.claim.consume(payload.sequence(), payload.baseDuration(), payload.offset(),
				player.getUseItemRemainingTicks(), current);
		if (accepted >= 1) {
			((BowBookUseTimerAccessor) player).dtc$setBookUseRemaining(accepted);
		}
	}

	private static boolean current(Session owned) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = owned.player;
		ItemStack stack = player.getUseItem();
		// Identity checks on the player, level, connection and stack, plus a component match
		// against the stored copy.
		return minecraft.player == player && minecraft.level == owned.level
				&& player.level() == owned.level && minecraft.getConnection() == owned.connection
				&& player.connection == owned.connection && player.isAlive() && !player.isRemoved()
				&& player.isUsingItem() && player.getUsedItemHand() == owned.hand
				&& player.getInventory().getSelectedSlot() == owned.slot
				&& stack == owned.stack && player.getItemInHand(owned.hand) == owned.stack
				&& ItemStack.matches(owned.stack, owned.components);
	}

	public static void tick() {
		// Polled to discard a session whose use no longer matches.
		if (session != null && !current(session)) {
			session = null;
		}
	}

	public static void stopped(LocalPlayer player) {
		// Ignores stop notices for any other player.
		if (session != null && session.player == player) {
			session = null;
		}
	}

	public static void clear() {
		session = null;
	}

	private record Session(LocalPlayer player, ClientLevel level, ClientPacketListener connection,
			InteractionHand hand, int slot, ItemStack stack, ItemStack components,
			BowBookTimingClaim claim) {
	}
}
