/*
 * Holds the vehicle-part gates and the iron arithmetic used by the refund. Each part id maps to
 * the minimum skill rank and knowledge points it needs, and iron items convert to nugget units.
 */
package com.ixnovik.survival.vehiclebuild;

import java.util.Map;
import java.util.Set;

public final class VehicleBuildRules {
    public record Gate(int rank, int knowledge) {}

    static final Gate TWO_WHEELER = new Gate(3, 45);
    static final Gate PICKUP = new Gate(4, 70);
    static final int MAX_RANK = 5;
    static final int MAX_KNOWLEDGE = 100;
    /**
     * Equals 9 × 81, nine slots of iron blocks.
     */
    static final int MAX_NUGGETS = 729;
    private static final Map<String, Gate> PARTS = Map.of(
            "b7_vehicles:bicycle_frame", TWO_WHEELER,
            "b7_vehicles:bicycle_handlebars", TWO_WHEELER,
            "b7_vehicles:moto_frame", TWO_WHEELER,
            "b7_vehicles:moto_handlebars", TWO_WHEELER,
            "b7_vehicles:moto_seat", TWO_WHEELER,
            "b7_vehicles:truck_chassis", PICKUP,
            "b7_vehicles:truck_body", PICKUP);

    private VehicleBuildRules() {}

    public static Set<String> parts() {
        return PARTS.keySet();
    }

    public static Gate gate(String itemId) {
        return itemId == null ? null : PARTS.get(itemId);
    }

    /**
     * Both values must lie between the part's gate and the cap, so a pickup part needs rank 4 or 5
     * and knowledge 70 to 100. Ids without a gate are never eligible.
     */
    public static boolean eligible(String itemId, int rank, int knowledge) {
        Gate gate = gate(itemId);
        return gate != null && rank >= gate.rank() && rank <= MAX_RANK
                && knowledge >= gate.knowledge() && knowledge <= MAX_KNOWLEDGE;
    }

    public static int nuggets(String itemId) {
        if (itemId == null) return 0;
        return switch (itemId) {
            case "minecraft:iron_nugget" -> 1;
            case "minecraft:iron_ingot" -> 9;
            case "minecraft:iron_block" -> 81;
            default -> 0;
        };
    }

    /**
     * Refunds a third, rounded down, so 100 nuggets give 33.
     */
    public static int refundNuggets(int amount) {
        if (amount < 0 || amount > MAX_NUGGETS) throw new IllegalArgumentException("iron amount");
        return amount / 3;
    }
}
