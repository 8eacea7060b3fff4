// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

/** An experience orb: a player who touches it, once the pickup delay is over, takes its XP. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() { return value; }

    /**
     * On the server: the XP first mends a damaged item with mending, the player takes the rest and
     * the orb is gone (the stand-in's orbs do not merge).
     */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || player.takeXpDelay != 0) return;
        player.takeXpDelay = 2;
        int rest = player instanceof ServerPlayer serverPlayer ? repairPlayerItems(serverPlayer, value) : value;
        if (rest > 0) player.giveExperiencePoints(rest);
        discard();
    }

    /** Mending: a random damaged item with it is repaired from the XP; what the repair leaves is returned. */
    private int repairPlayerItems(ServerPlayer player, int xp) {
        Optional<EnchantedItemInUse> item = EnchantmentHelper.getRandomItemWith(EnchantmentEffectComponents.REPAIR_WITH_XP, player, ItemStack::isDamaged);
        if (item.isEmpty()) return xp;
        ItemStack stack = item.get().itemStack();
        int durability = EnchantmentHelper.modifyDurabilityToRepairFromXp(player.level(), stack, xp);
        int repaired = Math.min(durability, stack.getDamageValue());
        stack.setDamageValue(stack.getDamageValue() - repaired);
        if (repaired > 0) {
            int rest = xp - repaired * xp / durability;
            if (rest > 0) return repairPlayerItems(player, rest);
        }
        return 0;
    }

    /** One tick of the orb; the stand-in moves and merges nothing. */
    @Override
    public void tick() {
    }
}
