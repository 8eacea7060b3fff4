package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.AnvilUpdateEvent;
import de.calsator.neofab.neoforge.event.GrindstoneEvent;
import de.calsator.neofab.neoforge.event.ItemStackedOnOtherEvent;
import de.calsator.neofab.neoforge.event.ItemAttributeModifierEvent;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;
import de.calsator.neofab.neoforge.event.entity.living.ArmorHurtEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingBreatheEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingShieldBlockEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingSwapItemsEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.CriticalHitEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Die Stellen, an denen das Spiel Ereignisse auf den Spiel-Bus gibt und deren Ergebnis
 *  übernimmt: Schaden, Tod, Atem, Rüstung, Klicks, Angriffe, Abbau, Klänge, Amboss. */
public final class CommonHooks {
    private CommonHooks() {
    }

    /** Eingehender Schaden; true, wenn er verworfen wird. Die neue Menge steht im Behälter. */
    public static boolean onEntityIncomingDamage(LivingEntity entity, DamageContainer container) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, container)).isCanceled();
    }

    /** Schaden nach Rüstung und Schild, vor dem Abzug; liefert die Menge, die abgezogen wird. */
    public static float onLivingDamagePre(LivingEntity entity, DamageContainer container) {
        return NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(entity, container)).getNewDamage();
    }

    /** Der Schaden ist abgezogen. */
    public static void onLivingDamagePost(LivingEntity entity, DamageContainer container) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, container));
    }

    /** Der Tod; true, wenn er abgewendet wird. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    public static LivingShieldBlockEvent onDamageBlock(LivingEntity blocker, DamageContainer container, boolean originalBlocked) {
        return NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(blocker, container, originalBlocked));
    }

    public static LivingBreatheEvent onLivingBreathe(LivingEntity entity, boolean canBreathe, int consumeAirAmount,
                                                     int refillAirAmount) {
        return NeoForge.EVENT_BUS.post(new LivingBreatheEvent(entity, canBreathe, consumeAirAmount, refillAirAmount));
    }

    /** Rüstungsverschleiß: liefert das Ereignis mit dem neuen Verschleiß je Platz. */
    public static ArmorHurtEvent onArmorHurt(LivingEntity entity, DamageSource source,
                                             EnumMap<EquipmentSlot, ArmorHurtEvent.ArmorEntry> armor) {
        return NeoForge.EVENT_BUS.post(new ArmorHurtEvent(armor, entity, source));
    }

    /** Handtausch; true, wenn er verhindert wird. */
    public static LivingSwapItemsEvent.Hands onLivingSwapHandItems(LivingEntity entity) {
        return NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(entity));
    }

    /** Rechtsklick auf eine Entität: das Ergebnis bei Abbruch, sonst null (dann handelt das Spiel). */
    public static InteractionResult onInteractEntity(Player player, Entity target, InteractionHand hand, Vec3 local) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos,
                                                                        BlockHitResult hitVec) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec));
    }

    /** Rechtsklick mit einem Gegenstand: das Ergebnis bei Abbruch, sonst null. */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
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

    /** Angriff eines Spielers; true, wenn er stattfinden darf. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    public static CriticalHitEvent fireCriticalHit(Player player, Entity target, boolean vanillaCritical, float damageModifier) {
        return NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, target, damageModifier, vanillaCritical));
    }

    /** Abbaugeschwindigkeit; -1, wenn der Abbau verhindert wird. */
    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        var event = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, state, original, pos));
        return event.isCanceled() ? -1 : event.getNewSpeed();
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

    /** Die Beute eines abgebauten Blocks; Zuhörer ändern die Liste, abgebrochen fällt nichts. */
    public static BlockDropsEvent handleBlockDrops(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
                                                   List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        return NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool));
    }

    public static PlayLevelSoundEvent.AtEntity onPlaySoundAtEntity(Entity entity, Holder<SoundEvent> sound,
                                                                   SoundSource source, float volume, float pitch) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(entity, sound, source, volume, pitch));
    }

    public static PlayLevelSoundEvent.AtPosition onPlaySoundAtPosition(Level level, double x, double y, double z,
                                                                       Holder<SoundEvent> sound, SoundSource source,
                                                                       float volume, float pitch) {
        return NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(level, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    /** Die Attribut-Modifikatoren eines Stapels, nachdem alle Zuhörer sie geändert haben. */
    public static ItemAttributeModifiers computeModifiedAttributes(ItemStack stack, ItemAttributeModifiers defaultModifiers) {
        return NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(stack, defaultModifiers)).build();
    }

    /** Der Amboss; das Ereignis trägt Ausgabe und Kosten, abgebrochen bleibt er leer. */
    public static AnvilUpdateEvent onAnvilChange(ItemStack left, ItemStack right, String name, long baseCost, Player player) {
        return NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, name, baseCost, player));
    }

    /** Der Schleifstein; das Ereignis trägt die Ausgabe, abgebrochen bleibt er leer. */
    public static GrindstoneEvent.OnPlaceItem onGrindstoneChange(ItemStack top, ItemStack bottom, int xp) {
        return NeoForge.EVENT_BUS.post(new GrindstoneEvent.OnPlaceItem(top, bottom, xp));
    }
}
