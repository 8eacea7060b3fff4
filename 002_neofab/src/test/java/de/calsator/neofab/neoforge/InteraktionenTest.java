package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.neoforge.common.Interaktionen;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

import org.junit.jupiter.api.Test;

class InteraktionenTest {
    @Test
    void abgebrochenerRechtsklickBeendetFabricsBenutzenMitSeinemErgebnis() {
        Interaktionen.anmelden();
        var spieler = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "probe"),
                ClientInformation.createDefault());
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickItem.class, e -> {
            if (e.getEntity() == spieler) {
                e.setCancellationResult(InteractionResult.SUCCESS);
                e.setCanceled(true);
            }
        });

        assertSame(InteractionResult.SUCCESS,
                UseItemCallback.EVENT.invoker().interact(spieler, null, InteractionHand.MAIN_HAND));
    }
}
