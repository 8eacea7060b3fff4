package com.ixnovik.survival.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookSeries;

import de.ixvenia.pathweaver.progression.QuietPresenceTest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A player's bow shot through the stand-in's BowItem.releaseUsing (a crossbow's through its charge and
 *  CrossbowItem.performShooting) and the arrow's flight, as the unseen bow, night bow and bow book
 *  mixins and NeoFab's hooks join them. */
public class BowShotTest {
    @Test
    void anUnseenOpeningArchersFullDrawPutsAConfirmedReceiptOnItsArrow() {
        var programm = new Programm();
        var player = unseenOpening(archer(programm, "stalker"));

        var arrow = shoot(programm, player);

        // Every step of the shot matched, so its claim was confirmed (an unconfirmed one is invalidated).
        var receipt = ((UnseenBowAccess) arrow).dtc$unseenReceipt();
        assertNotNull(receipt);
        assertTrue(receipt.usable());
    }

    @Test
    void anUnseenOpeningArchersChargedCrossbowShotPutsAConfirmedReceiptOnItsArrow() {
        var programm = new Programm();
        var player = unseenOpening(archer(programm, "sniper"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CROSSBOW));

        // Used uncharged, it charges; let go after its 25 ticks, it loads an arrow; used charged, it shoots.
        Programm.benutzen(player, InteractionHand.MAIN_HAND);
        programm.ticks(25);
        Programm.loslassen(player);
        Programm.benutzen(player, InteractionHand.MAIN_HAND);

        var receipt = ((UnseenBowAccess) shot(programm)).dtc$unseenReceipt();
        assertNotNull(receipt);
        assertTrue(receipt.usable());
        assertEquals(15, player.getInventory().getItem(9).getCount());
    }

    @Test
    void atNightTheNightBowReaderHitsAMobForATenthOfTheArrowsDamageMore() {
        var programm = new Programm();
        programm.level.setDayTime(14_000L);
        var player = archer(programm, "nightwalker");
        learn(programm, player, new SpecialBookId(SpecialBookSeries.NACHTPFAD, 5));
        var zombie = zombie(programm);

        shoot(programm, player);
        programm.ticks(1);

        // Three blocks a tick times the base damage 2 is 6; the night bow adds a tenth of it.
        assertEquals(20.0F - 6.6F, zombie.getHealth(), 0.001F);
    }

    @Test
    void anArrowThatStruckABlockLosesTheBowBooksBonus() {
        var programm = new Programm();
        var player = archer(programm, "marksman");
        learn(programm, player, new SpecialBookId(SpecialBookSeries.BOGENMASS, 3));
        var zombie = zombie(programm);
        var wall = new BlockPos(0, 65, 2);
        programm.level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);

        var arrow = shoot(programm, player);
        programm.ticks(1);
        programm.level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        arrow.setDeltaMovement(0.0, 0.0, 3.0);
        programm.ticks(1);
        assertEquals(14.0F, zombie.getHealth(), 0.001F);

        zombie.setHealth(20.0F);
        shoot(programm, player);
        programm.ticks(1);
        // A tracked arrow's 6 and the book's 6 % of it against a target at full health.
        assertEquals(20.0F - 6.36F, zombie.getHealth(), 0.001F);
    }

    /** An archer at the origin looking along +z, a bow in hand and arrows in the inventory. */
    public static ServerPlayer archer(Programm programm, String name) {
        var player = programm.beitreten(name);
        player.setPos(0.5, 64, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        player.getInventory().setItem(9, new ItemStack(Items.ARROW, 16));
        return player;
    }

    public static Zombie zombie(Programm programm) {
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        zombie.setPos(0.5, 64, 3.5);
        programm.level.addFreshEntity(zombie);
        return zombie;
    }

    /** A full draw (20 ticks) let go. */
    public static Arrow shoot(Programm programm, ServerPlayer player) {
        Programm.benutzen(player, InteractionHand.MAIN_HAND);
        programm.ticks(20);
        Programm.loslassen(player);
        return shot(programm);
    }

    /** The arrow shot this tick. */
    private static Arrow shot(Programm programm) {
        return programm.level.getEntitiesOfClass(Arrow.class, new AABB(-8, 56, -8, 8, 72, 8),
                shot -> !shot.isRemoved() && shot.tickCount == 0).getFirst();
    }

    /** Level 3 with the unseen opening bought. */
    private static ServerPlayer unseenOpening(ServerPlayer player) {
        QuietPresenceTest.learn(player, "combat_attribute", "unseen_opening");
        return player;
    }

    /** The archer reads the volume, held in the off hand, to the end. */
    public static void learn(Programm programm, ServerPlayer player, SpecialBookId id) {
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SPECIAL_BOOKS.get(id).get()));
        programm.aufbrauchen(player, InteractionHand.OFF_HAND);
    }
}
