package com.ixnovik.survival.weapon;

/**
 * A two-valued policy enum with no fields or methods.
 */
public enum NativeValuePolicy {
    STANDARD_COMPONENTS,

    RESOURCE_SNAPSHOT_READ_ONLY
}
