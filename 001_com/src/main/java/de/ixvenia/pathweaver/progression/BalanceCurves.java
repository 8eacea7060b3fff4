/*
 * Every number a legacy skill rank turns into: upgrade costs, attribute amounts and the per-event
 * factors ServerEvents applies. Each curve grows linearly with the rank up to its value at the
 * skill's maximum level, and level 0 always means no effect.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.config.ProgressionConfig;

public final class BalanceCurves {
    /** Vanilla ground jump strength and the per-tick gravity and drag of a jump. */
    private static final double BASE_JUMP = 0.42D;
    private static final double GRAVITY = 0.08D;
    private static final double DRAG = 0.98D;

    private BalanceCurves() {}

    /** round_to_five(base[tier] + growth[tier] * (level + 1)^1.65) */
    public static int upgradeCost(Skill skill, int level) {
        double raw = skill.tier().base + skill.tier().growth * Math.pow(Math.max(0, level) + 1, 1.65D);
        return (int) (Math.round(raw / 5.0D) * 5L);
    }

    private static double share(Skill skill, int level) {
        return Math.clamp(level, 0, skill.maxLevel()) / (double) skill.maxLevel();
    }

    public static double movementMultiplier(int level) {
        return 0.25D * share(Skill.ROADSTEP, level);
    }

    /** Extra health points; ten hearts at the maximum. */
    public static double maxHealthPoints(int level) {
        return 20.0D * share(Skill.HEARTWOOD, level);
    }

    public static double meleeFlatBonus(int level) {
        return 9.0D * share(Skill.IRON_HAND, level);
    }

    public static double boostedMeleeDamage(double damage, int level) {
        return damage + meleeFlatBonus(level);
    }

    public static double armorPoints(int level) {
        return 20.0D * share(Skill.STEADFAST, level);
    }

    /** Negative burning-time multiplier, -0.80 at the maximum. */
    public static double burningTimeModifier(int level) {
        return -0.80D * share(Skill.OBSIDIAN_HIDE, level);
    }

    public static double fireDamageReduction(int level) {
        return 0.5D * share(Skill.OBSIDIAN_HIDE, level);
    }

    public static double attackSpeedBonus(int level) {
        return 1.0D * share(Skill.BATTLE_TEMPO, level);
    }

    /** Additive jump-strength multiplier, reaching the cap at the maximum level. */
    public static double jumpMultiplier(int level, double cap) {
        return cap * share(Skill.HIGHBOUND, level);
    }

    public static double jumpMultiplier(int level) {
        return jumpMultiplier(level, ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble());
    }

    /** Peak height of a ground jump with the given additive multiplier, simulated tick by tick. */
    public static double predictedGroundJumpHeight(double multiplier) {
        double velocity = BASE_JUMP * (1.0D + multiplier);
        double height = 0.0D;
        while (velocity > 0.0D) {
            height += velocity;
            velocity = (velocity - GRAVITY) * DRAG;
        }
        return height;
    }

    public static double experienceBonus(int level) {
        return 0.5D * share(Skill.BRIGHT_HARVEST, level);
    }

    public static double rangedMultiplier(int level) {
        return 0.5D * share(Skill.FAR_MARK, level);
    }

    /** Ticks between two healed points; Integer.MAX_VALUE turns regeneration off. */
    public static int regenerationIntervalTicks(int level) {
        if (level <= 0) return Integer.MAX_VALUE;
        return (int) Math.round(200.0D - 160.0D * share(Skill.MENDING_PULSE, level));
    }

    public static double hungerSupport(int level) {
        return 0.75D * share(Skill.LEAN_FLAME, level);
    }

    public static double weaponDurabilityPreservation(int level) {
        return 0.5D * share(Skill.TEMPERED_EDGE, level);
    }

    /** The value a skill's description shows for a level, as a whole-number amount or percent. */
    public static double displayValue(Skill skill, int level) {
        return switch (skill) {
            case ROADSTEP -> movementMultiplier(level) * 100.0D;
            case HEARTWOOD -> maxHealthPoints(level);
            case IRON_HAND -> meleeFlatBonus(level);
            case STEADFAST -> armorPoints(level);
            case OBSIDIAN_HIDE -> fireDamageReduction(level) * 100.0D;
            case BATTLE_TEMPO -> attackSpeedBonus(level) * 100.0D;
            case HIGHBOUND -> jumpMultiplier(level) * 100.0D;
            case BRIGHT_HARVEST -> experienceBonus(level) * 100.0D;
            case FAR_MARK -> rangedMultiplier(level) * 100.0D;
            case MENDING_PULSE -> level <= 0 ? 0.0D : regenerationIntervalTicks(level) / 20.0D;
            case LEAN_FLAME -> hungerSupport(level) * 100.0D;
            case TEMPERED_EDGE -> weaponDurabilityPreservation(level) * 100.0D;
        };
    }
}
