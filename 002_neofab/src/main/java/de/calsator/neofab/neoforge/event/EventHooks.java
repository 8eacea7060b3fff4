package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.ProjectileImpactEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingFallEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingHealEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingKnockBackEvent;
import de.calsator.neofab.neoforge.event.entity.player.ArrowLooseEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerContainerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerXpEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

/** Die Stellen im Ablauf von Entitäten und Spielern, an denen Ereignisse auf den Spiel-Bus gehen:
 *  Gebrauch, Heilen, Fallen, Rückstoß, Bogen, Geschosse, Blöcke setzen, Spieler-Lebenslauf. */
public final class EventHooks {
    private EventHooks() {
    }

    /** Beginn des Gebrauchs: die Dauer, oder -1, wenn er nicht beginnt. */
    public static int onItemUseStart(LivingEntity entity, ItemStack item, InteractionHand hand, int duration) {
        var event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(entity, item, hand, duration));
        return event.isCanceled() ? -1 : event.getDuration();
    }

    /** Ein Tick des Gebrauchs: die restliche Dauer, oder -1, wenn er endet. */
    public static int onItemUseTick(LivingEntity entity, ItemStack item, int duration) {
        var event = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(entity, item, duration));
        return event.isCanceled() ? -1 : event.getDuration();
    }

    /** Loslassen vor dem Ende; true, wenn es ohne Wirkung bleibt. */
    public static boolean onUseItemStop(LivingEntity entity, ItemStack item, int duration) {
        return NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(entity, item, duration)).isCanceled();
    }

    /** Ende des Gebrauchs: der Ergebnisstapel, wie ihn die Zuhörer hinterlassen. */
    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        return NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(entity, item, duration, result)).getResultStack();
    }

    /** Heilen: die Menge, oder 0, wenn es verhindert wird. */
    public static float onLivingHeal(LivingEntity entity, float amount) {
        var event = NeoForge.EVENT_BUS.post(new LivingHealEvent(entity, amount));
        return event.isCanceled() ? 0 : event.getAmount();
    }

    public static LivingFallEvent onLivingFall(LivingEntity entity, double distance, float damageMultiplier) {
        return NeoForge.EVENT_BUS.post(new LivingFallEvent(entity, distance, damageMultiplier));
    }

    public static LivingKnockBackEvent onLivingKnockBack(LivingEntity target, float strength, double ratioX, double ratioZ) {
        return NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(target, strength, ratioX, ratioZ));
    }

    /** Loslassen der Sehne, mit Munition: die Spannung, oder -1, wenn nichts fliegt. */
    public static int onArrowLoose(ItemStack bow, Level level, Player player, int charge) {
        return onArrowLoose(bow, level, player, charge, true);
    }

    /** Loslassen der Sehne: die Spannung, oder -1, wenn nichts fliegt. */
    public static int onArrowLoose(ItemStack bow, Level level, Player player, int charge, boolean hasAmmo) {
        var event = NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, bow, level, charge, hasAmmo));
        return event.isCanceled() ? -1 : event.getCharge();
    }

    /** Ein Geschoss trifft; true, wenn der Treffer ohne Wirkung bleibt. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }

    /** Eine Entität kommt in die Welt; true, wenn sie nicht hinzugefügt wird. */
    public static boolean onEntityJoinLevel(Entity entity, Level level, boolean loadedFromDisk) {
        return NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level, loadedFromDisk)).isCanceled();
    }

    /** Ein gesetzter Block; true, wenn er zurückgenommen wird. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, BlockState placedAgainst) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, entity)).isCanceled();
    }

    /** Mehrere gesetzte Blöcke; true, wenn sie zurückgenommen werden. */
    public static boolean onMultiBlockPlace(Entity entity, List<BlockSnapshot> snapshots, BlockState placedAgainst) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(snapshots, placedAgainst, entity)).isCanceled();
    }

    /** Erfahrung ändert sich: die Menge, oder 0, wenn es verhindert wird. */
    public static int onPlayerXpChange(Player player, int amount) {
        var event = NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(player, amount));
        return event.isCanceled() ? 0 : event.getAmount();
    }

    public static void fireItemPickupPost(Player player, ItemEntity item, ItemStack originalStack) {
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, item, originalStack));
    }

    public static void firePlayerLoggedIn(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static void firePlayerLoggedOut(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    public static void firePlayerRespawnEvent(Player player, boolean endConquered) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, endConquered));
    }

    public static void firePlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, fromDim, toDim));
    }

    public static void firePlayerCraftingEvent(Player player, ItemStack crafted, Container craftMatrix) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted, craftMatrix));
    }

    public static void firePlayerSmeltedEvent(Player player, ItemStack smelted, int amountRemoved) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(player, smelted, amountRemoved));
    }

    public static void firePlayerClone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(newPlayer, oldPlayer, wasDeath));
    }

    public static void onStartEntityTracking(Entity entity, Player player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    public static void onStopEntityTracking(Entity entity, Player player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
    }

    public static void firePlayerContainerOpen(Player player, AbstractContainerMenu menu) {
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
    }

    public static void firePlayerContainerClose(Player player, AbstractContainerMenu menu) {
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(player, menu));
    }

    public static void firePlayerTickPre(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
    }

    public static void firePlayerTickPost(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }
}
