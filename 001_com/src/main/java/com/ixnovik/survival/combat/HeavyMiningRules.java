/*
 * Decides whether a block hit goes through the heavy-mining path and which profile applies to it.
 * resolve reuses HeavyAttackRules.resolve first. When that refuses an item, it falls back to TOOL
 * for anything mechanical, so items excluded from combat heavy attacks, such as the chainsaw or a
 * trident, can still mine.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.weapon.WeaponProfileResolver;
import com.ixnovik.survival.weapon.WeaponResolution;
import com.ixnovik.survival.weaponmod.ToolBreakage;

import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class HeavyMiningRules {

    /**
     * Registry ids that always count as mechanical, even without a tool component.
     */
    private static final Set<Identifier> SPECIAL_TOOLS = Set.of(
            Identifier.parse("b7_gear:chainsaw"),
            Identifier.parse("b7_survival:auger"),
            Identifier.parse("b7_furniture:wrench"),
            Identifier.parse("b7_gear:fire_extinguisher")
    );

    private HeavyMiningRules() {
    }

    /**
     * All of these must hold: a block hit inside the world border, within the player's interaction
     * range with no extra margin, and in a loaded chunk. The block must not be air, must not have
     * a negative destroy speed, and must have a block HP profile, and the held stack must resolve
     * to a profile.
     */
    public static boolean managedBlock(Player player, BlockHitResult hit, ItemStack stack) {
        Level level = player.level();
        BlockPos pos = hit.getBlockPos();
        if (hit.getType() != HitResult.Type.BLOCK || hit.isWorldBorderHit()
                || !player.isWithinBlockInteractionRange(pos, 0.0) || !level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.getDestroySpeed(level, pos) >= 0.0F
                && BlockHpProfiles.resolve(state, level, pos) != null && resolve(stack) != null;
    }

    /**
     * Returns null, not an empty Optional, when the item cannot mine.
     */
    static HeavyAttackProfile resolve(ItemStack stack) {
        if (stack.isEmpty()) return HeavyAttackRules.FIST;
        // Checked here as well because the mechanical fallback below would otherwise give a broken
        // tool the TOOL profile.
        if (ToolBreakage.broken(stack)) return null;
        Optional<HeavyAttackProfile> combat = HeavyAttackRules.resolve(stack);
        if (combat.isPresent()) return combat.orElseThrow();
        Item item = stack.getItem();
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        boolean mechanical = stack.has(DataComponents.TOOL)
                || item instanceof ProjectileWeaponItem || item instanceof TridentItem
                || SPECIAL_TOOLS.contains(key)
                || WeaponProfileResolver.resolve(stack).status() == WeaponResolution.Status.ACTIVE
                || MeleeReferences.forStack(stack).isPresent();
        return mechanical || arsenalGun(item) ? HeavyAttackRules.TOOL : null;
    }

    /**
     * Matches the gun class by its name while walking superclasses up to, but excluding, Item, so
     * subclasses of that gun also count.
     */
    private static boolean arsenalGun(Item item) {
        for (Class<?> current = item.getClass(); current != null && current != Item.class;
                current = current.getSuperclass()) {
            if ("de.ixvenia.b7arsenal.core.item.GunItem".equals(current.getName())) return true;
        }
        return false;
    }
}
