/*
 * Catalogues a fixed set of equipment roles, each pairing a lowercase ID with a weight class and
 * two short descriptions of what the role is good at and what it costs. The weight classes are
 * spread as one improvised, five light, six medium and four heavy role. The enum holds only
 * constant data exposed through accessors and performs no lookup or validation of its own.
 */
package com.ixnovik.survival.equipment;

public enum EquipmentRole {
    PATCHED_SURVIVOR(
            "patched_survivor", WeightClass.IMPROVISED,
            "early protection and simple repairs",
            "weak against impacts, wetness and extremes"),
    CITY_RUNNER(
            "city_runner", WeightClass.LIGHT,
            "sprint, climbing and travel economy",
            "very low armor and weak cold comfort"),
    COUNTY_ENFORCER(
            "county_enforcer", WeightClass.LIGHT,
            "sidearms, trade and critical-injury control",
            "narrow weapon role and little weather protection"),
    FOREST_SALVAGER(
            "forest_salvager", WeightClass.LIGHT,
            "wood recovery and damp-cool field work",
            "hot and audible during long sprints"),
    PLAGUE_WARDEN(
            "plague_warden", WeightClass.LIGHT,
            "first aid and bounded infection-risk reduction",
            "little direct armor and no immunity"),
    SHADOW_LOOTER(
            "shadow_looter", WeightClass.LIGHT,
            "stealth, locks and narrow stash searches",
            "low durability and open body coverage"),
    NIGHT_STALKER(
            "night_stalker", WeightClass.MEDIUM,
            "stealth attacks and losing pursuit sooner",
            "expensive repair and plate trade-offs"),
    ROAD_BIKER(
            "road_biker", WeightClass.MEDIUM,
            "melee, stun control and vehicle travel",
            "heat buildup, weight and noise"),
    FIELD_COMMANDO(
            "field_commando", WeightClass.MEDIUM,
            "controlled ranged handling and faster treatment",
            "stamina burden and clear noise"),
    HOMESTEADER(
            "homesteader", WeightClass.MEDIUM,
            "seed, harvest and food-use utility",
            "little combat value and moderate wetness uptake"),
    FRONTIER_RANGER(
            "frontier_ranger", WeightClass.MEDIUM,
            "hunting, precision groups and animal processing",
            "moderate armor and no general damage bonus"),
    SALVAGE_TECHNICIAN(
            "salvage_technician", WeightClass.MEDIUM,
            "dismantling, tool endurance and narrow technical finds",
            "metallic noise and extra load"),
    DEEP_WORK_PROTECTION(
            "deep_work_protection", WeightClass.HEAVY,
            "mining, tool durability and ordinary dust comfort",
            "very heavy, hot and loud"),
    FIELD_ENGINEER(
            "field_engineer", WeightClass.HEAVY,
            "repair, workbench and electrical utility",
            "slow movement and no strong weapon bonus"),
    LONG_RANGE_NOMAD(
            "long_range_nomad", WeightClass.HEAVY,
            "capacity and planned long-distance travel",
            "higher loaded stamina cost and never best climate protection"),
    BREAKER_PLATE(
            "breaker_plate", WeightClass.HEAVY,
            "melee protection and impact control",
            "highest noise, heat buildup and movement penalty");

    /**
     * Lowercase form of the constant's name; nothing here looks a role up by this ID or checks IDs
     * for uniqueness.
     */
    private final String id;
    /**
     * Fixed per role; nothing in this enum ties it to the weight class recorded on individual
     * profiles.
     */
    private final WeightClass weightClass;
    /**
     * The role's strengths as plain English text, returned unchanged and not localized here.
     */
    private final String coreFunction;
    /**
     * The role's trade-offs in the same plain form, so every role states both a benefit and a
     * cost.
     */
    private final String drawback;

    /**
     * Only stores its arguments with no null or blank checks, so each constant must supply all
     * four values.
     */
    EquipmentRole(
            String id,
            WeightClass weightClass,
            String coreFunction,
            String drawback) {
        this.id = id;
        this.weightClass = weightClass;
        this.coreFunction = coreFunction;
        this.drawback = drawback;
    }

    public String id() {
        return id;
    }

    public WeightClass weightClass() {
        return weightClass;
    }

    public String coreFunction() {
        return coreFunction;
    }

    public String drawback() {
        return drawback;
    }
}
