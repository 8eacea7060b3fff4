/*
 * Turns an empty glass bottle into the murky water item when a sneaking player without infinite
 * materials targets a still water source block, but only if that item is registered. collect first
 * runs early rejections on the player, the target position, the block and the held stack. Only
 * after all of these pass does it touch the inventory. A per-player record of the last paying game
 * tick allows at most one fill per tick, and all work runs on the server thread.
 */
package com.ixnovik.survival.water;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Optional collection of murky water: a sneaking player holding an empty glass bottle in the main
 * hand fills it from a water source block, receiving b7_gear:murky_water when that item exists.
 */
public final class OpenWaterBottleCollection {
	private static final Identifier MURKY_WATER =
			Identifier.fromNamespaceAndPath("b7_gear", "murky_water");
	/**
	 * Game tick of each player's last successful fill. Weak keys let an entry vanish once its
	 * player object is no longer referenced. It is only used by collect, after that method's
	 * server-thread check.
	 */
	private static final Map<ServerPlayer, Long> LAST_COLLECTION = new WeakHashMap<>();

	private OpenWaterBottleCollection() {}

	public static boolean enabled() {
		return BuiltInRegistries.ITEM.getOptional(MURKY_WATER).isPresent();
	}

	/**
	 * Accepts only a plain glass bottle; a bottle whose components differ from the default
	 * instance, such as a renamed one, is rejected.
	 */
	public static boolean isEmptyGlassBottle(ItemStack stack) {
		return stack.is(Items.GLASS_BOTTLE)
				&& ItemStack.isSameItemSameComponents(stack, Items.GLASS_BOTTLE.getDefaultInstance());
	}

	/** Returns true when a bottle was actually filled. */
	public static boolean collect(ServerPlayer player, BlockHitResult hit) {
		var level = player.level();
		// Reject the request unless the player is live, on the server thread, allowed to build and
		// has no container open other than the own inventory.
		if (hit == null || hit.isWorldBorderHit() || !level.getServer().isSameThread()
				|| !player.isAlive() || player.isRemoved() || player.hasDisconnected()
				|| player.isUsingItem() || !player.mayBuild()
				|| player.containerMenu != player.inventoryMenu
				|| level.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return false;
		BlockPos target = hit.getBlockPos();
		// The target must be loaded, inside the world's height range and border, outside spawn
		// protection, and open to this player, so a remote or protected block is never read.
		if (!level.isLoaded(target) || !level.isInWorldBounds(target)
				|| !level.getWorldBorder().isWithinBounds(target)
				|| level.getServer().isUnderSpawnProtection(level, target, player)
				|| !level.mayInteract(player, target)) return false;
		BlockState state = level.getBlockState(target);
		FluidState fluid = state.getFluidState();
		// Requires a still source of the water block itself; flowing water fails the source test
		// and a waterlogged block fails the block test.
		if (!state.is(Blocks.WATER) || !fluid.is(FluidTags.WATER) || !fluid.isSource()) return false;
		ItemStack held = player.getMainHandItem();
		// At most one collection per player and game tick.
		if (!player.isShiftKeyDown() || !isEmptyGlassBottle(held) || player.hasInfiniteMaterials()
				|| player.isSpectator()
				|| LAST_COLLECTION.getOrDefault(player, Long.MIN_VALUE) == level.getGameTime()) return false;
		// The item is looked up live so the feature stays optional; no bottle is consumed before it
		// is known to exist.
		Item item = BuiltInRegistries.ITEM.getOptional(MURKY_WATER).orElse(null);
		if (item == null) return false;
		var reward = new ItemStack(item);
		// A single bottle is swapped for the reward in place, so a full inventory never blocks the
		// last bottle.
		if (held.getCount() == 1) player.setItemInHand(InteractionHand.MAIN_HAND, reward);
		else {
			// From a stack, the reward is added first and the bottle is shrunk only once that
			// succeeds. With 4 bottles and no room, nothing changes and false is returned; with
			// room, 3 bottles remain.
			if (!player.getInventory().add(reward)) {
				player.sendOverlayMessage(
						Component.translatable("message.b7_survival.water_bottle.no_space"));
				return false;
			}
			held.shrink(1);
		}
		player.getInventory().setChanged();
		// Recorded only after a successful fill, so a rejected attempt does not block a retry in
		// the same tick.
		LAST_COLLECTION.put(player, level.getGameTime());
		// A null player argument makes the sound audible to every nearby player, the collector
		// included.
		level.playSound(null, player.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS,
				1, 1);
		return true;
	}
}
