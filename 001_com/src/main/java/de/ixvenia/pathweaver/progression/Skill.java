/*
 * The legacy skills a character can rank up with level points. Each skill has a stable id (used in
 * saved ranks, receipts and attribute modifier ids), a cost tier and a maximum level.
 */
package de.ixvenia.pathweaver.progression;

import java.util.Locale;
import java.util.Optional;

public enum Skill {
    ROADSTEP(Tier.BASIC, 10),
    HEARTWOOD(Tier.ADVANCED, 10),
    IRON_HAND(Tier.ADVANCED, 10),
    STEADFAST(Tier.ADVANCED, 10),
    OBSIDIAN_HIDE(Tier.ADVANCED, 10),
    BATTLE_TEMPO(Tier.EXPERT, 10),
    HIGHBOUND(Tier.BASIC, 10),
    BRIGHT_HARVEST(Tier.BASIC, 10),
    FAR_MARK(Tier.ADVANCED, 10),
    MENDING_PULSE(Tier.EXPERT, 10),
    LEAN_FLAME(Tier.BASIC, 10),
    TEMPERED_EDGE(Tier.BASIC, 10);

    private final Tier tier;
    private final int maxLevel;

    Skill(Tier tier, int maxLevel) {
        this.tier = tier;
        this.maxLevel = maxLevel;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Tier tier() {
        return tier;
    }

    public int maxLevel() {
        return maxLevel;
    }

    public String nameKey() {
        return "skill.b7_skills." + id();
    }

    public String descriptionKey() {
        return "skill.b7_skills." + id() + ".description";
    }

    /** Exact id lookup; anything else, including null, is empty. */
    public static Optional<Skill> byId(String id) {
        for (Skill skill : values()) {
            if (skill.id().equals(id)) return Optional.of(skill);
        }
        return Optional.empty();
    }

    /** Cost tier: base and growth of the upgrade cost curve. */
    public enum Tier {
        BASIC(20, 10),
        ADVANCED(35, 15),
        EXPERT(50, 25);

        final int base;
        final int growth;

        Tier(int base, int growth) {
            this.base = base;
            this.growth = growth;
        }
    }
}
