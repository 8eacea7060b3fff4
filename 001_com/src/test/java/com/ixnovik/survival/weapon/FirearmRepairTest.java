/*
 * Tests the repair side of managed guns. It covers a repair kit used on an anvil with the gun in
 * the offhand, anvil and grindstone menus that refuse to merge two guns, mending XP that skips a
 * managed gun, and FirearmRepairService's attempt results and IdentityGuard. The in-world tests go
 * through the game's own useItemOn, menus and an ExperienceOrb tick. The last test drives the
 * service directly with a hand-built Attempt, whose claim and repair answers come from its
 * arguments.
 */
package com.ixnovik.survival.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FirearmRepairTest {
    /**
     * The anvil stands two blocks along +Z from the player. The hit is on its north face, the side
     * turned towards the player at z 0.5.
     */
    private static final BlockPos AMBOSS = new BlockPos(0, 64, 2);
    private static final BlockHitResult TREFFER = new BlockHitResult(Vec3.atCenterOf(AMBOSS), Direction.NORTH, AMBOSS, false);

    @Test
    void aKitUsedOnAnAnvilClearsTheWearOfTheGunInTheOffhandForOneKit() {
        var programm = new Programm();
        programm.level.setBlock(AMBOSS, Blocks.ANVIL.defaultBlockState(), 3);
        var player = programm.beitreten("gunsmith");
        player.setPos(0.5, 64, 0.5);
        player.setXRot(30.0F);
        var gun = FirearmDurabilityTest.gun("tacz:ak47", 3);
        FirearmDurabilityStacks.prepare(gun);
        gun.set(DataComponents.DAMAGE, 37);
        // Three kits, so the single use can be seen as a drop to two.
        var kit = new ItemStack(ModItems.FIREARM_REPAIR_KIT.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        player.setItemInHand(InteractionHand.OFF_HAND, gun);

        var result = player.gameMode.useItemOn(player, programm.level, kit, InteractionHand.MAIN_HAND, TREFFER);

        assertEquals(InteractionResult.SUCCESS, result);
        // One kit is spent, the wear is cleared to 0, and the stamp stays at quality 3 with its
        // maximum of 280.
        assertEquals(2, kit.getCount());
        assertEquals(0, gun.get(DataComponents.DAMAGE));
        assertEquals(new FirearmDurabilityData("tacz:ak47", 3, 280, false), gun.get(ModDataComponents.FIREARM_DURABILITY.get()));
        // A gun without wear is not repaired again and costs no kit.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(player, programm.level, kit, InteractionHand.MAIN_HAND, TREFFER));
        assertEquals(2, kit.getCount());
    }

    @Test
    void anAnvilAndAGrindstoneDoNotCombineTwoGunsIntoOneWithTheirWear() {
        var player = new Programm().beitreten("gunsmith");
        // ContainerLevelAccess.NULL gives menus with no block in the world. Ids 1 and 2 only tell
        // the two menus apart.
        var anvil = new AnvilMenu(1, player.getInventory(), ContainerLevelAccess.NULL);
        var grindstone = new GrindstoneMenu(2, player.getInventory(), ContainerLevelAccess.NULL);
        for (var menu : List.of(anvil, grindstone)) {
            var worn = FirearmDurabilityTest.gun("tacz:ak47", 3);
            FirearmDurabilityStacks.prepare(worn);
            worn.set(DataComponents.DAMAGE, 100);
            var spare = FirearmDurabilityTest.gun("tacz:ak47", 3);
            FirearmDurabilityStacks.prepare(spare);
            // Slots 0 and 1 are the inputs and slot 2 is the result. A worn gun next to an unworn
            // one of the same variant must produce nothing.
            menu.getSlot(0).set(worn);
            menu.getSlot(1).set(spare);

            assertTrue(menu.getSlot(2).getItem().isEmpty());
        }
        // A cost of 0 means the anvil would not charge XP for a result either.
        assertEquals(0, anvil.getCost());
    }

    @Test
    void anOrbsMendingPassesOverAManagedGunAndItsRestGoesToThePlayer() {
        var programm = new Programm();
        var player = programm.beitreten("mender");
        // A bare enchantment whose only effect type is REPAIR_WITH_XP, enough to make an item take
        // mending XP.
        var mending = new ItemEnchantments(Map.of(Holder.direct(new Enchantment(Set.of(EnchantmentEffectComponents.REPAIR_WITH_XP))), 1));
        var gun = FirearmDurabilityTest.gun("tacz:ak47", 3);
        FirearmDurabilityStacks.prepare(gun);
        gun.set(DataComponents.DAMAGE, 37);
        gun.set(DataComponents.ENCHANTMENTS, mending);
        // An iron ingot given MAX_DAMAGE becomes damageable. With 40 damage and mending it
        // competes with the gun for the orb.
        var blade = new ItemStack(Items.IRON_INGOT);
        blade.set(DataComponents.MAX_DAMAGE, 100);
        blade.set(DataComponents.DAMAGE, 40);
        blade.set(DataComponents.ENCHANTMENTS, mending);
        player.setItemInHand(InteractionHand.MAIN_HAND, gun);
        player.setItemInHand(InteractionHand.OFF_HAND, blade);
        // The orb holds 30 XP and sits at the player's own position.
        programm.level.addFreshEntity(new ExperienceOrb(programm.level, player.getX(), player.getY(), player.getZ(), 30));

        // The player's next tick touches the orb where it stands.
        programm.ticks(1);

        // Two points of repair a point of XP: 20 of the 30 mend the blade, the other 10 pass the gun by.
        assertEquals(37, gun.getDamageValue());
        assertEquals(0, blade.getDamageValue());
        // The 10 XP left over after the blade's 20 lands on the player.
        assertEquals(10, player.totalExperience);
    }

    @Test
    void aRepairThatFailsAfterItsClaimIsUncertainAndKeepsItsOwnerBlocked() {
        // debit and confirm always succeed here. A failed claim gives UNAVAILABLE, a claim
        // followed by a failed repair gives UNCERTAIN, and both succeeding gives REPAIRED.
        assertEquals(FirearmRepairService.Result.UNAVAILABLE, FirearmRepairService.execute(attempt(false, true)));
        assertEquals(FirearmRepairService.Result.UNCERTAIN, FirearmRepairService.execute(attempt(true, false)));
        assertEquals(FirearmRepairService.Result.REPAIRED, FirearmRepairService.execute(attempt(true, true)));

        var guard = new FirearmRepairService.IdentityGuard<Object>();
        var owner = new Object();
        // The first enter admits the owner and a second is refused while it is held.
        assertTrue(guard.enter(owner));
        assertFalse(guard.enter(owner));
        // Once marked uncertain, leave no longer frees the owner, so the next enter is still
        // refused. A different owner is unaffected.
        guard.uncertain(owner);
        guard.leave(owner);
        assertFalse(guard.enter(owner));
        assertTrue(guard.enter(new Object()));
    }

    private static FirearmRepairService.Attempt attempt(boolean claim, boolean repair) {
        return new FirearmRepairService.Attempt() {
            public boolean claim() { return claim; }
            public boolean debit() { return true; }
            public boolean repair() { return repair; }
            public boolean confirm() { return true; }
        };
    }
}
