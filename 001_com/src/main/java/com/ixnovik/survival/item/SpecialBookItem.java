/*
 * Readable item bound to one SpecialBookId. Using it on a block tries publication placement first.
 * Using it in the air starts only when completed reading is supported. On finishing, a server
 * player who is not a spectator needs a read permit before the stack is consumed. An observed read
 * then calls SpecialBookService.read with the bound id and awards the consumed copy.
 */
package com.ixnovik.survival.item;

import com.ixnovik.survival.publication.PublicationPlacementService;
import com.ixnovik.survival.publication.PublicationReadingRewards;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookService;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Readable book bound to one special book id. */
public final class SpecialBookItem extends Item {
	private final SpecialBookId bookId;

	public SpecialBookItem(SpecialBookId bookId, Properties properties) {
		super(properties);
		this.bookId = Objects.requireNonNull(bookId, "bookId");
	}

	public SpecialBookId bookId() {
		return bookId;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		InteractionResult result = PublicationPlacementService.tryPlace(context);
		// A non-PASS placement result wins; only PASS falls through to the default block use.
		return result != InteractionResult.PASS ? result : super.useOn(context);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!PublicationReadingRewards.supportsCompletedRead(
				player.getItemInHand(hand))) {
			return InteractionResult.FAIL;
		}
		return super.use(level, player, hand);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
		// Any failed guard returns the stack unchanged, without consuming it or granting anything.
		if (!(user instanceof ServerPlayer player) || player.isSpectator()
				|| stack.isEmpty() || !stack.is(this) || !stack.has(DataComponents.CONSUMABLE)) {
			return stack;
		}
		if (!PublicationReadingRewards.supportsCompletedRead(stack)) {
			return stack;
		}
		// Unlike the magazine, no read scope is opened; the permit alone gates consumption.
		Optional<PublicationReadingRewards.ReadPermit> permit =
				PublicationReadingRewards.prepareRead(player, stack);
		if (permit.isEmpty()) {
			return stack;
		}
		PublicationReadingRewards.ReadPermit readPermit = permit.orElseThrow();

		ItemStack finished = super.finishUsingItem(stack, level, user);
		if (readPermit.observedRead(player, finished)) {
			// The count comes from the stack after super has consumed it.
			int completedCopies = finished.getCount();
			try {
				SpecialBookService.read(player, bookId);
			} finally {
				PublicationReadingRewards.awardConsumedCopy(
						player, readPermit, completedCopies);
			}
		}
		return finished;
	}
}
