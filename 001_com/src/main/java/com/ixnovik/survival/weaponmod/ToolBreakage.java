/*
 * Keeps worn-out tools, weapons and a few use-based items from being destroyed by pinning them at
 * maximum damage, then blocks every use of them while they stay there. keepInsteadOfBreaking is
 * what a damage path calls with the damage it is about to apply: it pins the stack and reports
 * whether it held. install registers highest-priority listeners for attacks, mining speed, block,
 * item and entity use and use ticks, and each one cancels its action when broken() holds.
 * notifyBroken throttles its overlay through a per-player map of game times, which the logout and
 * server-stop listeners prune.
 */
package com.ixnovik.survival.weaponmod;

import com.ixnovik.survival.motor.MotorFuel;

import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.IShearable;
import de.calsator.neofab.neoforge.common.ItemAbilities;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/** Makes a broken keep-on-break tool inert instead of destroyed. */
public final class ToolBreakage {
    /**
     * Minimum gap in game ticks between two "broken" notices to the same player; 20 ticks is one
     * second at the normal tick rate.
     */
    private static final int NOTICE_TICKS = 20;
    /**
     * Game time of each player's last notice, keyed by UUID; entries go away on logout and the
     * whole map is cleared when the server stops.
     */
    private static final Map<UUID, Long> LAST_NOTICE = new HashMap<>();

    private ToolBreakage() {
    }

    /** Whether this stack is kept at zero durability instead of being destroyed. */
    public static boolean kept(ItemStack stack) {
        // A stack that cannot take damage can never reach maximum damage, so it is never kept.
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) return false;
        // Any stack with a tool, weapon, kinetic or piercing weapon component, or a melee
        // reference, counts as kept whatever its item class is.
        if (stack.has(DataComponents.TOOL) || stack.has(DataComponents.WEAPON)
                || stack.has(DataComponents.KINETIC_WEAPON) || stack.has(DataComponents.PIERCING_WEAPON)
                || MeleeReferences.forStack(stack).isPresent()) return true;
        // Stacks for which MotorFuel.kind returns a value are kept as well.
        if (MotorFuel.kind(stack) != null) return true;

