/*
 * Builds a fixed, immutable catalog of tutorial challenges once, when the class loads, and answers
 * lookups over it by id, trigger, group and presentation order. createCatalog appends entries in a
 * required order through the builders recipeChallenge, workshop, addAction and constructionAction.
 * It checks that exactly LEGACY_WIRE_COUNT entries precede the starter extension, appends that
 * extension, and runs validate before freezing the list. An id index, a presentation order that
 * puts STARTER_ORDER first, and a per-group map are derived from that list in declaration order
 * and are then only read. The public lookups never change shared state.
 */
package com.ixnovik.survival.challenge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Static catalog of the tutorial challenges, their triggers, requirements and presentation order. */
public final class TutorialChallengeCatalog {
    /** Minimum catalog size: the ten legacy introduction challenges. */
    public static final int INTRODUCTION_CHALLENGE_COUNT = 10;
    /**
     * Upper bound that validate checks twice: once against the raw entry count, and once against
     * mainCount, where every entry past LEGACY_WIRE_COUNT counts as two.
     */
    public static final int MAX_CHALLENGE_COUNT = 64;
    /**
     * Number of entries createCatalog must have built when addWorkshop returns; entries from index
     * 42 on form the starter extension, which validate limits to a target of 1. Adding or removing
     * an entry before that point makes createCatalog throw.
     */
    static final int LEGACY_WIRE_COUNT = 42;
    /**
     * Listed among smelt_iron's recipe ids, so an ingot crafted from nuggets is also matched by
     * recipe id.
     */
    static final Identifier IRON_INGOT_FROM_NUGGETS_RECIPE =
            Identifier.parse("minecraft:iron_ingot_from_nuggets");
    /**
     * Signal id that forTrigger maps straight to smelt_iron when it comes with the CRAFTED_ITEM
     * trigger.
     */
    static final Identifier IRON_INGOT_FROM_NUGGETS_SIGNAL = Identifier.parse(
            "b7_survival:challenge_signal/iron_ingot_from_nuggets");

    /**
     * Ids that must hold indexes 0 to 9 of ORDERED, all in FOUNDATIONS; validate throws if any of
     * them moves. The first ten recipeChallenge calls in createCatalog follow this exact order.
     */
    private static final List<String> LEGACY_ORDER = List.of("crafting_table", "wooden_pickaxe",
            "wooden_axe", "furnace", "torch", "chest", "campfire", "smelt_iron", "shield", "bucket");
    /**
     * Ids that displayOrdered shows first, in this order; every id must exist in BY_ID, or
     * presentationOrder fails with a NullPointerException naming it.
     */
    private static final List<String> STARTER_ORDER = List.of(
            "gather_logs", "gather_stone", "crafting_table", "craft_stone_axe", "craft_hand_wraps",
            "craft_plank_club", "craft_primitive_bow", "craft_stone_arrows", "craft_construction_frame",
            "place_construction_frame", "upgrade_construction_frame", "craft_repair_hammer", "find_trader");
    /**
     * These four initializers run top to bottom: presentationOrder reads ORDERED and BY_ID, and
     * group reads PRESENTATION_ORDER, so moving one above its source would leave it reading null.
     * LEGACY_ORDER and STARTER_ORDER sit above them for the same reason.
     */
    private static final List<TutorialChallenge> ORDERED = createCatalog();
    private static final Map<String, TutorialChallenge> BY_ID = index(ORDERED);
    private static final List<TutorialChallenge> PRESENTATION_ORDER = presentationOrder();
    private static final Map<ChallengeGroup, List<TutorialChallenge>> BY_GROUP = group(PRESENTATION_ORDER);
    /**
     * Consulted only by byId, after a direct lookup misses; the keys are in normalized form,
     * lowercase and without a namespace.
     */
    private static final Map<String, String> LEGACY_ALIASES = Map.of(
            "workbench", "crafting_table",
            "torches", "torch",
            "storage", "chest",
            "iron_ingot", "smelt_iron");

    /**
     * Station translation keys. They are compile-time constant strings, so createCatalog can use
     * them even though they are declared after ORDERED, whose initializer runs first.
     */
    private static final String INVENTORY = "screen.b7_survival.challenge.station.inventory";
    private static final String CRAFTING_TABLE = "screen.b7_survival.challenge.station.crafting_table";
    private static final String FURNACE = "screen.b7_survival.challenge.station.furnace";
    private static final String FIELD = "screen.b7_survival.challenge.station.field";
    private static final String SELF_CARE = "screen.b7_survival.challenge.station.self_care";
    private static final String CONSUMPTION = "screen.b7_survival.challenge.station.consumption";
    private static final String COMBAT = "screen.b7_survival.challenge.station.combat";
    private static final String FORGE_STATION = "screen.b7_survival.challenge.station.forge";
    private static final String CHEMISTRY_STATION = "screen.b7_survival.challenge.station.chemistry_bench";
    private static final String READING = "screen.b7_survival.challenge.station.reading";

