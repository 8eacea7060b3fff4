/*
 * Routes player and living events into skill effects, reading each player's ranks from
 * CharacterProgressionOwner. Login, respawn, dimension change and a 200-tick timer all reapply
 * attribute modifiers. Experience gains and incoming damage are scaled by the ranks of the
 * receiving or attacking player. The post-tick handler drives regeneration, saturation top-ups and
 * weapon durability protection. That protection compares each tick's main-hand damage with a
 * per-player snapshot in a concurrent map, and logout removes the snapshot.
 * A death no listener cancelled is handed to CharacterKillXpService for kill XP.
 */
package de.ixvenia.pathweaver.server;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingFallEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerXpEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterActivityService;
import de.ixvenia.pathweaver.progression.CharacterHealthEffects;
import de.ixvenia.pathweaver.progression.CharacterProgressionOwner;
import de.ixvenia.pathweaver.progression.ExperienceRefund;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.ProgressionService;
import de.ixvenia.pathweaver.progression.QuietPresenceEffects;
import de.ixvenia.pathweaver.progression.RouteFindingEffects;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.progression.kill.CharacterKillXpService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

/** Keeps the smaller server-side skill effects attached to their intended entities. */
@EventBusSubscriber(modid = "b7_skills")
public final class ServerEvents {
    /**
     * Holds the main-hand stack seen on the last post-tick and its damage value after any
     * restoration, keyed by player UUID.
     */
    private static final Map<UUID, DurabilitySnapshot> DURABILITY_SNAPSHOTS = new ConcurrentHashMap<>();

