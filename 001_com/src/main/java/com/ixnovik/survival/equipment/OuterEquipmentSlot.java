/*
 * Outer equipment slots, including GLOVES, which has no vanilla equivalent, each tied to a logical
 * set group. CHEST and LEGS share BODY, so set logic counts them as one group.
 */
package com.ixnovik.survival.equipment;

public enum OuterEquipmentSlot {
    HEAD(LogicalSetGroup.HEAD),
    CHEST(LogicalSetGroup.BODY),
    LEGS(LogicalSetGroup.BODY),
    GLOVES(LogicalSetGroup.HANDS),
    FEET(LogicalSetGroup.FEET);

    private final LogicalSetGroup logicalGroup;

    OuterEquipmentSlot(LogicalSetGroup logicalGroup) {
        this.logicalGroup = logicalGroup;
    }

    public LogicalSetGroup logicalGroup() {
        return logicalGroup;
    }

    public enum LogicalSetGroup {
        HEAD,
        BODY,
        HANDS,
        FEET
    }
}