    private TutorialChallengeCatalog() {}

    /**
     * Returns the same immutable instance on every call, in catalog order rather than presentation
     * order.
     */
    public static List<TutorialChallenge> ordered() { return ORDERED; }
    public static List<ChallengeGroup> groups() { return ChallengeGroup.ordered(); }
    /**
     * Every group from ChallengeGroup.ordered() has a list here, possibly empty, in presentation
     * order; the default only covers a null or unlisted group.
     */
    public static List<TutorialChallenge> forGroup(ChallengeGroup group) {
        return BY_GROUP.getOrDefault(group, List.of());
    }

    /** Resolves an id ignoring case and namespace, falling back to legacy aliases. */
    public static Optional<TutorialChallenge> byId(String id) {
        if (id == null) return Optional.empty();
        // Example: " B7_Survival:Workbench " is trimmed and lowercased to "b7_survival:workbench",
        // and everything through the colon is dropped to give "workbench", which misses BY_ID and
        // then resolves through the alias to crafting_table.
        String normalized = normalize(id);
        TutorialChallenge direct = BY_ID.get(normalized);
        // When the alias map has no entry, the second lookup passes null to BY_ID; that returns
        // null rather than throwing because BY_ID wraps a LinkedHashMap, so the result is empty.
        return direct != null ? Optional.of(direct) : Optional.ofNullable(BY_ID.get(LEGACY_ALIASES.get(normalized)));
    }

    /**
     * Maps any accepted spelling, including the legacy aliases, to the catalog's own id; empty
     * when byId finds nothing.
     */
    public static Optional<String> canonicalId(String id) {
        return byId(id).map(TutorialChallenge::id);
    }

    /** Returns every challenge matching the trigger and item; crafting iron from nuggets counts as smelting iron. */
    public static List<TutorialChallenge> forTrigger(ChallengeTrigger trigger, Identifier identifier) {
        // Checked first and returns a one-element list, so no other challenge is reported for this
        // signal. The constant sits on the left, so a null identifier simply falls through to the
        // scan.
        if (trigger == ChallengeTrigger.CRAFTED_ITEM && IRON_INGOT_FROM_NUGGETS_SIGNAL.equals(identifier)) {
            return List.of(BY_ID.get("smelt_iron"));
        }
        // Scans ORDERED, so matches come back in catalog order, and several challenges may match
        // one trigger and id; an identifier that no entry equals yields an empty list.
        return ORDERED.stream().filter(challenge -> challenge.trigger() == trigger
                && challenge.triggerItemId().equals(identifier)).toList();
    }

    /**
     * Steps through PRESENTATION_ORDER, not ORDERED, and ignores claims and prerequisites; an
     * unknown challenge or the last one gives empty. Example: gather_logs comes first, so
     * next(gather_logs) is gather_stone.
     */
    public static Optional<TutorialChallenge> next(TutorialChallenge current) {
        int index = PRESENTATION_ORDER.indexOf(current);
        return index >= 0 && index + 1 < PRESENTATION_ORDER.size()
                ? Optional.of(PRESENTATION_ORDER.get(index + 1)) : Optional.empty();
    }

