package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.NeoFab;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class EreignisTest {
    @Test
    void lauscherErsetztDasErgebnisUndVerhindertDenAbbauDerHakenLiestBeidesZurueck() {
        var suppe = new ItemStack(Items.BEETROOT_SOUP);
        var schale = new ItemStack(Items.BOWL);
        var stelle = new BlockPos(1, 64, 2);
        NeoForge.EVENT_BUS.addListener(LivingEntityUseItemEvent.Finish.class, e -> {
            if (e.getItem() == suppe) e.setResultStack(schale);
        });
        NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, e -> e.setCanceled(e.getPos() == stelle));

        // Wo b7_survival das Ende eines Gebrauchs meldet und wo NeoFab den Abbau eines Blocks meldet.
        assertSame(schale, EventHooks.onItemUseFinish(null, suppe, 0, ItemStack.EMPTY));
        assertTrue(CommonHooks.fireBlockBreak(null, null, null, stelle, null).isCanceled());
    }

    @Test
    void nachDemStartVerweigertFabricEinenVonDerModAufNullGesenktenSchaden() {
        var opfer = spieler();
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> {
            if (e.getEntity() == opfer) e.setAmount(0);
        });
        NeoFab.start();

        assertFalse(ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(opfer, null, 4));
        assertTrue(ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(spieler(), null, 4));
    }

    private static ServerPlayer spieler() {
        return new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "probe"), ClientInformation.createDefault());
    }
}
