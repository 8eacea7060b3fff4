/*
 * The skill tree: six branches, each headed by an attribute node, and one role node for every
 * other b7_core skill role, placed in the branch its kind of work belongs to. Five roles are
 * attributes themselves (b7_survival's attribute rules read Power, Awareness, Resilience,
 * Coordination and Ingenuity over ranks up to 10), so they are their branch's attribute node. A
 * role's ranks end at ROLE_MAX_RANK unless b7_survival's own rules for it end lower
 * (ROLE_LOWER_MAX). The catalog id
 * and version travel with every rank snapshot and purchase request, so a client built against
 * another tree is refused.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class SkillTreeCatalog {
    public static final String ID = "b7_skills:survivor_tree";
    public static final int VERSION = 1;
    public static final int ATTRIBUTE_MAX_RANK = 10;
    public static final int ROLE_MAX_RANK = 5;
    public static final List<String> BRANCHES = List.of("combat", "survival", "craft", "field", "movement", "support");

    private static final Map<String, String> ROLE_BRANCH = Map.ofEntries(
            Map.entry("BARE_HANDS", "combat"), Map.entry("CLOSE_FORCE", "combat"), Map.entry("FIRM_SWING", "combat"),
            Map.entry("HEAVY_IMPACT", "combat"), Map.entry("LONG_REACH", "combat"),
            Map.entry("SWEEPING_BLOW", "combat"), Map.entry("UNSEEN_OPENING", "combat"),
            Map.entry("MEASURED_SHOT", "combat"), Map.entry("DRAW_CONTROL", "combat"),
            Map.entry("SUSTAINED_FIRE", "combat"), Map.entry("COMPACT_FIRE", "combat"),
            Map.entry("COMBAT_RECOVERY", "survival"), Map.entry("ENDURANCE_PACE", "survival"),
            Map.entry("HARDY_RESERVE", "survival"), Map.entry("MEASURED_NEEDS", "survival"),
            Map.entry("PAIN_CONTROL", "survival"), Map.entry("QUICK_RECOVERY", "survival"),
            Map.entry("STEADY_HEALING", "survival"),
            Map.entry("POWER_RESERVE", "survival"), Map.entry("SHOCK_HANDLING", "survival"),
            Map.entry("CAREFUL_STRIPPING", "craft"), Map.entry("CUTTING_WORK", "craft"),
            Map.entry("TOOL_DRIVE", "craft"), Map.entry("WORKSHOP_METHOD", "craft"),
            Map.entry("VEHICLE_SERVICE", "craft"), Map.entry("LOCK_HANDLING", "craft"),
            Map.entry("BLAST_HANDLING", "craft"), Map.entry("MEAL_PREPARATION", "craft"),
            Map.entry("HEAVY_GEAR_CARE", "craft"), Map.entry("MEDIUM_GEAR_CARE", "craft"),
            Map.entry("LIGHT_GEAR_CARE", "craft"),
            Map.entry("FIELD_FORESIGHT", "field"), Map.entry("SEARCH_METHOD", "field"),
            Map.entry("TRAIL_READING", "field"), Map.entry("RESOURCE_RECOVERY", "field"),
            Map.entry("CROP_PRACTICE", "field"), Map.entry("PRACTICAL_INSIGHT", "field"),
            Map.entry("LOAD_BALANCE", "movement"),
            Map.entry("MOVING_COVER", "movement"), Map.entry("QUIET_PRESENCE", "movement"),
            Map.entry("ROUTE_FINDING", "movement"),
            Map.entry("FIELD_MEDICINE", "support"), Map.entry("REMOTE_SUPPORT", "support"),
            Map.entry("TEAM_BACKING", "support"));

    /** Crop practice's multipliers, lock and meal boosts run over three ranks; armor care wear over four. */
    private static final Map<String, Integer> ROLE_LOWER_MAX = Map.of("CROP_PRACTICE", 3, "LOCK_HANDLING", 3,
            "MEAL_PREPARATION", 3, "HEAVY_GEAR_CARE", 4, "MEDIUM_GEAR_CARE", 4, "LIGHT_GEAR_CARE", 4);

    /** The role each branch's attribute node raises; the support branch's is not among the program's roles. */
    private static final Map<String, CharacterSkillRanks.Role> ATTRIBUTE_ROLE = Map.of(
            "combat", CharacterSkillRanks.Role.POWER, "survival", CharacterSkillRanks.Role.RESILIENCE,
            "craft", CharacterSkillRanks.Role.INGENUITY, "field", CharacterSkillRanks.Role.AWARENESS,
            "movement", CharacterSkillRanks.Role.COORDINATION);

    private static final Map<String, SkillTreeNode> NODES = build();

    private SkillTreeCatalog() {}

    private static Map<String, SkillTreeNode> build() {
        Map<String, SkillTreeNode> nodes = new LinkedHashMap<>();
        for (String branch : BRANCHES) {
            String attribute = attributeId(branch);
            nodes.put(attribute, new SkillTreeNode(attribute, SkillTreeNode.Kind.ATTRIBUTE, branch, ATTRIBUTE_MAX_RANK,
                    Optional.ofNullable(ATTRIBUTE_ROLE.get(branch)), attribute));
        }
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) {
            if (ATTRIBUTE_ROLE.containsValue(role)) continue;
            String branch = ROLE_BRANCH.getOrDefault(role.name(), "support");
            String id = role.name().toLowerCase(Locale.ROOT);
            nodes.put(id, new SkillTreeNode(id, SkillTreeNode.Kind.ROLE, branch,
                    ROLE_LOWER_MAX.getOrDefault(role.name(), ROLE_MAX_RANK), Optional.of(role),
                    attributeId(branch)));
        }
        return Collections.unmodifiableMap(nodes);
    }

    private static String attributeId(String branch) {
        return branch + "_attribute";
    }

    /** All nodes in catalog order: the six attributes first, then the roles. */
    public static List<SkillTreeNode> nodes() {
        return List.copyOf(NODES.values());
    }

    public static Optional<SkillTreeNode> node(String id) {
        return Optional.ofNullable(NODES.get(id));
    }

    public static SkillTreeNode require(String id) {
        return node(id).orElseThrow(() -> new IllegalArgumentException("Unknown skill tree node " + id));
    }

    public static List<SkillTreeNode> branch(String branch) {
        List<SkillTreeNode> nodes = new ArrayList<>();
        for (SkillTreeNode node : NODES.values()) if (node.branch().equals(branch)) nodes.add(node);
        return nodes;
    }

    public static Optional<SkillTreeNode> forRole(CharacterSkillRanks.Role role) {
        return NODES.values().stream().filter(node -> node.role().equals(Optional.of(role))).findFirst();
    }
}
