/*
 * Captures everything Load Balance's random roll depends on at the moment of a hit, so the roll
 * can be refused if anything changes before or after the sample is drawn. capture returns null for
 * any unsupported case, or on any runtime exception. Unsupported cases are a player or random
 * subclass, a non-plain damage source, fire or drowning damage, a different effect class under the
 * bleeding id, or missing hazard data. Frame records the player, event, level, connection, tick,
 * position, health, absorption and damage, and current compares all of them again and re-checks
 * the rule conditions. Callers check current before and after calling sample.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.badge.HazardExposureData;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// Owns Load Balance's single incoming-damage random frame, from capture until the event result is written.
final class LoadBalanceProtection {
    /**
     * Looked up in the mob effect registry; when it is absent, bleeding never counts against
     * eligibility.
     */
    private static final Identifier BLEEDING = Identifier.fromNamespaceAndPath("b7_gear", "bleeding");
    /**
     * An effect registered under BLEEDING whose class name differs from this makes capture return
     * null.
     */
    private static final String BLEEDING_CLASS = "de.ixvenia.dtcausruestung.effect.BleedingEffect";

    private LoadBalanceProtection() {
    }

    static Frame capture(ServerPlayer player, LivingIncomingDamageEvent event) {
        try {
            // Exact class checks exclude ServerPlayer subclasses and any other RandomSource
            // implementation, because the frame later casts the random to LegacyRandomSource.
            if (player.getClass() != ServerPlayer.class) {
                return null;
            }
            RandomSource random = player.getRandom();
            if (random.getClass() != LegacyRandomSource.class) {
                return null;
            }
            DamageSource source = event.getSource();
            if (source == null || source.getClass() != DamageSource.class) {
                return null;
            }
            // Fire and drowning damage never get a frame, so Load Balance cannot absorb them.
            if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_DROWNING)) {
                return null;
            }
            Optional<MobEffect> optionalEffect = BuiltInRegistries.MOB_EFFECT.getOptional(BLEEDING);
            MobEffect effect = optionalEffect.orElse(null);
            if (effect != null && !effect.getClass().getName().equals(BLEEDING_CLASS)) {
                return null;
            }
            Holder<MobEffect> bleeding = effect == null ? null : BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
            // Hazard exposure data must already exist; capture never creates it.
            HazardExposureData hazard = player.getExistingDataOrNull(ModAttachments.HAZARD_EXPOSURE.get());
            if (hazard == null) {
                return null;
            }
            Frame frame = new Frame(player, event, source, hazard, bleeding, (LegacyRandomSource) random);
            // A frame that already fails its own checks is discarded, so any returned frame was
            // current at capture.
            return frame.current() ? frame : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Holds one hit's captured values, which current later compares either by object identity or
     * by exact float bits.
     */
    static final class Frame {
        private final ServerPlayer player;
        private final LivingIncomingDamageEvent event;
        private final ServerLevel level;
        private final ServerGamePacketListenerImpl connection;
        private final DamageSource source;
        private final HazardExposureData hazard;
        private final Holder<MobEffect> bleeding;
        private final LegacyRandomSource random;
        private final Vec3 position;
        private final long gameTime;
        private final int tick;
        /**
         * Floats are stored as raw bits so comparisons are exact: 0.0 and -0.0 differ, and NaN
         * matches itself.
         */
        private final int amountBits;
        private final int healthBits;
        private final int absorptionBits;
        private final boolean creative;

        Frame(
                ServerPlayer player,
                LivingIncomingDamageEvent event,
                DamageSource source,
                HazardExposureData hazard,
                Holder<MobEffect> bleeding,
                LegacyRandomSource random) {
            this.player = player;
            this.event = event;
            this.source = source;
            this.hazard = hazard;
            this.bleeding = bleeding;
            this.random = random;
            this.level = player.level();
            this.connection = player.connection;
            this.position = player.position();
            // Game time and tick pin the frame to the tick it was captured in.
            this.gameTime = level.getGameTime();
            this.tick = player.tickCount;
            this.creative = player.isCreative();
            this.amountBits = Float.floatToIntBits(event.getAmount());
            this.healthBits = Float.floatToIntBits(player.getHealth());
            this.absorptionBits = Float.floatToIntBits(player.getAbsorptionAmount());
        }

        float sample() {
            // Consumes one value from the player's random stream, advancing it on every call.
            return random.nextFloat();
        }

        /// True while the player, the event and every captured value are unchanged and the player still qualifies.
        boolean current() {
            // The connection must be the same non-null object, the player list must still map the
            // UUID to this player, and the hazard data must be the same object, not merely equal.
            // The rank passed to eligible is fixed at 1, so only the conditions decide.
            return level.getServer().isSameThread()
                    && player.level() == level
                    && level.getGameTime() == gameTime
                    && player.tickCount == tick
                    && player.connection == connection
                    && connection != null
                    && !player.hasDisconnected()
                    && !player.isRemoved()
                    && !player.isSpectator()
                    && player.isCreative() == creative
                    && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.position().equals(position)
                    && Float.floatToIntBits(player.getHealth()) == healthBits
                    && Float.floatToIntBits(player.getAbsorptionAmount()) == absorptionBits
                    && event.getEntity() == player
                    && event.getSource() == source
                    && !event.isCanceled()
                    && Float.floatToIntBits(event.getAmount()) == amountBits
                    && player.getExistingDataOrNull(ModAttachments.HAZARD_EXPOSURE.get()) == hazard
                    && LoadBalanceProtectionRules.eligible(1, conditions());
        }

        private LoadBalanceProtectionRules.Conditions conditions() {
            // Radiation counts only when the active biome is the radiation badge's biome and
            // radiation exposure is above zero.
            boolean radiation = hazard.activeBiomeId().equals(BadgeType.RADIATION.biomeId())
                    && hazard.exposure(BadgeType.RADIATION) > 0.0F;
            // attached comes from isPassenger, and drowning means an air supply at or below zero.
            return new LoadBalanceProtectionRules.Conditions(
                    player.isAlive(),
                    player.isPassenger(),
                    bleeding != null && player.getEffect(bleeding) != null,
                    player.isOnFire(),
                    player.getAirSupply() <= 0,
                    radiation);
        }
    }
}
