/*
 * Server side of the legacy skill screen: buying a rank with a level point, undoing the last
 * purchase by its receipt, and turning ranks into attribute modifiers. Requests are rate limited
 * per player (ProgressionConfig.MINIMUM_UPGRADE_INTERVAL_MS) and carry the rank and revision the
 * client saw, so a resent or stale request changes nothing. Every write goes through
 * CharacterProgressionOwner.mutate.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.config.ProgressionConfig;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ProgressionService {
    /** Last accepted request time per player, in milliseconds. */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private ProgressionService() {}

    /**
     * The skill id is checked before the rate limit, so an unknown id never uses up the player's
     * slot; the owner decides acceptance from the rank and revision the client saw, and a fresh
     * UUID becomes the purchase receipt's id.
     */
    public static UpgradeResult upgrade(ServerPlayer player, String skillId, int expectedRank, long expectedRevision) {
        Skill skill = Skill.byId(skillId).orElse(null);
        // String.valueOf turns a null id into the text "null" rather than throwing.
        if (skill == null) return new UpgradeResult(false, "unknown_skill", String.valueOf(skillId), 0, 0);
        if (!acquire(player)) return new UpgradeResult(false, "rate_limited", skill.id(), expectedRank, 0);
        Optional<CharacterOwnerData.Change> change = CharacterProgressionOwner.mutate(player,
                owner -> owner.purchase(skill, expectedRank, expectedRevision, UUID.randomUUID()));
        if (change.isEmpty()) return new UpgradeResult(false, "owner_unavailable", skill.id(), expectedRank, 0);
        CharacterOwnerData state = change.orElseThrow().state();
        int level = state.skills().level(skill);
        // A refusal still reports the rank and next cost from the state the owner returned, so the
        // client can resync to what the server holds.
        if (!change.orElseThrow().changed()) {
            return new UpgradeResult(false, change.orElseThrow().code(), skill.id(), level, nextCost(skill, level));
        }
        applyAllAttributeModifiers(player, state.skills());
        return new UpgradeResult(true, "upgraded", skill.id(), level, nextCost(skill, level));
    }

    /**
     * The undo view is captured before mutate, so the reported skill and refund amount come from
     * the receipt as it stood when the undo was requested.
     */
    public static UndoResult undoLastUpgrade(ServerPlayer player, String transactionId, long expectedRevision) {
        if (!acquire(player)) return new UndoResult(false, "rate_limited", "", 0, 0);
        Optional<CharacterOwnerData> before = CharacterProgressionOwner.view(player);
        Optional<CharacterOwnerData.UndoView> receipt = before.flatMap(CharacterOwnerData::undoView);
        Optional<CharacterOwnerData.Change> change = CharacterProgressionOwner.mutate(player,
                owner -> owner.undo(transactionId, expectedRevision));
        if (change.isEmpty()) return new UndoResult(false, "owner_unavailable", "", 0, 0);
        // Success needs both a changed owner and a receipt seen beforehand; without a prior
        // receipt nothing is refunded and the call reports failure with the owner's code.
        if (!change.orElseThrow().changed() || receipt.isEmpty()) {
            return new UndoResult(false, change.orElseThrow().code(), "", 0, 0);
        }
        CharacterOwnerData.UndoView undone = receipt.orElseThrow();
        // A legacy receipt was paid in native XP; the refund is paid only after the owner write.
        if (undone.legacy()) ExperienceRefund.refund(player, undone.amount());
        CharacterOwnerData state = change.orElseThrow().state();
        applyAllAttributeModifiers(player, state.skills());
        return new UndoResult(true, change.orElseThrow().code(), undone.skillId(),
                state.skills().level(Skill.byId(undone.skillId()).orElseThrow()), undone.amount());
    }

    /**
     * Removing the entry lets the player's next request through at once.
     */
    public static void clearRateLimit(ServerPlayer player) {
        LAST_REQUEST.remove(player.getUUID());
    }

    /**
     * Only accepted requests update the timestamp, so refusals do not extend the wait; with an
     * interval of 500, a last accepted request at 1000 and now at 1400, 400 is below 500 and the
     * request is refused.
     */
    private static boolean acquire(ServerPlayer player) {
        long now = System.currentTimeMillis();
        long interval = ProgressionConfig.MINIMUM_UPGRADE_INTERVAL_MS.getAsInt();
        Long last = LAST_REQUEST.get(player.getUUID());
        if (last != null && now - last < interval) return false;
        LAST_REQUEST.put(player.getUUID(), now);
        return true;
    }

    /** One level point while a rank is left to buy, else nothing. */
    private static int nextCost(Skill skill, int level) {
        return level < skill.maxLevel() ? 1 : 0;
    }

    /**
     * Ranks come from the character owner, so this overload reapplies whatever the stored owner
     * currently holds.
     */
    public static void applyAllAttributeModifiers(ServerPlayer player) {
        applyAllAttributeModifiers(player, CharacterProgressionOwner.ranks(player));
    }

    /**
     * Sets one transient modifier per attribute skill, under the legacy id "skill/" + skill id;
     * rank 0 removes it. Iron Hand works through the damage event, so any attack-damage modifier
     * it once had is removed.
     */
    public static void applyAllAttributeModifiers(ServerPlayer player, ProgressionData data) {
        apply(player, Attributes.MOVEMENT_SPEED, Skill.ROADSTEP, data, AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                level -> BalanceCurves.movementMultiplier((int) level));
        // Health is read before max health changes; if the new maximum is below either the current
        // or earlier health, health is lowered to it, e.g. health 30 with a maximum falling to 24
        // becomes 24.
        float healthBefore = player.getHealth();
        apply(player, Attributes.MAX_HEALTH, Skill.HEARTWOOD, data, AttributeModifier.Operation.ADD_VALUE,
                level -> BalanceCurves.maxHealthPoints((int) level));
        if (player.getHealth() > player.getMaxHealth() || healthBefore > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        apply(player, Attributes.ARMOR, Skill.STEADFAST, data, AttributeModifier.Operation.ADD_VALUE,
                level -> BalanceCurves.armorPoints((int) level));
        apply(player, Attributes.BURNING_TIME, Skill.OBSIDIAN_HIDE, data, AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                level -> BalanceCurves.burningTimeModifier((int) level));
        apply(player, Attributes.ATTACK_SPEED, Skill.BATTLE_TEMPO, data, AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                level -> BalanceCurves.attackSpeedBonus((int) level));
        apply(player, Attributes.JUMP_STRENGTH, Skill.HIGHBOUND, data, AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                level -> BalanceCurves.jumpMultiplier((int) level));
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.removeModifier(modifierId(Skill.IRON_HAND));
    }

    /**
     * A player without the attribute is skipped; otherwise the old modifier is always removed
     * before adding, so repeated calls replace rather than stack it, and an amount of 0 leaves
     * none.
     */
    private static void apply(ServerPlayer player, Holder<Attribute> attribute, Skill skill, ProgressionData data,
                              AttributeModifier.Operation operation, DoubleUnaryOperator curve) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        Identifier id = modifierId(skill);
        // The curve receives the rank widened to double, which each lambda casts back to int.
        double amount = curve.applyAsDouble(data.level(skill));
        instance.removeModifier(id);
        if (amount != 0.0D) instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static Identifier modifierId(Skill skill) {
        return PathweaverProgression.legacyId("skill/" + skill.id());
    }

    public record UpgradeResult(boolean success, String code, String skillId, int level, int nextCost) {}

    public record UndoResult(boolean success, String code, String skillId, int level, int refundAmount) {}
}
