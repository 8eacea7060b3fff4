/*
 * Lets an arrow carry an unseen-shot receipt and base damage from the shot to its later hit.
 */
package com.ixnovik.survival.combat;

/**
 * Handshake carried by arrows: transports the shot receipt and base damage
 * to the later hit.
 */
public interface UnseenBowAccess {
    UnseenBowShot.Receipt dtc$unseenReceipt();

    void dtc$unseenReceipt(UnseenBowShot.Receipt receipt);

    double dtc$unseenBaseDamage();
}
