/*
 * A caller prepares a Cut that describes the expected break, installs it on the current thread and
 * later closes the returned Scope. While the Cut is installed, the BlockDropsEvent handler reads
 * it from ACTIVE. The handler matches the event against every recorded field and marks the cut
 * used. For ore breaks it then computes raised counts and writes them back only if both supplier
 * checks still return true.
 */
package com.ixnovik.survival.motor;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import de.calsator.neofab.neoforge.common.Tags;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;

/**
 * Ore-drop bonus for motor tools. While a cut is installed on the current thread, the drops of the
 * matching ore break are raised by the cut's percentage, capped at each stack's max size. Drops that
 * are themselves ore blocks are left alone.
 */
public final class MotorHarvest {
	/** The base bonus percentage. */
	public static final int BONUS_PERCENT = 20;
	/** The bonus percentage each rank adds. */
	public static final int RECOVERY_PERCENT_PER_RANK = 20;

	/**
	 * Snapshot of one expected break. All fields are fixed except used, which drops sets on the
	 * first matching event.
	 */
	static final class Cut {
		final ServerLevel level;
		final ServerPlayer player;
		final BlockPos pos;
		final BlockState state;
		final MotorTools.Kind kind;
		final ItemStack toolAtCut;
		/** The bonus percentage applied to the drops. */
		final int percent;
		/**
		 * Both are re-checked after the new counts are computed; false from either discards them.
		 */
		final BooleanSupplier quoteStill;
		final BooleanSupplier frameCurrent;
		boolean used;

		private Cut(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
				MotorTools.Kind kind, ItemStack toolAtCut, int percent,
				BooleanSupplier quoteStill, BooleanSupplier frameCurrent) {
			this.level = level;
			this.player = player;
			this.pos = pos;
			this.state = state;
			this.kind = kind;
			this.toolAtCut = toolAtCut;
			this.percent = percent;
			this.quoteStill = quoteStill;
			this.frameCurrent = frameCurrent;
		}
	}

	/**
	 * A quote check that always passes.
	 */
	static final BooleanSupplier NO_QUOTE = () -> true;

	/**
	 * Held per thread, so a cut installed on one thread never affects drops events handled on
	 * another.
	 */
	private static final ThreadLocal<Cut> ACTIVE = new ThreadLocal<>();

	private MotorHarvest() {}

	/**
	 * Creates a cut from copies of the position and tool, or returns null if there is no kind or the
	 * percentage is negative or not a multiple of 20.
	 */
	static Cut prepare(final ServerLevel level, final ServerPlayer player, final BlockPos position,
			final BlockState state, final MotorTools.Kind kind, final ItemStack toolAtCut,
			final int percent, final BooleanSupplier quoteStill,
			final BooleanSupplier frameCurrent) {
		// Example: 60 is accepted, but 50 is rejected because 50 % 20 is 10.
		if (kind == null || percent < 0 || percent % RECOVERY_PERCENT_PER_RANK != 0) {
			return null;
		}
		// Copying the position and the tool means later changes to the caller's objects cannot
		// affect the match.
		return new Cut(
				level,
				player,
				new BlockPos(position.getX(), position.getY(), position.getZ()),
				state,
				kind,
				toolAtCut.copy(),
				percent,
				quoteStill,
				frameCurrent);
	}

	/**
	 * Installs the cut only if none is active; otherwise clears the active one. Closing the returned
	 * scope restores the previously active cut.
	 */
	static Scope install(final Cut cut) {
		final Cut old = ACTIVE.get();
		// A nested install while a cut is active, or installing null, leaves no cut active until
		// that scope closes, so nested breaks get no bonus.
		if (old == null && cut != null) ACTIVE.set(cut);
		else ACTIVE.remove();
		return new Scope(old);
	}

	static Cut active() {
		return ACTIVE.get();
	}

	/** The bonus percentage for a rank: the base, plus 20 per rank from 1 to 5. */
	public static int percent(final int rank) {
		// Example: rank 3 gives 20 + 60 = 80, while rank 0 or rank 6 gives only the base 20.
		return BONUS_PERCENT + (rank < 1 || rank > 5 ? 0 : rank * RECOVERY_PERCENT_PER_RANK);
	}

