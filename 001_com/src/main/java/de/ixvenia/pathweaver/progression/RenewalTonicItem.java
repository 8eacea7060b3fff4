/*
 * The renewal tonic: drinking it resets the character's skill tree and returns every spent level
 * point. The reset is two-phase through CharacterProgressionOwner: when the drink finishes, a
 * NativeFinish frame is opened, the reset is prepared against the exact stack in the used hand,
 * one tonic is consumed, and only then is the prepared tree committed. The frame is closed on
 * every path, and an unconfirmed consumption holds the player.
 */
package de.ixvenia.pathweaver.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public class RenewalTonicItem extends Item {
    static final int DRINK_TICKS = 32;
    /** The finish frame currently running per player; server thread only. */
    private static final Map<UUID, NativeFinish> FINISHES = new HashMap<>();

    public RenewalTonicItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return DRINK_TICKS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) return stack;
        NativeFinish finish = new NativeFinish(player);
        // A finish already running for this player (a nested use) is refused, not replaced.
        if (FINISHES.putIfAbsent(player.getUUID(), finish) != null) return stack;
        CharacterTreeResetPolicy.Code code;
        try {
            code = CharacterProgressionOwner.prepareResetTonic(player, stack, finish);
            if (code == CharacterTreeResetPolicy.Code.PREPARED) {
                code = CharacterProgressionOwner.completeResetTonic(player, finish);
            }
        } finally {
            CharacterProgressionOwner.closeResetTonic(finish);
            FINISHES.remove(player.getUUID(), finish);
        }
        if (code == CharacterTreeResetPolicy.Code.COMMITTED) {
            ProgressionService.applyAllAttributeModifiers(player);
            CharacterProgressionOwner.syncExisting(player);
        }
        player.sendSystemMessage(Component.translatable("message.b7_skills.renewal_tonic."
                + code.name().toLowerCase(java.util.Locale.ROOT)));
        return finish.debitStarted ? player.getItemInHand(finish.hand) : stack;
    }

    /** True only inside the finish frame opened for this player object. */
    static boolean currentFrame(ServerPlayer player, NativeFinish finish) {
        return finish != null && finish.player == player && FINISHES.get(player.getUUID()) == finish;
    }

    /** The hand still holds exactly this tonic stack, with at least one tonic in it. */
    static boolean exactFinish(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        return hand != null && player.getItemInHand(hand) == stack && !stack.isEmpty()
                && stack.getItem() instanceof RenewalTonicItem;
    }

    /** Before the debit: the prepared hand still holds the prepared stack, unchanged since preparation. */
    static boolean unchangedFinalHand(ServerPlayer player, NativeFinish finish) {
        return exactFinish(player, finish.stack, finish.hand) && ItemStack.matches(finish.stack, finish.itemBefore);
    }

    /** After the debit: exactly one tonic fewer than at preparation, and nothing else about the stack changed. */
    static boolean exactDebit(ServerPlayer player, NativeFinish finish) {
        if (finish.stack == null || finish.itemBefore == null) return false;
        boolean sameStack = player.getItemInHand(finish.hand) == finish.stack
                || (finish.stack.isEmpty() && player.getItemInHand(finish.hand).isEmpty());
        return sameStack && finish.stack.getCount() == finish.itemBefore.getCount() - 1;
    }

    static void clearFinishSessions() {
        FINISHES.clear();
    }

    /** One tonic finish: what was prepared, and how far consumption and commit got. */
    static final class NativeFinish {
        final ServerPlayer player;
        boolean ownsWriter;
        CharacterProgressionStorage before;
        CharacterProgressionStorage next;
        InteractionHand hand;
        ItemStack stack;
        ItemStack itemBefore;
        boolean debitStarted;
        boolean confirmed;

        NativeFinish(ServerPlayer player) {
            this.player = player;
        }
    }
}
