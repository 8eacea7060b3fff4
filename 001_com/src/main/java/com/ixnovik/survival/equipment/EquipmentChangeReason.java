package com.ixnovik.survival.equipment;

public enum EquipmentChangeReason {
    EQUIP,
    UNEQUIP,
    QUALITY_CHANGE,
    MOD_CHANGE,
    REPAIR,
    POCKET_CHANGE,
    DATA_RELOAD,
    LOGIN,
    RESPAWN
}