    private ServerEvents() {}

    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The owner is initialized first so that the modifier pass and the sync that follow read
        // this player's ranks.
        CharacterProgressionOwner.initializeOnLogin(player);
        ProgressionService.applyAllAttributeModifiers(player);
        CharacterProgressionOwner.syncExisting(player);
    }

    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CharacterActivityService.afterRespawn(player);
        ProgressionService.applyAllAttributeModifiers(player);
    }

    @SubscribeEvent
    public static void onDimensionChange(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            ProgressionService.applyAllAttributeModifiers(player);
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CharacterActivityService.beforeLogout(player);
        ProgressionService.clearRateLimit(player);
        DURABILITY_SNAPSHOTS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onExperience(final PlayerXpEvent.XpChange event) {
        // Losses, zero changes and changes made while ExperienceRefund is active for this player
        // pass through unchanged.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0
                || ExperienceRefund.active(player.getUUID())) return;
        double bonus = BalanceCurves.experienceBonus(CharacterProgressionOwner.ranks(player).level(Skill.BRIGHT_HARVEST));
        // Written as a negated comparison, so a NaN bonus is rejected as well as zero and negative
        // values.
        if (!(bonus > 0.0D)) return;
        event.setAmount(event.getAmount() + bonusExperience(event.getAmount(), bonus, player.getRandom().nextDouble()));
    }

    @SubscribeEvent
    public static void onIncomingDamage(final LivingIncomingDamageEvent event) {
        // The reduction is multiplicative: a level giving 0.25 turns 8 fire damage into 6.
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().is(DamageTypeTags.IS_FIRE)) {
            double reduction = BalanceCurves.fireDamageReduction(CharacterProgressionOwner.ranks(player).level(Skill.OBSIDIAN_HIDE));
            if (reduction > 0.0D) event.setAmount((float) (event.getAmount() * (1.0D - reduction)));
        }

        // This uses the shooter's FAR_MARK rank. It can stack with the fire reduction above when a
        // player's projectile hits a player with fire damage, and the two factors multiply in
        // either order.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getSource().getDirectEntity() instanceof Projectile) {
            double bonus = BalanceCurves.rangedMultiplier(CharacterProgressionOwner.ranks(player).level(Skill.FAR_MARK));
            if (bonus > 0.0D) event.setAmount((float) (event.getAmount() * (1.0D + bonus)));
        }

        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Melee is anything from a player that is neither tagged as projectile damage nor
        // delivered by a projectile entity, so ranged hits never also get the IRON_HAND boost.
        boolean indirect = event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                || event.getSource().getDirectEntity() instanceof Projectile;
        if (indirect) return;
        int level = CharacterProgressionOwner.ranks(player).level(Skill.IRON_HAND);
        if (level > 0) event.setAmount((float) BalanceCurves.boostedMeleeDamage(event.getAmount(), level));
    }

    /** Runs last and only for a death no listener cancelled, so the kill XP goes to a confirmed death. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(final LivingDeathEvent event) {
        CharacterKillXpService.confirmedDeath(event.getEntity(), event.getSource());
    }

    @SubscribeEvent
    public static void beforePlayerTick(final PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RouteFindingEffects.refresh(player);
        QuietPresenceEffects.refresh(player);
    }

    @SubscribeEvent
    public static void onVisibility(final LivingEvent.LivingVisibilityEvent event) {
        QuietPresenceEffects.visibility(event);
    }

    @SubscribeEvent
    public static void onFall(final LivingFallEvent event) {RouteFindingEffects.falling(event);}

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CharacterActivityService.observedTick(player);
        CharacterHealthEffects.refresh(player);
        ProgressionData data = CharacterProgressionOwner.ranks(player);
        protectWeaponDurability(player, data);

        // Integer.MAX_VALUE is the value that turns regeneration off. Otherwise one health point
        // is restored every interval ticks to a living, wounded player, and food is checked only
        // when the config demands it.
        int interval = BalanceCurves.regenerationIntervalTicks(data.level(Skill.MENDING_PULSE));
        if (interval != Integer.MAX_VALUE && player.tickCount % interval == 0
                && player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth()
                && (!ProgressionConfig.REGENERATION_REQUIRES_FOOD.getAsBoolean()
                || player.getFoodData().hasEnoughFood())) {
            player.heal(1.0F);
        }

        int lean = data.level(Skill.LEAN_FLAME);
        // Runs once every 1,200 ticks and only while the food level is above zero. Saturation is
        // capped at the current food level: with food 10, saturation 9 and support 0.75, extra is
        // 1.5 and the result is min(10, 10.5) = 10.
        if (lean > 0 && player.tickCount % 1_200 == 0 && player.getFoodData().getFoodLevel() > 0) {
            float saturation = player.getFoodData().getSaturationLevel();
            float foodLevel = player.getFoodData().getFoodLevel();
            float extra = (float) (2.0D * BalanceCurves.hungerSupport(lean));
            player.getFoodData().setSaturation(Math.min(foodLevel, saturation + extra));
        }

        // This reuses the ranks already read this tick instead of having the service look them up
        // again.
        if (player.tickCount % 200 == 0)
            ProgressionService.applyAllAttributeModifiers(player, data);
    }

    /**
     * Returns the floor of base times bonus, plus one more point with probability equal to the
     * fractional part, so the expected value equals the exact product. Example: base 5 and bonus
     * 0.3 give exact 1.5, whole 1, and a roll below 0.5 returns 2. Negative inputs are treated as
     * zero.
     */
    static int bonusExperience(int base, double bonus, double roll) {
        double exact = Math.max(0, base) * Math.max(0.0D, bonus);
        int whole = (int) Math.floor(exact);
        return whole + (roll < exact - whole ? 1 : 0);
    }

    /**
     * Each lost point gets its own roll against the chance, clamped to [0, 1]. For example, a loss
     * of 3 at 0.5 prevents anywhere from 0 to 3 points. A zero or negative loss makes no rolls and
     * returns 0.
     */
    static int preventedDurabilityLoss(int loss, double chance, DoubleSupplier random) {
        int prevented = 0;
        double clamped = Math.clamp(chance, 0.0D, 1.0D);
        for (int index = 0; index < Math.max(0, loss); index++) {
            if (random.getAsDouble() < clamped) prevented++;
        }
        return prevented;
    }

    private static void protectWeaponDurability(final ServerPlayer player, final ProgressionData data) {
        ItemStack weapon = player.getMainHandItem();
        // Holding nothing, an undamageable item or an item without the weapon component drops the
        // snapshot, so the next weapon starts with a fresh baseline.
        if (weapon.isEmpty() || !weapon.isDamageableItem() || !weapon.has(DataComponents.WEAPON)) {
            DURABILITY_SNAPSHOTS.remove(player.getUUID());
            return;
        }
        int damage = weapon.getDamageValue();
        DurabilitySnapshot previous = DURABILITY_SNAPSHOTS.get(player.getUUID());
        // Stacks are compared by identity, so swapping items or receiving a replacement stack only
        // records a new baseline and restores nothing that tick.
        if (previous != null && previous.stack() == weapon && damage > previous.damage()) {
            double chance = BalanceCurves.weaponDurabilityPreservation(data.level(Skill.TEMPERED_EDGE));
            int prevented = preventedDurabilityLoss(damage - previous.damage(), chance,
                    player.getRandom()::nextDouble);
            if (prevented > 0) weapon.setDamageValue(Math.max(0, damage - prevented));
        }
        // The snapshot stores the damage after restoration, so restored points are not counted
        // again as loss on the next tick.
        DURABILITY_SNAPSHOTS.put(player.getUUID(), new DurabilitySnapshot(weapon, weapon.getDamageValue()));
    }

    private record DurabilitySnapshot(ItemStack stack, int damage) {}
}