        // The remaining cases go by item class: projectile weapons such as bows and crossbows,
        // fishing rods, flint and steel, and brushes.
        Item item = stack.getItem();
        return item instanceof ProjectileWeaponItem
                || item instanceof FishingRodItem
                || item instanceof FlintAndSteelItem
                || item instanceof BrushItem;
    }

    /**
     * For example, a kept stack with a maximum of 250 is broken at damage 250, while a stack that
     * is not kept is never reported as broken, even at its maximum.
     */
    public static boolean broken(ItemStack stack) {
        return kept(stack) && stack.getDamageValue() >= stack.getMaxDamage();
    }

    /**
     * Pins a kept stack at its maximum damage instead of letting it break.
     * Returns {@code true} when the stack was kept; only real players keep their pieces.
     */
    public static boolean keepInsteadOfBreaking(ItemStack stack, int damage, @Nullable LivingEntity holder) {
        // damage is the value the caller is about to set, so a false result means the caller
        // should go on damaging or breaking the stack as usual.
        if (!kept(stack) || damage < stack.getMaxDamage()) return false;
        // Mobs, a null holder and FakePlayers all get false, so their items still break normally.
        if (!(holder instanceof Player) || holder instanceof FakePlayer) return false;

        // Separates the first break from further damage on an already pinned stack, so the sound,
        // criterion and message fire once; with a maximum of 100, damage 99 counts as breaking
        // now, damage 100 stays silent.
        boolean brokeNow = stack.getDamageValue() < stack.getMaxDamage();
        stack.setDamageValue(stack.getMaxDamage());
        // The sound is only played on the server, with its pitch picked at random between 0.8 and
        // 1.2.
        if (brokeNow && holder != null && holder.level() instanceof ServerLevel level) {
            level.playSound(null, holder.getX(), holder.getY(), holder.getZ(), SoundEvents.ITEM_BREAK,
                    holder.getSoundSource(), 0.8F, 0.8F + level.getRandom().nextFloat() * 0.4F);
            if (holder instanceof ServerPlayer player) {
                // Criterion and overlay only on the use that actually breaks the stack.
                CriteriaTriggers.ITEM_DURABILITY_CHANGED
                        .trigger(player, stack, stack.getMaxDamage());
                player.sendOverlayMessage(
                        Component.translatable("message.b7_survival.tool_broken", stack.getHoverName()));
            }
        }
        // True tells the caller the stack was pinned and must not be shrunk or removed.
        return true;
    }

    /**
     * HIGHEST priority makes these checks run before lower-priority listeners act on the same
     * events.
     */
    static void install(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, ToolBreakage::attack);
        bus.addListener(EventPriority.HIGHEST, ToolBreakage::breakSpeed);
        bus.addListener(EventPriority.HIGHEST, ToolBreakage::useOnBlock);
        bus.addListener(EventPriority.HIGHEST, ToolBreakage::useItem);
        bus.addListener(EventPriority.HIGHEST, ToolBreakage::useOnEntity);
        bus.addListener(EventPriority.HIGHEST, ToolBreakage::useTick);
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> LAST_NOTICE.remove(event.getEntity().getUUID()));
        bus.addListener((ServerStoppedEvent event) -> LAST_NOTICE.clear());
    }

    /**
     * Sends at most one "broken" notice per player every NOTICE_TICKS: with the last notice at
     * tick 100, a call at 110 returns early and a call at 120 sends and records 120. If the game
     * time is below the stored one, the throttle is skipped and the entry is overwritten.
     */
    public static void notifyBroken(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = LAST_NOTICE.get(player.getUUID());
        if (last != null && now - last < NOTICE_TICKS && now >= last) {
            return;
        }
        LAST_NOTICE.put(player.getUUID(), now);
        player.sendOverlayMessage(Component.translatable("message.b7_survival.tool_broken.use"));
    }

    private static void attack(AttackEntityEvent event) {
        // Cancels the whole attack when the main-hand item is broken.
        if (broken(event.getEntity().getMainHandItem())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) notifyBroken(player);
        }
    }

    private static void breakSpeed(PlayerEvent.BreakSpeed event) {
        // Canceling the break-speed event stops mining progress with a broken main-hand item; no
        // notice is sent from this event.
        if (broken(event.getEntity().getMainHandItem())) event.setCanceled(true);
    }

    private static void useOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (broken(event.getItemStack())) {
            // Only the item use is denied; the block's own interaction is left as it is.
            event.setUseItem(TriState.FALSE);
            if (event.getEntity() instanceof ServerPlayer player) notifyBroken(player);
        }
    }

    // Refuses entity interactions of a broken item only where the item would act on the target.
    private static void useOnEntity(PlayerInteractEvent.EntityInteract event) {
        if (broken(event.getItemStack()) && actsOn(event.getItemStack(), event.getTarget())) {
            event.setCanceled(true);
            // Returns FAIL so the interaction counts as handled and is not passed on.
            event.setCancellationResult(InteractionResult.FAIL);
            if (event.getEntity() instanceof ServerPlayer player) notifyBroken(player);
        }
    }

    /** True when using this item on the target would actually do something. */
    static boolean actsOn(ItemStack stack, Entity target) {
        // Shear-capable items act on shearable entities, leash knots, leashed entities, or mobs
        // wearing gear that can be sheared off.
        if ((Bruecke.kannAktion(stack, ItemAbilities.SHEARS_HARVEST)
                || Bruecke.kannAktion(stack, ItemAbilities.SHEARS_REMOVE_ARMOR))
                && (target instanceof IShearable || target instanceof LeashFenceKnotEntity
                || target instanceof Leashable leashable && leashable.isLeashed() || shearableGear(target))) {
            return true;
        }
        if (Bruecke.kannAktion(stack, ItemAbilities.BRUSH_BRUSH) && target instanceof Armadillo) return true;
        if ((Bruecke.kannAktion(stack, ItemAbilities.FIRESTARTER_LIGHT)
                || stack.is(ItemTags.CREEPER_IGNITERS)) && target instanceof Creeper) return true;
        // Axes act only on copper golems; every other combination falls through to false.
        return stack.is(ItemTags.AXES) && target instanceof CopperGolem;
    }

    private static boolean shearableGear(Entity target) {
        if (!(target instanceof Mob mob)) return false;
        // Scans every equipment slot; an empty slot has no equippable component and is skipped.
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            Equippable equippable =
                    mob.getItemBySlot(slot).get(DataComponents.EQUIPPABLE);
            if (equippable != null && equippable.canBeSheared()) return true;
        }
        return false;
    }

    // Stops an ongoing use once the item in use is broken.
    private static void useTick(LivingEntityUseItemEvent.Tick event) {
        // Only players are affected; canceling the tick alone does not end the use, so
        // stopUsingItem ends it explicitly.
        if (event.getEntity() instanceof Player player && broken(event.getItem())) {
            event.setCanceled(true);
            player.stopUsingItem();
        }
    }

    private static void useItem(PlayerInteractEvent.RightClickItem event) {
        // Right-clicks with a broken item fail outright and notify the player.
        if (broken(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            if (event.getEntity() instanceof ServerPlayer player) notifyBroken(player);
        }
    }
}
