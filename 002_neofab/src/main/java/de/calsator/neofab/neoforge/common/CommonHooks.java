package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.ItemStackedOnOtherEvent;
import de.calsator.neofab.neoforge.event.entity.living.ArmorHurtEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingBreatheEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingShieldBlockEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingSwapItemsEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Die Stellen, an denen das Spiel Ereignisse auf den Spiel-Bus gibt und deren Ergebnis übernimmt:
 *  beim Schaden, beim Schild, an der Rüstung, beim Atmen, beim Tod, beim Angriff, beim Tausch der Hände, beim Klick
 *  auf Entitäten und Blöcke, beim Abbau, bei dem, was ein Block fallen lässt, beim Setzen von Blöcken und beim
 *  Stapeln im Menü. */
public final class CommonHooks {
    /** Die Blöcke, die eine laufende Platzierung gesetzt hat, je Thread, mit dem Zustand davor; null ohne Platzierung. */
    private static final ThreadLocal<List<BlockSnapshot>> GESETZT = new ThreadLocal<>();

    private CommonHooks() {
    }

    /** Schaden kommt an (hurtServer); true, wenn er abgebrochen ist und nichts geschieht. Die Menge, die
     *  das Ereignis im Behälter lässt, ist der weitere Schaden. */
    public static boolean onEntityIncomingDamage(LivingEntity entity, DamageContainer container) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container)).isCanceled();
    }

    /** Vor dem Abzug der Gesundheit (actuallyHurt): die Menge, die das Ereignis lässt. */
    public static float onLivingDamagePre(LivingEntity entity, DamageContainer container) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container)).getNewDamage();
    }

    /** Der Schaden ist abgezogen. */
    public static void onLivingDamagePost(LivingEntity entity, DamageContainer container) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container));
    }

    /** Ein Schild fängt den Schaden im Behälter ab (applyItemBlocking); abgebrochen fängt er nichts ab, sonst die
     *  Menge, die das Ereignis lässt. */
    public static LivingShieldBlockEvent onDamageBlock(LivingEntity blocker, DamageContainer container, boolean originalBlocked) {
        return NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(blocker, container, originalBlocked));
    }

    /** Die Rüstung in den Plätzen nimmt Verschleiß von einem Treffer (doHurtEquipment): jedes Teil, das beim
     *  Schaden seines Trägers verschleißt, ein Viertel des Schadens, mindestens 1; das Ereignis legt ihn je Platz fest,
     *  abgebrochen verschleißt nichts. */
    public static void onArmorHurt(DamageSource source, EquipmentSlot[] slots, float damage, LivingEntity armorWearer) {
        if (damage <= 0.0F) return;
        float verschleiss = (int) Math.max(1.0F, damage / 4.0F);
        var ruestung = new EnumMap<EquipmentSlot, ArmorHurtEvent.ArmorEntry>(EquipmentSlot.class);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = armorWearer.getItemBySlot(slot);
            var equippable = stack.get(DataComponents.EQUIPPABLE);
            if (equippable != null && equippable.damageOnHurt() && stack.isDamageableItem() && stack.canBeHurtBy(source)) {
                ruestung.put(slot, new ArmorHurtEvent.ArmorEntry(stack, verschleiss));
            }
        }
        if (NeoForge.EVENT_BUS.post(new ArmorHurtEvent(ruestung, armorWearer, source)).isCanceled()) return;
        ruestung.forEach((slot, teil) -> teil.armorItemStack.hurtAndBreak((int) teil.newDamage, armorWearer, slot));
    }

    /** Ein Atem-Tick (baseTick): ob die Entität atmen kann und wie viel Luft sie verbraucht oder gewinnt; das Spiel
     *  übernimmt die Mengen, die das Ereignis lässt. */
    public static LivingBreatheEvent onLivingBreathe(LivingEntity entity, boolean canBreathe, int consumeAirAmount,
                                                     int refillAirAmount) {
        return NeoForge.EVENT_BUS.post(new LivingBreatheEvent(entity, canBreathe, consumeAirAmount, refillAirAmount));
    }

    /** Haupt- und Nebenhand werden getauscht (die Tausch-Aktion des Spielers); abgebrochen bleibt alles. */
    public static LivingSwapItemsEvent.Hands onLivingSwapHandItems(LivingEntity livingEntity) {
        return NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(livingEntity));
    }

    /** Eine Entität stirbt (die); true, wenn der Tod abgebrochen ist und sie lebt. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** Ein Spieler greift an (Player.attack); false, wenn das Ereignis den Angriff verweigert. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    /** Rechtsklick auf eine Entität: das Ergebnis bei Abbruch, sonst null (dann handelt das Spiel). */
    public static InteractionResult onInteractEntity(Player player, Entity target, InteractionHand hand, Vec3 local) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** Linksklick auf einen Block zu einer Abbau-Aktion des Spielers. */
    public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(Player player, BlockPos pos, Direction face,
                                                                      ServerboundPlayerActionPacket.Action action) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, aktion(action)));
    }

    private static PlayerInteractEvent.LeftClickBlock.Action aktion(ServerboundPlayerActionPacket.Action action) {
        if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            return PlayerInteractEvent.LeftClickBlock.Action.STOP;
        }
        if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            return PlayerInteractEvent.LeftClickBlock.Action.ABORT;
        }
        return PlayerInteractEvent.LeftClickBlock.Action.START;
    }

    /** Abbau eines Blocks durch einen Spieler; abgebrochen bleibt der Block stehen. */
    public static BreakBlockEvent fireBlockBreak(Level level, GameType gameType, Player player, BlockPos pos,
                                                 BlockState state) {
        return NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player));
    }

    /** Ein getragener Stapel wird auf einen anderen gelegt; abgebrochen gilt das Ergebnis des
     *  Ereignisses statt der Handlung des Spiels. */
    public static ItemStackedOnOtherEvent onItemStackedOn(ItemStack carriedItem, ItemStack stackedOnItem, Slot slot,
                                                          ClickAction action, Player player, SlotAccess carriedSlotAccess) {
        return NeoForge.EVENT_BUS.post(new ItemStackedOnOtherEvent(carriedItem, stackedOnItem, slot, action, player,
                carriedSlotAccess));
    }

    /** Was ein Block fallen lässt, geht erst als {@link BlockDropsEvent} auf den Bus; die Gegenstände, die es dann
     *  hält, kommen in die Welt, abgebrochen keiner. */
    public static void handleBlockDrops(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
                                        List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        var event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool));
        if (event.isCanceled()) return;
        for (ItemEntity item : event.getDrops()) {
            level.addFreshEntity(item);
        }
    }

    /** Ein Gegenstand wird auf einen Block angewandt ({@code gebrauch}); die Blöcke, die er dabei setzt, gehen als
     *  EntityPlaceEvent auf den Bus (mehrere als EntityMultiPlaceEvent). Abgebrochen bekommen sie ihren Zustand
     *  davor zurück, der Stapel seine Menge, und das Ergebnis ist FAIL. */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context, Supplier<InteractionResult> gebrauch) {
        ItemStack stapel = context.getItemInHand();
        int menge = stapel.getCount();
        List<BlockSnapshot> vorige = GESETZT.get();
        List<BlockSnapshot> gesetzt = new ArrayList<>();
        GESETZT.set(gesetzt);
        InteractionResult ergebnis;
        try {
            ergebnis = gebrauch.get();
        } finally {
            if (vorige == null) GESETZT.remove(); else GESETZT.set(vorige);
        }
        if (!ergebnis.consumesAction() || gesetzt.isEmpty()) return ergebnis;
        boolean abgebrochen = gesetzt.size() > 1
                ? EventHooks.onMultiBlockPlace(context.getPlayer(), gesetzt, context.getClickedFace())
                : EventHooks.onBlockPlace(context.getPlayer(), gesetzt.get(0), context.getClickedFace());
        if (!abgebrochen) return ergebnis;
        for (BlockSnapshot davor : gesetzt.reversed()) {
            if (davor.getLevel() instanceof Level welt) welt.setBlock(davor.getPos(), davor.getState(), Block.UPDATE_CLIENTS);
        }
        stapel.setCount(menge);
        return InteractionResult.FAIL;
    }

    /** Ein Block wird gesetzt ({@code setzen}); während einer Platzierung auf dem Server wird, was gesetzt ist,
     *  mit dem Zustand davor festgehalten. */
    public static boolean onSetBlock(Level level, BlockPos pos, BooleanSupplier setzen) {
        List<BlockSnapshot> gesetzt = GESETZT.get();
        if (gesetzt == null || level.isClientSide()) return setzen.getAsBoolean();
        BlockSnapshot davor = BlockSnapshot.create(level.dimension(), level, pos);
        boolean erfolgreich = setzen.getAsBoolean();
        if (erfolgreich) gesetzt.add(davor);
        return erfolgreich;
    }
}