    /**
     * Appends in the order that validate and the wire count depend on: ten legacy recipes, then
     * action challenges, then the workshop block, all before the count check, and only after it
     * the starter extension and find_trader.
     */
    private static List<TutorialChallenge> createCatalog() {
        List<TutorialChallenge> challenges = new ArrayList<>();
        // Each prerequisite in this block names the entry just before it, forming a chain from
        // crafting_table to bucket. validate accepts the chain because every prerequisite is
        // already in the list when its dependent is checked.
        challenges.add(recipeChallenge("crafting_table", "minecraft:crafting_table", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:crafting_table"), List.of(TutorialRequirement.tag(
                "minecraft:planks", "minecraft:oak_planks", 4, requirement("planks"))),
                1, 25, null, INVENTORY));
        challenges.add(recipeChallenge("wooden_pickaxe", "minecraft:wooden_pickaxe", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:wooden_pickaxe"), List.of(TutorialRequirement.tag(
                "minecraft:wooden_tool_materials", "minecraft:oak_planks", 3,
                requirement("wooden_tool_materials")), TutorialRequirement.item("minecraft:stick", 2,
                requirement("sticks"))), 1, 40, "crafting_table", CRAFTING_TABLE));
        challenges.add(recipeChallenge("wooden_axe", "minecraft:wooden_axe", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:wooden_axe"), List.of(TutorialRequirement.tag(
                "minecraft:wooden_tool_materials", "minecraft:oak_planks", 3,
                requirement("wooden_tool_materials")), TutorialRequirement.item("minecraft:stick", 2,
                requirement("sticks"))), 1, 50, "wooden_pickaxe", CRAFTING_TABLE));
        challenges.add(recipeChallenge("furnace", "minecraft:furnace", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:furnace"), List.of(TutorialRequirement.tag(
                "minecraft:stone_crafting_materials", "minecraft:cobblestone", 8,
                requirement("stone_crafting_materials"))), 1, 60, "wooden_axe", CRAFTING_TABLE));
        // Passes 4 as resultCount, the value after the requirements; most entries pass 1.
        challenges.add(recipeChallenge("torch", "minecraft:torch", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:torch"), List.of(
                TutorialRequirement.anyOf(List.of("minecraft:coal", "minecraft:charcoal"),
                        "minecraft:coal", 1, requirement("coal_or_charcoal")),
                TutorialRequirement.item("minecraft:stick", 1, requirement("sticks"))),
                4, 40, "furnace", CRAFTING_TABLE));
        challenges.add(recipeChallenge("chest", "minecraft:chest", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:chest"), List.of(TutorialRequirement.tag(
                "minecraft:planks", "minecraft:oak_planks", 8, requirement("planks"))),
                1, 50, "torch", CRAFTING_TABLE));
        challenges.add(recipeChallenge("campfire", "minecraft:campfire", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:campfire"), List.of(
                TutorialRequirement.tag("minecraft:coals", "minecraft:coal", 1, requirement("coals")),
                TutorialRequirement.tag("minecraft:logs", "minecraft:oak_log", 3, requirement("logs")),
                TutorialRequirement.item("minecraft:stick", 3, requirement("sticks"))),
                1, 60, "chest", CRAFTING_TABLE));
        // Matched by any of these smelting, blasting or nugget recipe ids under SMELTED_ITEM, not
        // CRAFTED_ITEM; it has two requirements, metal scrap and an anyOf over three iron ore
        // forms.
        challenges.add(recipeChallenge("smelt_iron", "minecraft:iron_ingot",
                ChallengeTrigger.SMELTED_ITEM, List.of("minecraft:iron_ingot_from_smelting_raw_iron",
                        "minecraft:iron_ingot_from_smelting_iron_ore",
                        "minecraft:iron_ingot_from_smelting_deepslate_iron_ore",
                        "minecraft:iron_ingot_from_blasting_raw_iron",
                        "minecraft:iron_ingot_from_blasting_iron_ore",
                        "minecraft:iron_ingot_from_blasting_deepslate_iron_ore",
                        IRON_INGOT_FROM_NUGGETS_RECIPE.toString()),
                List.of(TutorialRequirement.item(
                        "b7_core:metal_scrap", 3, requirement("iron_from_scrap")),
                        TutorialRequirement.anyOf(List.of("minecraft:raw_iron", "minecraft:iron_ore",
                                        "minecraft:deepslate_iron_ore"),
                                "minecraft:raw_iron", 1,
                                requirement("iron_from_ore"))),
                1, 75, "campfire", "screen.b7_survival.challenge.station.iron_processing"));
        challenges.add(recipeChallenge("shield", "minecraft:shield", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:shield"), List.of(TutorialRequirement.tag(
                "minecraft:wooden_tool_materials", "minecraft:oak_planks", 6,
                requirement("wooden_tool_materials")), TutorialRequirement.item(
                "minecraft:iron_ingot", 1, requirement("iron_ingots"))),
                1, 75, "smelt_iron", "screen.b7_survival.challenge.station.crafting_table"));
        challenges.add(recipeChallenge("bucket", "minecraft:bucket", ChallengeTrigger.CRAFTED_ITEM,
                List.of("minecraft:bucket"), List.of(TutorialRequirement.item("minecraft:iron_ingot",
                3, requirement("iron_ingots"))), 1, 75, "shield", CRAFTING_TABLE));
        // From here on, entries come from addAction, so they carry no recipe ids or requirements,
        // and their quantity is the argument before points, 2 for hunt_game.
        addAction(challenges, ChallengeGroup.HUNTING, "hunt_game", "minecraft:iron_sword",
                ChallengeTrigger.KILLED_ENTITY, ChallengeSignals.ANIMAL_KILL, 2, 55, FIELD);
        addAction(challenges, ChallengeGroup.HUNTING, "recover_carcass", "minecraft:beef",
                ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.CARCASS, 1, 70, FIELD);
        addAction(challenges, ChallengeGroup.HUNTING, "recover_raw_meat", "minecraft:beef",
                ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.RAW_MEAT, 4, 65, FIELD);
        addAction(challenges, ChallengeGroup.HUNTING, "recover_hides", "minecraft:leather",
                ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.HIDE, 3, 80, FIELD);
        addAction(challenges, ChallengeGroup.HUNTING, "cook_meat", "minecraft:cooked_beef",
                ChallengeTrigger.SMELTED_ITEM, ChallengeSignals.COOKED_MEAT, 3, 90, FURNACE);
        addAction(challenges, ChallengeGroup.FIELD_MEDICINE, "apply_first_aid", "minecraft:paper",
                ChallengeTrigger.USED_ITEM, ChallengeSignals.FIRST_AID, 1, 75, SELF_CARE);
        addAction(challenges, ChallengeGroup.FIELD_MEDICINE, "complete_field_treatment",
                "minecraft:potion", ChallengeTrigger.USED_ITEM, ChallengeSignals.ADVANCED_FIRST_AID,
                1, 135, SELF_CARE);
        addAction(challenges, ChallengeGroup.PROVISIONS, "eat_provisions", "minecraft:apple",
                ChallengeTrigger.USED_ITEM, ChallengeSignals.FOOD, 3, 60, CONSUMPTION);
        addAction(challenges, ChallengeGroup.PROVISIONS, "eat_hot_meal", "minecraft:cooked_chicken",
                ChallengeTrigger.USED_ITEM, ChallengeSignals.COOKED_MEAL, 2, 85, CONSUMPTION);
        addAction(challenges, ChallengeGroup.PROVISIONS, "drink_water", "minecraft:water_bucket",
                ChallengeTrigger.DRANK_WATER, ChallengeSignals.WATER, 3, 65, CONSUMPTION);
        addAction(challenges, ChallengeGroup.FOUNDATIONS, "gather_logs", "minecraft:oak_log",
                ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.LOG, 12, 65, FIELD);
        addAction(challenges, ChallengeGroup.FOUNDATIONS, "gather_stone",
                "minecraft:cobblestone", ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.STONE,
                5, 75, FIELD);
        addAction(challenges, ChallengeGroup.GATHERING, "collect_seeds", "minecraft:wheat_seeds",
                ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.SEED, 5, 60, FIELD);
        addAction(challenges, ChallengeGroup.GATHERING, "plant_crops", "minecraft:wheat_seeds",
                ChallengeTrigger.PLACED_BLOCK, ChallengeSignals.CROP_PLANTED, 6, 85, FIELD);
        addAction(challenges, ChallengeGroup.GATHERING, "harvest_crops", "minecraft:wheat",
                ChallengeTrigger.COLLECTED_ITEM, ChallengeSignals.CROP, 10, 110, FIELD);
        addAction(challenges, ChallengeGroup.SURVIVAL, "defeat_zombies", "minecraft:rotten_flesh",
                ChallengeTrigger.KILLED_ENTITY, ChallengeSignals.ZOMBIE_KILL, 3, 80, COMBAT);
        addAction(challenges, ChallengeGroup.SURVIVAL, "block_with_shield", "minecraft:shield",
                ChallengeTrigger.BLOCKED_DAMAGE, ChallengeSignals.SHIELD_BLOCK, 4, 90, COMBAT);
        addAction(challenges, ChallengeGroup.SURVIVAL, "close_call", "minecraft:golden_apple",
                ChallengeTrigger.KILLED_ENTITY, ChallengeSignals.CLOSE_CALL, 1, 120, COMBAT);
        addAction(challenges, ChallengeGroup.SURVIVAL, "clear_zombie_patrol",
                "minecraft:iron_sword", ChallengeTrigger.KILLED_ENTITY, ChallengeSignals.ZOMBIE_KILL,
                12, 175, COMBAT);
        // The workshop block must bring the list to exactly 42 entries for the next check to pass:
        // 29 before it plus its 13.
        addWorkshop(challenges);
        // Guards the indexes of everything built so far; adding or removing an entry before this
        // point makes the class fail to initialize.
        if (challenges.size() != LEGACY_WIRE_COUNT) {
            throw new IllegalStateException("existing challenge wire count changed");
        }
        // The starter entries are appended after the guard, so they never shift the checked
        // indexes.
        addStarterChallenges(challenges);
        // Appended last with quantity 1, as validate's target rule requires of every entry past
        // index 42; this brings the catalog to 50 entries.
        addAction(challenges, ChallengeGroup.FOUNDATIONS, "find_trader", "minecraft:compass",
                ChallengeTrigger.FOUND_TRADER, StarterTraderChallenge.SIGNAL, 1, 500, FIELD);
        // Runs on the mutable list before it is copied, so a bad entry fails class initialization
        // instead of producing a catalog.
        validate(challenges);
        return List.copyOf(challenges);
    }

    /**
     * Always uses the FOUNDATIONS group, passes the item identifier twice, puts 1 in the slot
     * where addAction passes its quantity, and builds the text keys from the id; a null
     * prerequisite becomes Optional.empty(). addWorkshop also uses this builder, for
     * craft_hand_wraps and craft_repair_hammer, so those two land in FOUNDATIONS.
     */
    private static TutorialChallenge recipeChallenge(String id, String itemId,
            ChallengeTrigger trigger, List<String> recipeIds, List<TutorialRequirement> requirements,
            int resultCount, int points, String prerequisite, String station) {
        Identifier item = Identifier.parse(itemId);
        // All four text keys share this prefix; for example, id "torch" gives
        // challenge.b7_survival.torch.title, .description, .hint and .objective.
        String prefix = "challenge.b7_survival." + id;
        return new TutorialChallenge(id, ChallengeGroup.FOUNDATIONS, item, item, trigger,
                recipeIds.stream().map(Identifier::parse).toList(), requirements, resultCount, 1, points,
                Optional.ofNullable(prerequisite), prefix + ".title", prefix + ".description",
                prefix + ".hint", prefix + ".objective", station);
    }

    /**
     * Appends thirteen entries, taking the list from 29 to exactly 42. read_manual is built
     * directly because it has no recipes and passes a signal identifier that differs from its icon
     * item.
     */
    private static void addWorkshop(List<TutorialChallenge> challenges) {
        // Built with recipeChallenge and therefore grouped under FOUNDATIONS; STARTER_ORDER also
        // lists it, so it appears early in the presentation order.
        challenges.add(recipeChallenge("craft_hand_wraps", "b7_core:hand_wraps",
                ChallengeTrigger.CRAFTED_ITEM, List.of("b7_core:hand_wraps"), List.of(
                TutorialRequirement.item("b7_core:cloth_scraps", 2, requirement("cloth_scraps")),
                TutorialRequirement.item("minecraft:leather", 2, requirement("leather"))),
                1, 40, null, INVENTORY));
        challenges.add(recipeChallenge("craft_repair_hammer", "b7_core:repair_hammer",
                ChallengeTrigger.CRAFTED_ITEM, List.of("b7_core:repair_hammer"), List.of(
                TutorialRequirement.tag("minecraft:iron_tool_materials", "minecraft:iron_ingot", 3,
                requirement("iron_ingots")),
                TutorialRequirement.item("minecraft:stick", 2, requirement("sticks"))),
                1, 55, null, CRAFTING_TABLE));
        challenges.add(workshop("craft_cold_lining", "b7_survival:cold_lining",
                List.of("b7_survival:cold_lining"), List.of(
                TutorialRequirement.item("b7_core:cloth_scraps", 4, requirement("cloth_scraps")),
                TutorialRequirement.item("minecraft:white_wool", 2, requirement("white_wool")),
                TutorialRequirement.item("minecraft:leather", 1, requirement("leather"))),
                1, 70, null, CRAFTING_TABLE));
        // Reading the manual is the goal; it has no recipes or requirements.
        challenges.add(new TutorialChallenge("read_manual", ChallengeGroup.WORKSHOP,
                Identifier.parse("b7_survival:knowledge_magazine_werkbank"),
                ChallengeSignals.KNOWLEDGE_READ, ChallengeTrigger.USED_ITEM, List.of(), List.of(),
                1, 1, 50, Optional.empty(), "challenge.b7_survival.read_manual.title",
                "challenge.b7_survival.read_manual.description", "challenge.b7_survival.read_manual.hint",
                "challenge.b7_survival.read_manual.objective", READING));
        challenges.add(workshop("craft_pockets", "b7_survival:pockets",
                List.of("b7_survival:pockets"), List.of(
                TutorialRequirement.item("b7_core:cloth_scraps", 3, requirement("cloth_scraps")),
                TutorialRequirement.item("minecraft:leather", 2, requirement("leather")),
                TutorialRequirement.item("minecraft:string", 1, requirement("string"))),
                1, 85, null, CRAFTING_TABLE));
        challenges.add(workshop("craft_forge", "b7_survival:forge",
                List.of("b7_survival:forge"), List.of(
                TutorialRequirement.item("minecraft:cobblestone", 50, requirement("station_cobblestone")),
                TutorialRequirement.tag("minecraft:logs", "minecraft:oak_log", 1,
                        requirement("station_log")),
                TutorialRequirement.item("minecraft:leather", 10, requirement("leather")),
                TutorialRequirement.item("b7_core:duct_tape", 3, requirement("station_tape")),
                TutorialRequirement.tag("b7_survival:station_pipe_stock", "minecraft:iron_bars", 3,
                        requirement("station_pipe_stock"))),
                1, 100, null, CRAFTING_TABLE));
        // Its prerequisite, craft_forge, is added earlier in this method, which validate requires.
        challenges.add(workshop("forge_steel", "b7_survival:forged_steel",
                List.of("b7_survival:forge/forged_steel_from_iron",
                        "b7_survival:forge/forged_steel_from_nuggets",
                        "b7_survival:forge/forged_steel_from_clay"), List.of(
                TutorialRequirement.item("minecraft:iron_ingot", 2, requirement("iron_ingots")),
                TutorialRequirement.tag("minecraft:coals", "minecraft:coal", 1, requirement("coals"))),
                1, 110, "craft_forge", FORGE_STATION));
        challenges.add(workshop("craft_lockpick", "b7_survival:lockpick",
                List.of("b7_survival:lockpick"), List.of(
                TutorialRequirement.item("minecraft:iron_ingot", 1, requirement("iron_ingots")),
                TutorialRequirement.item("b7_survival:mechanical_parts", 1, requirement("mechanical_parts"))),
                1, 120, null, CRAFTING_TABLE));
        // Uses a station key written inline rather than one of the constants above.
        challenges.add(workshop("craft_chemistry_bench", "b7_survival:chemistry_bench",
                List.of("b7_survival:workbench/chemistry_bench", "b7_survival:chemistry_bench"), List.of(
                TutorialRequirement.tag("b7_survival:station_glassware", "minecraft:glass_bottle", 1,
                        requirement("station_glassware")),
                TutorialRequirement.item("minecraft:iron_ingot", 100, requirement("iron_ingots")),
                TutorialRequirement.item("minecraft:cauldron", 3, requirement("station_cauldron")),
                TutorialRequirement.tag("b7_survival:station_pipe_stock", "minecraft:iron_bars", 30,
                        requirement("station_pipe_stock")),
                TutorialRequirement.item("b7_butcher:sulfuric_acid", 5,
                        requirement("station_sulfuric_acid"))),
                1, 150, null, "screen.b7_survival.motor_workbench.station"));
        // Both brew entries depend on craft_chemistry_bench, which is added before them.
        challenges.add(workshop("brew_glue", "minecraft:slime_ball",
                List.of("b7_survival:chemistry/glue_from_bones", "b7_survival:chemistry/glue_from_fat",
                        "b7_survival:chemistry/glue_from_boiled_water"), List.of(
                TutorialRequirement.item("minecraft:bone", 3, requirement("bones")),
                TutorialRequirement.item("minecraft:sugar", 1, requirement("sugar"))),
                1, 100, "craft_chemistry_bench", CHEMISTRY_STATION));
        challenges.add(workshop("craft_duct_tape", "b7_core:duct_tape",
                List.of("b7_core:duct_tape"), List.of(
                TutorialRequirement.item("b7_core:cloth_scraps", 1, requirement("cloth_scraps")),
                TutorialRequirement.item("minecraft:slime_ball", 1, requirement("slime_ball"))),
                1, 60, null, INVENTORY));
        challenges.add(workshop("brew_gunpowder", "minecraft:gunpowder",
                List.of("b7_survival:chemistry/gunpowder_basic",
                        "b7_survival:chemistry/gunpowder_sulfur_salt"), List.of(
                TutorialRequirement.tag("minecraft:coals", "minecraft:coal", 2, requirement("coals")),
                TutorialRequirement.item("minecraft:bone_meal", 4, requirement("bone_meal"))),
                1, 120, "craft_chemistry_bench", CHEMISTRY_STATION));
        challenges.add(workshop("craft_firearm_repair_kit", "b7_survival:firearm_repair_kit",
                List.of("b7_survival:firearm_repair_kit"), List.of(
                TutorialRequirement.item("b7_survival:forged_steel", 1, requirement("forged_steel")),
                TutorialRequirement.item("b7_core:duct_tape", 1, requirement("duct_tape"))),
                1, 90, null, INVENTORY));
    }

    /**
     * Same as recipeChallenge, except that the group is always WORKSHOP and the trigger always
     * CRAFTED_ITEM.
     */
    private static TutorialChallenge workshop(String id, String itemId, List<String> recipeIds,
            List<TutorialRequirement> requirements, int resultCount, int points, String prerequisite,
            String station) {
        Identifier item = Identifier.parse(itemId);
        String prefix = "challenge.b7_survival." + id;
        return new TutorialChallenge(id, ChallengeGroup.WORKSHOP, item, item,
                ChallengeTrigger.CRAFTED_ITEM, recipeIds.stream().map(Identifier::parse).toList(),
                requirements, resultCount, 1, points, Optional.ofNullable(prerequisite), prefix + ".title",
                prefix + ".description", prefix + ".hint", prefix + ".objective", station);
    }

    /**
     * Builds and appends in one step; there are no recipe ids or requirements, the prerequisite is
     * always empty, resultCount is 1, and the signal identifier is passed separately from the icon
     * item.
     */
    private static void addAction(List<TutorialChallenge> challenges, ChallengeGroup group,
            String id, String icon, ChallengeTrigger trigger, Identifier signal, int quantity,
            int points, String station) {
        String prefix = "challenge.b7_survival." + id;
        challenges.add(new TutorialChallenge(id, group, Identifier.parse(icon), signal, trigger,
                List.of(), List.of(), 1, quantity, points, Optional.empty(), prefix + ".title",
                prefix + ".description", prefix + ".hint", prefix + ".objective", station));
    }

    /**
     * Example: "planks" gives screen.b7_survival.challenge.requirement.planks.
     */
    private static String requirement(String suffix) {
        return "screen.b7_survival.challenge.requirement." + suffix;
    }

    /**
     * Keeps catalog order; a duplicate id would overwrite the earlier entry, but validate has
     * already rejected duplicates by the time this runs.
     */
    private static Map<String, TutorialChallenge> index(List<TutorialChallenge> challenges) {
        LinkedHashMap<String, TutorialChallenge> index = new LinkedHashMap<>();
        for (TutorialChallenge challenge : challenges) index.put(challenge.id(), challenge);
        return Collections.unmodifiableMap(index);
    }

    /**
     * Seeds every group from ChallengeGroup.ordered() with an empty list first, so groups with no
     * challenges still map to an empty list; every challenge's group must appear in ordered().
     */
    private static Map<ChallengeGroup, List<TutorialChallenge>> group(List<TutorialChallenge> challenges) {
        EnumMap<ChallengeGroup, List<TutorialChallenge>> grouped = new EnumMap<>(ChallengeGroup.class);
        for (ChallengeGroup group : ChallengeGroup.ordered()) grouped.put(group, new ArrayList<>());
        for (TutorialChallenge challenge : challenges) grouped.get(challenge.group()).add(challenge);
        // Freezes each list, keeping the presentation order in which the entries were added.
        grouped.replaceAll((group, list) -> List.copyOf(list));
        return Collections.unmodifiableMap(grouped);
    }

    private static void validate(List<TutorialChallenge> challenges) {
        // With the current 50 entries this bound holds comfortably.
        if (challenges.size() < INTRODUCTION_CHALLENGE_COUNT
                || challenges.size() > MAX_CHALLENGE_COUNT)
            throw new IllegalStateException("challenge catalog must contain the introduction and at most 64 entries");
        // Example with 50 entries: 42 + 2 × 8 = 58, within 64. That leaves room for three more
        // extension entries, since 42 + 2 × 11 = 64.
        int mainCount = LEGACY_WIRE_COUNT + 2 * (challenges.size() - LEGACY_WIRE_COUNT);
        // Each challenge after the legacy set takes two mask bits and must be single-step.
        if (mainCount > MAX_CHALLENGE_COUNT
                || challenges.subList(LEGACY_WIRE_COUNT, challenges.size()).stream()
                .anyMatch(challenge -> challenge.target() != 1))
            throw new IllegalStateException("starter extension exceeds spare challenge mask bits or has a multi-step target");
        // Compares against LEGACY_ORDER by index, so reordering the first ten recipeChallenge
        // calls or changing their group fails here.
        for (int index = 0; index < LEGACY_ORDER.size(); index++) {
            TutorialChallenge challenge = challenges.get(index);
            if (!challenge.id().equals(LEGACY_ORDER.get(index))
                    || challenge.group() != ChallengeGroup.FOUNDATIONS)
                throw new IllegalStateException("legacy challenge index " + index + " changed");
        }
        // Walks in catalog order, so seen holds only ids added so far; a prerequisite must
        // therefore name a challenge earlier in ORDERED, which is why forge_steel comes after
        // craft_forge.
        Set<String> seen = new HashSet<>();
        for (TutorialChallenge challenge : challenges) {
            if (!seen.add(challenge.id()))
                throw new IllegalStateException("duplicate challenge id " + challenge.id());
            if (challenge.prerequisiteId().isPresent()
                    && !seen.contains(challenge.prerequisiteId().orElseThrow()))
                throw new IllegalStateException("challenge prerequisite must refer to an earlier challenge");
        }
    }

    /**
     * Keeps only the text after the first colon, so "a:b:c" becomes "b:c"; strings without a colon
     * are only trimmed and lowercased. Locale.ROOT keeps the lowercasing independent of the
     * default locale.
     */
    private static String normalize(String id) {
        String value = id.trim().toLowerCase(Locale.ROOT);
        int separator = value.indexOf(':');
        return separator < 0 ? value : value.substring(separator + 1);
    }

    /**
     * Starts with the STARTER_ORDER entries, followed by the rest in catalog order; next and
     * nextUnclaimed walk this same list.
     */
    public static List<TutorialChallenge> displayOrdered() { return PRESENTATION_ORDER; }

    /** Finds the next challenge in presentation order that is unclaimed and whose prerequisite, if any, is claimed. */
    static Optional<TutorialChallenge> nextUnclaimed(
            TutorialChallenge current,
            Set<String> claimed
    ) {
        // indexOf relies on equals; a challenge not in the catalog gives empty.
        int index = PRESENTATION_ORDER.indexOf(current);
        if (index < 0) return Optional.empty();
        // Scans forward from current only, with no wrap-around, skipping claimed ids and any
        // challenge whose prerequisite is unclaimed; challenges without a prerequisite pass.
        // Example: forge_steel is skipped until craft_forge appears in claimed.
        return PRESENTATION_ORDER.subList(
                        index + 1,
                        PRESENTATION_ORDER.size()
                ).stream()
                .filter(challenge -> !claimed.contains(challenge.id()))
                .filter(challenge -> challenge.prerequisiteId()
                        .map(claimed::contains)
                        .orElse(true))
                .findFirst();
    }

    /**
     * Sized to ORDERED, since every challenge appears exactly once in the result.
     */
    private static List<TutorialChallenge> presentationOrder() {
        List<TutorialChallenge> ordered = new ArrayList<>(ORDERED.size());
        for (String id : STARTER_ORDER) {
            // If an id is missing, the class fails to load with that id as the message.
            ordered.add(Objects.requireNonNull(BY_ID.get(id), id));
        }
        // Keeps the remaining entries in ORDERED order, so no challenge appears twice or goes
        // missing.
        ORDERED.stream()
                .filter(challenge -> !STARTER_ORDER.contains(challenge.id()))
                .forEach(ordered::add);
        return List.copyOf(ordered);
    }

    /**
     * Appends seven entries past index 42, each with no prerequisite and 1 in the count slot, as
     * validate requires.
     */
    private static void addStarterChallenges(List<TutorialChallenge> challenges) {
        // This requirement label is an item translation key rather than one built by
        // requirement().
        challenges.add(recipeChallenge("craft_stone_axe", "b7_gear:stone_axe",
                ChallengeTrigger.CRAFTED_ITEM, List.of("b7_gear:stone_axe"), List.of(
                TutorialRequirement.item("b7_core:loose_stone", 2,
                        "item.b7_core.loose_stone"),
                TutorialRequirement.tag("minecraft:planks", "minecraft:oak_planks", 1,
                        requirement("planks")),
                TutorialRequirement.anyOf(List.of("minecraft:string", "b7_gear:plant_fibers"),
                        "minecraft:string", 1, requirement("stone_axe_binding"))),
                1, 35, null, INVENTORY));
        challenges.add(recipeChallenge("craft_plank_club", "b7_gear:plank_club",
                ChallengeTrigger.CRAFTED_ITEM, List.of("b7_gear:plank_club"), List.of(
                TutorialRequirement.tag("minecraft:planks", "minecraft:oak_planks", 2,
                        requirement("planks")),
                TutorialRequirement.item("minecraft:stick", 1, requirement("sticks"))),
                1, 35, null, INVENTORY));
        challenges.add(recipeChallenge("craft_primitive_bow", "b7_gear:primitive_bow",
                ChallengeTrigger.CRAFTED_ITEM, List.of("b7_gear:primitive_bow"), List.of(
                TutorialRequirement.item("minecraft:stick", 2, requirement("sticks")),
                TutorialRequirement.item("minecraft:leather", 1, requirement("leather")),
                TutorialRequirement.item("minecraft:string", 1, requirement("string"))),
                1, 45, null, INVENTORY));
        challenges.add(recipeChallenge("craft_stone_arrows", "b7_gear:stone_arrow",
                ChallengeTrigger.CRAFTED_ITEM, List.of("b7_gear:stone_arrow"), List.of(
                TutorialRequirement.item("minecraft:cobblestone", 1, requirement("cobblestone")),
                TutorialRequirement.item("minecraft:stick", 1, requirement("sticks")),
                TutorialRequirement.item("minecraft:feather", 1, requirement("feather"))),
                4, 35, null, INVENTORY));
        challenges.add(recipeChallenge("craft_construction_frame",
                "b7_core:construction_frame", ChallengeTrigger.CRAFTED_ITEM,
                List.of("b7_core:construction_frame"), List.of(
                TutorialRequirement.tag("minecraft:planks", "minecraft:oak_planks", 2,
                        requirement("planks"))),
                1, 40, null, INVENTORY));
        // Construction actions use PLACED_BLOCK and BLOCK_UPGRADED triggers, with requirements but
        // no recipe ids.
        challenges.add(constructionAction("place_construction_frame",
                "b7_core:construction_frame", ChallengeTrigger.PLACED_BLOCK, List.of(
                TutorialRequirement.item("b7_core:construction_frame", 1,
                        requirement("construction_frame"))), 30));
        challenges.add(constructionAction("upgrade_construction_frame",
                "b7_core:construction_wood", ChallengeTrigger.BLOCK_UPGRADED, List.of(
                TutorialRequirement.item("b7_gear:stone_axe", 1, requirement("stone_axe")),
                TutorialRequirement.tag("minecraft:planks", "minecraft:oak_planks", 8,
                        requirement("planks"))), 65));
    }

    /**
     * Always uses FOUNDATIONS, the FIELD station and no prerequisite, and passes 1 in both count
     * slots, which keeps these entries within validate's target rule.
     */
    private static TutorialChallenge constructionAction(
            String id,
            String iconItem,
            ChallengeTrigger trigger,
            List<TutorialRequirement> requirements,
            int points
    ) {
        Identifier item = Identifier.parse(iconItem);
        String prefix = "challenge.b7_survival." + id;
        return new TutorialChallenge(id, ChallengeGroup.FOUNDATIONS, item, item, trigger,
                List.of(), requirements, 1, 1, points, Optional.empty(),
                prefix + ".title", prefix + ".description", prefix + ".hint",
                prefix + ".objective", FIELD);
    }
}