	static void drops(final BlockDropsEvent event) {
		final Cut cut = ACTIVE.get();
		// Level, breaker and state must match by identity and the position by equality. The tool
		// must have the same kind and pass ItemStack.matches, so only the break the cut was
		// prepared for gets the bonus.
		if (cut == null
				|| cut.used
				|| event.isCanceled()
				|| event.getLevel() != cut.level
				|| event.getBreaker() != cut.player
				|| !cut.pos.equals(event.getPos())
				|| event.getState() != cut.state
				|| MotorFuel.kind(event.getTool()) != cut.kind
				|| !ItemStack.matches(event.getTool(), cut.toolAtCut)) {
			return;
		}
		// A cut applies to at most one drops event.
		cut.used = true;

		boolean changed = false;
		// The copy keeps the indexes in raised aligned with the entities even if the event's list
		// changes.
		final List<ItemEntity> originals = List.copyOf(event.getDrops());
		final ItemStack[] raised = new ItemStack[originals.size()];
		// A non-ore break still consumes the cut but changes nothing.
		if (cut.state.is(Tags.Blocks.ORES)) {
			for (int index = 0; index < originals.size(); index++) {
				final ItemStack source = originals.get(index).getItem();
				if (source.isEmpty() || oreBlock(source)) continue;
				final int before = source.getCount();
				// No random draw is made when the bonus is whole. For example, 5 items at 20
				// percent give 100 and skip the roll, while 3 items at 20 percent give 60 and draw
				// a roll from 0 to 4.
				final int roll = before * cut.percent % 100 == 0
						? 0
						: event.getLevel().getRandom().nextInt(5);
				final int after = raisedCount(before, source.getMaxStackSize(), roll, cut.percent);
				if (after != before) {
					raised[index] = source.copyWithCount(after);
					changed = true;
				}
			}
		}
		// Compute all new stacks first and apply them only if the cut's checks still hold.
		if (changed && cut.quoteStill.getAsBoolean() && !event.isCanceled() && cut.frameCurrent.getAsBoolean()) {
			for (int index = 0; index < raised.length; index++) {
				if (raised[index] != null) {
					// Each entity gets the raised copy; the original source stack is not shrunk or
					// grown.
					originals.get(index).setItem(raised[index]);
				}
			}
		}
	}

	static boolean oreBlock(final ItemStack stack) {
		return stack.getItem() instanceof BlockItem item
				&& item.getBlock().defaultBlockState().is(Tags.Blocks.ORES);
	}

	public static int raisedCount(final int before, final int maxStack, final int roll) {
		// Uses a 20 percent bonus, the size of one rank step.
		return raisedCount(before, maxStack, roll, RECOVERY_PERCENT_PER_RANK);
	}

	/**
	 * Raises {@code before} by {@code percent}. The whole part of the bonus is always granted; one
	 * more item is granted when {@code roll * 20} is below the fractional remainder. The result stays
	 * between {@code before} and {@code maxStack}.
	 */
	public static int raisedCount(final int before, final int maxStack, final int roll,
			final int percent) {
		// roll must lie from 0 to 4, matching the nextInt(5) draw in drops.
		if (before < 1
				|| maxStack < 1
				|| roll < 0
				|| roll > 4
				|| percent < 0
				|| percent % RECOVERY_PERCENT_PER_RANK != 0) {
			throw new IllegalArgumentException("Invalid motor harvest count input");
		}
		final int numerator = before * percent;
		final int whole = numerator / 100;
		// Example: before 3 at 60 percent gives numerator 180, whole 1 and remainder 80. Rolls 0
		// to 3 give 0, 20, 40 and 60, all below 80, so extra is 2. Roll 4 gives 80, which is not
		// below, so extra is 1.
		final int extra = whole + (roll * 20 < numerator % 100 ? 1 : 0);
		// The result is capped at maxStack but never drops below before; for example, 64 with a
		// max of 64 stays 64.
		return Math.max(before, Math.min(maxStack, before + extra));
	}

	static final class Scope implements AutoCloseable {
		private final Cut old;

		private Scope(final Cut old) {
			this.old = old;
		}

		@Override
		public void close() {
			// A null previous cut means the thread had none, so the entry is removed rather than
			// set to null.
			if (old == null) ACTIVE.remove();
			else ACTIVE.set(old);
		}
	}
}
