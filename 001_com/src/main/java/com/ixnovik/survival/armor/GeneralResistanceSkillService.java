/*
 * Reduces a player's incoming damage from their skill ranks during the NeoForge incoming-damage
 * event. incomingDamage first checks the exact event and container classes, the server thread and
 * eligibility, then calls BUDGET.begin. Next it captures the Load Balance frame, Power Reserve and
 * motion state, reads team ranks and checks the event again. Finally it computes a reduced amount,
 * optionally rolls Load Balance, and writes the result only if it lowers the damage. eligible is
 * run again after each outside read, so a hit that was cancelled or changed is left untouched.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.combat.PowerReserveKillBuff;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

/// Applies the player's protective skill ranks to incoming damage.
///
/// The event state is captured before evaluation and validated again before the one final result is written back
/// to the event.
final class GeneralResistanceSkillService {
    /**
     * Shared across all calls. begin must succeed before any evaluation, and finish is paired with
     * it in the finally block, so an early return inside the try still releases it.
     */
    private static final GeneralResistanceBudget BUDGET = new GeneralResistanceBudget();
    /**
     * While the player's armor attribute still carries a modifier with this id, eligible rejects
     * every hit.
     */
    private static final Identifier LEGACY_ARMOR = Identifier.fromNamespaceAndPath("pathweaver_progression", "skill/steadfast");

    private GeneralResistanceSkillService() {
    }

    static void incomingDamage(LivingIncomingDamageEvent event, ServerPlayer player) {
        // Exact class matches reject subclasses of the event and of the container, so only the
        // plain event shape is handled.
        if (event.getClass() != LivingIncomingDamageEvent.class
                || event.getContainer() == null
                || event.getContainer().getClass() != DamageContainer.class) {
            return;
        }
        ServerLevel level = player.level();
        // Calls off the server thread are skipped before any state is touched.
        if (!level.getServer().isSameThread() || !eligible(event, player, level)) {
            return;
        }
        // A false result means no evaluation and no finish call; finish runs only when begin
        // succeeded.
        if (!BUDGET.begin(event.getContainer(), player)) {
            return;
        }
        try {
            DamageSource source = event.getSource();
            // Null sources, and sources tagged to bypass invulnerability, effects or resistance,
            // keep their full damage.
            if (bypassed(source)) {
                return;
            }
            float original = event.getAmount();
            // Capture Load Balance's random stream and attachment state before any skill read.
            LoadBalanceProtection.Frame loadBalance = LoadBalanceProtection.capture(player, event);
            PowerReserveKillBuff.Resistance powerReserve = PowerReserveKillBuff.resistance(player);
            // Motion is read twice back to back, and the hit is skipped unless both reads are
            // equal. The first read is later passed to the damage rules.
            GeneralResistanceRules.Motion before = motion(player);
            if (!before.equals(motion(player))) {
                return;
            }
            TeamBackingRead.Result team = TeamBackingResistanceService.read(player);
            // A null team result, including one cut short by a nested read, ends evaluation with
            // the damage unchanged.
            if (team == null) {
                return;
            }
            CharacterSkillRanks.Snapshot ranks = team.recipient();
            int pain = ranks.rank(CharacterSkillRanks.Role.PAIN_CONTROL);
            int moving = ranks.rank(CharacterSkillRanks.Role.MOVING_COVER);
            // cohesion is the highest team backing rank among the other members, never the
            // player's own.
            int cohesion = team.highestTeamRank();
            int luck = ranks.rank(CharacterSkillRanks.Role.LOAD_BALANCE);
            // Without a Power Reserve buff the percentage is 0.
            int power = powerReserve == null ? 0 : powerReserve.percentage(ranks);
            // Nothing applies here: a team rank below 3 counts as no effect, so pain 0, moving 0,
            // cohesion 2, luck 0 and power 0 returns early.
            if (pain == 0 && moving == 0 && cohesion < 3 && luck == 0 && power == 0) {
                return;
            }
            // The team read may have re-entered the event; make sure it still describes the same hit.
            if (!eligible(event, player, level)
                    || event.getSource() != source
                    || event.getEntity() != player
                    || Float.floatToIntBits(event.getAmount()) != Float.floatToIntBits(original)) {
                return;
            }
            // adjustedDamage combines the ranks with the motion captured before the team read. The
            // result is written further down only if it is lower than original.
            float amount = GeneralResistanceRules.adjustedDamage(
                    original,
                    pain,
                    moving,
                    GeneralResistanceRules.moving(before),
                    cohesion,
                    power);
            // The roll happens only for Load Balance ranks 1 to 5, and only while the captured
            // frame still matches the player and the event.
            if (loadBalance != null && luck >= 1 && luck <= 5 && loadBalance.current()) {
                // Drawing the sample advances the player's own random stream, so the frame and the
                // event are checked again right after it.
                float randomSample = loadBalance.sample();
                if (!loadBalance.current()
                        || !eligible(event, player, level)
                        || event.getSource() != source
                        || Float.floatToIntBits(event.getAmount()) != Float.floatToIntBits(original)) {
                    return;
                }
                // Rank 2 absorbs when sample * 100 <= 10, so a sample of 0.10 absorbs and 0.11
                // does not; an absorbed hit becomes 0.
                boolean absorbed = LoadBalanceProtectionRules.absorbs(luck, randomSample);
                amount = LoadBalanceProtectionRules.damage(amount, absorbed);
            }
            // Only reductions are written; an equal or higher computed amount leaves the event
            // untouched.
            if (amount < original) {
                event.setAmount(amount);
            }
        } finally {
            // Runs on every path after a successful begin, including early returns and exceptions.
            BUDGET.finish(player);
        }
    }

    private static boolean eligible(LivingIncomingDamageEvent event, ServerPlayer player, ServerLevel level) {
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // A null armor attribute also fails this check, so such players are never eligible.
        boolean migrationFree = armor != null && armor.getModifier(LEGACY_ARMOR) == null;
        // The original and the current amount must both be finite and positive; zero, negative,
        // NaN or infinite damage is never reduced.
        return migrationFree
                && !event.isCanceled()
                && level.getServer().isSameThread()
                && player.level() == level
                && player.connection != null
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && Float.isFinite(event.getOriginalAmount())
                && event.getOriginalAmount() > 0.0F
                && Float.isFinite(event.getAmount())
                && event.getAmount() > 0.0F;
    }

    private static boolean bypassed(DamageSource source) {
        return source == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.BYPASSES_EFFECTS)
                || source.is(DamageTypeTags.BYPASSES_RESISTANCE);
    }

    private static GeneralResistanceRules.Motion motion(ServerPlayer player) {
        // Input and move intent are the last values received from the client, while velocity is
        // the server's known movement.
        Input input = player.getLastClientInput();
        Vec3 intent = player.getLastClientMoveIntent();
        Vec3 velocity = player.getKnownMovement();
        // stable requires standing on the ground without riding, flying, gliding, being in water
        // or lava, swimming, climbing, sleeping or crouching, and without holding sneak or jump.
        boolean stable = player.onGround()
                && !player.isPassenger()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isInWater()
                && !player.isInLava()
                && !player.isSwimming()
                && !player.onClimbable()
                && !player.isSleeping()
                && !player.isCrouching()
                && !input.shift()
                && !input.jump();
        // Only the horizontal x and z components of intent and velocity are kept.
        return new GeneralResistanceRules.Motion(stable, intent.x, intent.z, velocity.x, velocity.z);
    }
}
