package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.player.ArrowLooseEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Die Stellen im Ablauf von Entitäten und Spielern, an denen Ereignisse auf den Spiel-Bus gehen:
 *  das Ende eines Gebrauchs, das Loslassen der Sehne, ein Geräusch in der Welt und das Setzen von Blöcken. */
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

    /** Ein Geräusch an einer Stelle: das Ereignis, wie es die Zuhörer hinterlassen. */
    public static PlayLevelSoundEvent.AtPosition onPlaySoundAtPosition(Vec3 pos, Level level, Holder<SoundEvent> sound,
                                                                       SoundSource source, float volume, float pitch) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(level, pos, sound, source, volume, pitch));
    }

    /** Ein Geräusch an einer Entität: das Ereignis, wie es die Zuhörer hinterlassen. */
    public static PlayLevelSoundEvent.AtEntity onPlaySoundAtEntity(Entity entity, Holder<SoundEvent> sound,
                                                                   SoundSource source, float volume, float pitch) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(entity, sound, source, volume, pitch));
    }

    /** Eine Entität hat einen Block gesetzt, an die Seite {@code direction} des Blocks davor; true, wenn abgebrochen. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        var gegen = blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, gegen, entity)).isCanceled();
    }

    /** Eine Entität hat mehrere Blöcke auf einmal gesetzt; true, wenn abgebrochen. */
    public static boolean onMultiBlockPlace(Entity entity, List<BlockSnapshot> blockSnapshots, Direction direction) {
        var erster = blockSnapshots.get(0);
        var gegen = erster.getLevel().getBlockState(erster.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(blockSnapshots, gegen, entity)).isCanceled();
    }
}
