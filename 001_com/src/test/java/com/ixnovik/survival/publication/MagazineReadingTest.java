package com.ixnovik.survival.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MagazineReadingTest {
    @Test
    void readingAMagazineUsesUpTheCopyAndCreditsItsSeries() {
        var programm = new Programm();
        var player = programm.beitreten("subscriber");
        var entry = ModItems.KNOWLEDGE_MAGAZINES.entrySet().iterator().next();
        var magazine = new ItemStack(entry.getValue().get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, magazine);
        int before = KnowledgeService.points(player, entry.getKey());

        var rest = magazine.getItem().finishUsingItem(magazine, programm.level, player);

        assertEquals(1, rest.getCount());
        assertTrue(KnowledgeService.points(player, entry.getKey()) > before);
    }
}
