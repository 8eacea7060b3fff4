// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api.skill;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** The skill ranks of one character, by role, as the progression owner quotes them. */
public final class CharacterSkillRanks {
    private CharacterSkillRanks() {
    }

    public enum Role {
        AWARENESS,
        BARE_HANDS,
        BLAST_HANDLING,
        CAREFUL_STRIPPING,
        CLOSE_FORCE,
        COMBAT_RECOVERY,
        COMPACT_FIRE,
        COORDINATION,
        CROP_PRACTICE,
        CUTTING_WORK,
        DRAW_CONTROL,
        ENDURANCE_PACE,
        FIELD_FORESIGHT,
        FIELD_MEDICINE,
        FIRM_SWING,
        HARDY_RESERVE,
        HEAVY_GEAR_CARE,
        HEAVY_IMPACT,
        INGENUITY,
        LIGHT_GEAR_CARE,
        LOAD_BALANCE,
        LOCK_HANDLING,
        LONG_REACH,
        MEAL_PREPARATION,
        MEASURED_NEEDS,
        MEASURED_SHOT,
        MEDIUM_GEAR_CARE,
        MOVING_COVER,
        PAIN_CONTROL,
        POWER,
        POWER_RESERVE,
        PRACTICAL_INSIGHT,
        QUICK_RECOVERY,
        QUIET_PRESENCE,
        REMOTE_SUPPORT,
        RESILIENCE,
        RESOURCE_RECOVERY,
        ROUTE_FINDING,
        SEARCH_METHOD,
        SHOCK_HANDLING,
        STEADY_HEALING,
        SUSTAINED_FIRE,
        SWEEPING_BLOW,
        TEAM_BACKING,
        TOOL_DRIVE,
        TRAIL_READING,
        UNSEEN_OPENING,
        VEHICLE_SERVICE,
        WORKSHOP_METHOD,
        // b7_core has 62 roles, and frozen quotes count them all; the program names none of these 13.
        OTHER_ROLE_1,
        OTHER_ROLE_2,
        OTHER_ROLE_3,
        OTHER_ROLE_4,
        OTHER_ROLE_5,
        OTHER_ROLE_6,
        OTHER_ROLE_7,
        OTHER_ROLE_8,
        OTHER_ROLE_9,
        OTHER_ROLE_10,
        OTHER_ROLE_11,
        OTHER_ROLE_12,
        OTHER_ROLE_13;

        /** The lower-case id under which a rank is stored. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Role> fromId(String id) {
            for (Role role : values()) {
                if (role.id().equals(id)) return Optional.of(role);
            }
            return Optional.empty();
        }
    }

    /** Ranks quoted from one catalog version at one owner revision; a role without entry has rank 0. */
    public record Snapshot(String catalogId, int catalogVersion, long ownerRevision, Map<Role, Integer> ranks) {
        public Snapshot {
            EnumMap<Role, Integer> copy = new EnumMap<>(Role.class);
            copy.putAll(ranks);
            ranks = Collections.unmodifiableMap(copy);
        }

        public int rank(Role role) {
            return ranks.getOrDefault(role, 0);
        }
    }
}
