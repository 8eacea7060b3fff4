/*
 * Calls NeoFab's hook methods directly and checks that their results reflect listeners on
 * NeoForge.EVENT_BUS. The cases cover replacing an item-use result, cancelling block breaks,
 * incoming damage, death and attacks, reducing damage, and reporting the placed block state. Each
 * listener filters by identity (==) on its entity, stack or position, so it affects only its own
 * test's objects even though the bus is shared.
 */
package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class EreignisTest {
    @Test
    void lauscherErsetztDasErgebnisUndVerhindertDenAbbauDerHakenLiestBeidesZurueck() {
        var suppe = new ItemStack(Items.BEETROOT_SOUP);
        var schale = new ItemStack(Items.BOWL);
        var stelle = new BlockPos(1, 64, 2);
        NeoForge.EVENT_BUS.addListener(LivingEntityUseItemEvent.Finish.class, e -> {
            // Identity check: only this exact stack is replaced, and any other beetroot soup stack
            // passes through unchanged.
            if (e.getItem() == suppe) e.setResultStack(schale);
        });
        // Because == is used, only this BlockPos instance is cancelled; an equal position built
        // elsewhere is not.
        NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, e -> e.setCanceled(e.getPos() == stelle));

        // Wo b7_survival das Ende eines Gebrauchs meldet und wo NeoFab den Abbau eines Blocks meldet.
        assertSame(schale, EventHooks.onItemUseFinish(null, suppe, 0, ItemStack.EMPTY));
        // fireBlockBreak returns the event itself, so isCanceled reads the listener's decision.
        assertTrue(CommonHooks.fireBlockBreak(null, null, null, stelle, null).isCanceled());
    }

    /** Was die Haken in hurtServer, actuallyHurt, die und Player.attack dem Spiel sagen: abgebrochener Schaden,
     *  Tod oder Angriff hält es an; die Menge, die das Ereignis lässt, ist der Schaden. */
    @Test
    void abgebrochenerSchadenTodOderAngriffHaeltDasSpielAnDieGelasseneMengeGilt() {
        var opfer = spieler();
        var anderer = spieler();
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> e.setCanceled(e.getEntity() == opfer));
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Pre.class, e -> {
            if (e.getEntity() == anderer) e.setNewDamage(e.getNewDamage() / 2);
        });
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, e -> e.setCanceled(e.getEntity() == opfer));
        NeoForge.EVENT_BUS.addListener(AttackEntityEvent.class, e -> e.setCanceled(e.getTarget() == opfer));

        // onEntityIncomingDamage returns true when the event was cancelled: true for opfer, false
        // for anderer, whose event no listener cancels.
        assertTrue(CommonHooks.onEntityIncomingDamage(opfer, new DamageContainer(opfer, null, 4)));
        assertFalse(CommonHooks.onEntityIncomingDamage(anderer, new DamageContainer(anderer, null, 4)));
        // Worked case: the container starts at 4, the Pre listener halves it for anderer, and
        // onLivingDamagePre returns the new damage, 2.0.
        assertEquals(2.0F, CommonHooks.onLivingDamagePre(anderer, new DamageContainer(anderer, null, 4)));
        // onLivingDeath likewise returns true when cancelled, which tells the game that the death
        // of opfer is stopped.
        assertTrue(CommonHooks.onLivingDeath(opfer, null));
        assertFalse(CommonHooks.onLivingDeath(anderer, null));
        // Unlike the damage and death hooks, onPlayerAttackTarget returns whether the attack may
        // proceed, and its second argument is the target. Attacking opfer is cancelled and yields
        // false, while attacking anderer yields true.
        assertFalse(CommonHooks.onPlayerAttackTarget(anderer, opfer));
        assertTrue(CommonHooks.onPlayerAttackTarget(opfer, anderer));
    }

    @Test
    void setzenMeldetDenGesetztenZustand() {
        var welt = new Level(Level.OVERWORLD, false);
        var stelle = new BlockPos(0, 65, 0);
        // Gravel goes below first, and the snapshot of stelle is taken before the stone is placed
        // there.
        welt.setBlock(stelle.below(), Blocks.GRAVEL.defaultBlockState(), 3);
        var davor = BlockSnapshot.create(Level.OVERWORLD, welt, stelle);
        welt.setBlock(stelle, Blocks.STONE.defaultBlockState(), 3);
        List<BlockState> gemeldet = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(BlockEvent.EntityPlaceEvent.class, e -> gemeldet.add(e.getState()));

        // The event reports the state now in the level at the snapshot's position, which is stone,
        // not what the snapshot captured earlier.
        EventHooks.onBlockPlace(null, davor, Direction.UP);

        assertEquals(List.of(Blocks.STONE.defaultBlockState()), gemeldet);
    }

    private static ServerPlayer spieler() {
        return new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "probe"), ClientInformation.createDefault());
    }
}
