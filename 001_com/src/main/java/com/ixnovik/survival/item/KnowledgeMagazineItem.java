/*
 * Readable item tied to one KnowledgeSeries. Using it on a block first tries publication
 * placement. Using it in the air starts only if completed reading is supported. When the use
 * finishes for a non-spectator server player, a MagazineReadScope and a read permit must both be
 * obtained before the stack is consumed. Only an observed read credits the series through
 * KnowledgeService and awards the consumed copy.
 */
package com.ixnovik.survival.item;

import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.knowledge.MagazineReadScope;
import com.ixnovik.survival.publication.PublicationPlacementService;
import com.ixnovik.survival.publication.PublicationReadingRewards;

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

/** Readable magazine for one knowledge series. */
public final class KnowledgeMagazineItem extends Item {
	private final KnowledgeSeries series;

	public KnowledgeMagazineItem(KnowledgeSeries series, Properties properties) {
		super(properties);
		this.series = Objects.requireNonNull(series, "series");
	}

	public KnowledgeSeries series() {
		return series;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		InteractionResult placement = PublicationPlacementService.tryPlace(context);
		// PASS means placement did not apply, so the default block use runs instead.
		return placement == InteractionResult.PASS ? super.useOn(context) : placement;
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// FAIL keeps the use from starting at all when the held stack cannot complete a read.
		if (!PublicationReadingRewards.supportsCompletedRead(player.getItemInHand(hand))) {
			return InteractionResult.FAIL;
		}
		return super.use(level, player, hand);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		// Each failed guard returns the stack untouched, so nothing is consumed.
		if (!(entity instanceof ServerPlayer player) || player.isSpectator()
				|| stack.isEmpty() || !stack.is(this) || !stack.has(DataComponents.CONSUMABLE)) {
			return stack;
		}
		if (!PublicationReadingRewards.supportsCompletedRead(stack)) {
			return stack;
		}
		// try-with-resources closes the scope on every return path and on exceptions; a null scope
		// means reading cannot go ahead.
		try (MagazineReadScope read = MagazineReadScope.open(player, level, stack)) {
			if (read == null) {
				return stack;
			}
			Optional<PublicationReadingRewards.ReadPermit> permit =
					PublicationReadingRewards.prepareRead(player, stack);
			if (permit.isEmpty()) {
				return stack;
			}
			PublicationReadingRewards.ReadPermit readPermit = permit.orElseThrow();
			// The scope must accept the permit before super consumes the stack.
			if (!read.ready(readPermit)) {
				return stack;
			}
			ItemStack finished = super.finishUsingItem(stack, level, entity);
			if (readPermit.observedRead(player, finished)) {
				// The count is read from the stack super returned, that is, after consumption.
				int completedCopies = finished.getCount();
				try {
					KnowledgeService.readMagazine(player, series, read, readPermit, finished);
				} finally {
					PublicationReadingRewards.awardConsumedCopy(
							player, readPermit, completedCopies);
				}
			}
			return finished;
		}
	}
}
