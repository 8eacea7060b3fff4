package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.player.ArrowLooseEvent;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Die Stellen im Ablauf von Entitäten und Spielern, an denen Ereignisse auf den Spiel-Bus gehen:
 *  das Ende eines Gebrauchs und das Loslassen der Sehne. */
public final class EventHooks {
    private EventHooks() {
    }

    /** Ende des Gebrauchs: der Ergebnisstapel, wie ihn die Zuhörer hinterlassen. */
    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        return NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(entity, item, duration, result)).getResultStack();
    }

    /** Loslassen der Sehne: die Spannung, oder -1, wenn nichts fliegt. */
    public static int onArrowLoose(ItemStack bow, Level level, Player player, int charge) {
        var event = NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, bow, level, charge, true));
        return event.isCanceled() ? -1 : event.getCharge();
    }
}
