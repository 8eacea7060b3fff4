/*
 * A two-valued policy enum with no fields or methods.
 */
package com.ixnovik.survival.weapon;

public enum NativeModPolicy {
    DTC_PROFILE_SLOTS,

    EXTERNAL_READ_ONLY
}
