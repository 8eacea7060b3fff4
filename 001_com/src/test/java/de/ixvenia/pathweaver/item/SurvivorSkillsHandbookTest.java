package de.ixvenia.pathweaver.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixnovik.survival.Programm;

import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.ServerSettingsPayload;
import de.ixvenia.pathweaver.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SurvivorSkillsHandbookTest {
    @Test
    void usingTheHandbookOpensTheProgressionMenuAndSendsTheJumpCap() {
        var programm = new Programm();
        var player = programm.beitreten("reader");
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.PATHWEAVER_CODEX.get()));

        Programm.benutzen(player, InteractionHand.OFF_HAND);

        assertInstanceOf(ProgressionMenu.class, player.containerMenu);
        var settings = (ServerSettingsPayload) ServerPlayNetworking.sent().stream()
                .map(ServerPlayNetworking.Sent::payload).filter(ServerSettingsPayload.class::isInstance)
                .reduce((first, last) -> last).orElseThrow();
        assertEquals(ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble(), settings.jumpMultiplierCap());
    }
}
