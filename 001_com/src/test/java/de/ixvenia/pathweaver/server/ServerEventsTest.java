/*
 * Exercises the skill system's server event handlers on a Programm test server. Each test first
 * gives a player legacy skills at their top rank through ranked. It then either posts a damage or
 * experience event and reads the changed amount, or runs level ticks and reads health or item
 * wear. Every damage test starts from a 4.0 point hit built by hit.
 */
package de.ixvenia.pathweaver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerXpEvent;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Weapon;

import org.junit.jupiter.api.Test;

class ServerEventsTest {
    @Test
    void aRankedAttackerHitsHarderInMeleeAndWithArrowsButNotBoth() {
        var programm = new Programm();
        var attacker = ranked(programm.beitreten("archer"), Skill.IRON_HAND, Skill.FAR_MARK);
        var zombie = new Zombie(EntityTypes.ZOMBIE, programm.level);
        // A free-standing arrow entity with its own EntityType serves as the direct source, so the
        // second hit is an arrow attack by the attacker rather than a melee one.
        var arrow = new Arrow(new EntityType<>("arrow", Arrow::new, 0.5F, 0.5F), programm.level);

        // With both skills the same 4.0 hit becomes 13.0 in melee but only 6.0 from an arrow, so
        // each bonus applies only to its own kind of attack.
        assertEquals(13.0F, hit(zombie, programm.level.damageSources().playerAttack(attacker)), 1e-4F);
        assertEquals(6.0F, hit(zombie, new DamageSource(DamageTypes.ARROW, arrow, attacker)), 1e-4F);
    }

    @Test
    void brightHarvestAddsHalfOfEachGainButLeavesLossesAlone() {
        var player = ranked(new Programm().beitreten("gatherer"), Skill.BRIGHT_HARVEST);

        // A gain of 4 becomes 6, half of 4 added on top, while a loss of 4 passes through
        // unchanged.
        assertEquals(6, Programm.post(new PlayerXpEvent.XpChange(player, 4)).getAmount());
        assertEquals(-4, Programm.post(new PlayerXpEvent.XpChange(player, -4)).getAmount());
    }

    @Test
    void mendingPulseHealsOnItsIntervalOnlyWhileFed() {
        var programm = new Programm();
        var player = ranked(programm.beitreten("mender"), Skill.MENDING_PULSE);
        // Health starts below the maximum so that a heal of one point can show.
        player.setHealth(10.0F);

        // The level counts each tick before the player's tick ends: 40 + 1 is off the interval, 39 + 1 on it.
        player.tickCount = 40;
        programm.ticks(1);
        assertEquals(10.0F, player.getHealth());
        player.tickCount = 39;
        programm.ticks(1);
        assertEquals(11.0F, player.getHealth());
        // With no food left, the same on-interval tick heals nothing.
        player.getFoodData().setFoodLevel(0);
        player.tickCount = 39;
        programm.ticks(1);
        assertEquals(11.0F, player.getHealth());
    }

    @Test
    void temperedEdgeTakesBackPartOfTheWearOfTheHeldWeaponButNotOfANewOne() {
        var programm = new Programm();
        var player = ranked(programm.beitreten("smith"), Skill.TEMPERED_EDGE);
        var weapon = weapon();
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        // This tick lets the handler see the weapon as held before it wears. The replacement below
        // is first seen with its wear already at 40 and keeps all of it.
        programm.ticks(1);

        weapon.setDamageValue(40);
        programm.ticks(1);
        // Restoring is random, so the test only asserts that some of the wear was taken back.
        assertTrue(weapon.getDamageValue() < 40, "some of 40 points restored at a one-in-two chance each");
        var replacement = weapon();
        replacement.setDamageValue(40);
        player.setItemInHand(InteractionHand.MAIN_HAND, replacement);
        programm.ticks(1);
        assertEquals(40, replacement.getDamageValue());
    }

    private static ItemStack weapon() {
        // An iron ingot is made damageable, with a maximum of 100 and no wear, and is given a
        // Weapon component so it is handled as a weapon.
        var stack = new ItemStack(Items.IRON_INGOT);
        stack.set(DataComponents.MAX_DAMAGE, 100);
        stack.set(DataComponents.DAMAGE, 0);
        stack.set(DataComponents.WEAPON, new Weapon(1, 0.0F));
        return stack;
    }

    private static float hit(Zombie victim, DamageSource source) {
        return Programm.post(new LivingIncomingDamageEvent(victim, new DamageContainer(victim, source, 4.0F))).getAmount();
    }

    /** A character owner with the given legacy skills at their highest rank. */
    private static ServerPlayer ranked(ServerPlayer player, Skill... skills) {
        var ranks = new ProgressionData();
        // The result of withLevel is kept for the next round, so the ranks of all given skills add
        // up.
        for (Skill skill : skills) ranks = ranks.withLevel(skill, skill.maxLevel());
        player.setData(ModAttachments.CHARACTER_PROGRESSION.get(), CharacterProgressionStorage.owned(
                CharacterOwnerData.migrate(new CharacterProgressionData(), ranks)));
        return player;
    }
}
