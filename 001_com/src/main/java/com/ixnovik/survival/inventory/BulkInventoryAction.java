/*
 * Bulk inventory actions with fixed integer ids for network transfer; fromWireId maps each id back
 * and rejects any other value.
 */
package com.ixnovik.survival.inventory;

public enum BulkInventoryAction {
    SORT_PLAYER(0),
    SORT_CONTAINER(1),
    TAKE_ALL(2),
    RESTOCK_CARRIED(3),
    DEPOSIT_ALL(4),
    RESTOCK_STORAGE(5);

    private final int wireId;

    BulkInventoryAction(int wireId) {
        this.wireId = wireId;
    }

    public int wireId() {
        return wireId;
    }

    /**
     * The explicit switch ties each id to its constant regardless of declaration order.
     */
    public static BulkInventoryAction fromWireId(int id) {
        return switch (id) {
            case 0 -> SORT_PLAYER;
            case 1 -> SORT_CONTAINER;
            case 2 -> TAKE_ALL;
            case 3 -> RESTOCK_CARRIED;
            case 4 -> DEPOSIT_ALL;
            case 5 -> RESTOCK_STORAGE;
            default -> throw new IllegalArgumentException("invalid inventory bulk action id: " + id);
        };
    }
}
