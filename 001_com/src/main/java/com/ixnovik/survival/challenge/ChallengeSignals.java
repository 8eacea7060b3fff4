/*
 * Defines fixed challenge signal identifiers. id() builds each one in the b7_survival namespace
 * with a challenge_signal/ path prefix, so LOG becomes b7_survival:challenge_signal/log.
 */
package com.ixnovik.survival.challenge;

import net.minecraft.resources.Identifier;

/** Stable identifiers for challenge signals. */
public final class ChallengeSignals {
    public static final Identifier ANIMAL_KILL = id("animal_kill");
    public static final Identifier CARCASS = id("carcass");
    public static final Identifier RAW_MEAT = id("raw_meat");
    public static final Identifier HIDE = id("hide");
    public static final Identifier COOKED_MEAT = id("cooked_meat");
    public static final Identifier FIRST_AID = id("first_aid");
    public static final Identifier ADVANCED_FIRST_AID = id("advanced_first_aid");
    public static final Identifier FOOD = id("food");
    public static final Identifier COOKED_MEAL = id("cooked_meal");
    public static final Identifier WATER = id("water");
    public static final Identifier LOG = id("log");
    public static final Identifier STONE = id("stone");
    public static final Identifier SEED = id("seed");
    public static final Identifier CROP = id("crop");
    public static final Identifier CROP_PLANTED = id("crop_planted");
    public static final Identifier ZOMBIE_KILL = id("zombie_kill");
    public static final Identifier SHIELD_BLOCK = id("shield_block");
    public static final Identifier CLOSE_CALL = id("close_call");
    public static final Identifier KNOWLEDGE_READ = id("knowledge_read");
    private ChallengeSignals() {}
    /**
     * Changing the namespace or prefix here changes every constant at once. Identifiers already
     * stored or compared in the old form would then no longer be equal.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("b7_survival", "challenge_signal/" + path);
    }
}
