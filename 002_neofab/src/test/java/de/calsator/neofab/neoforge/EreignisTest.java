package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import net.minecraft.core.BlockPos;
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
}
