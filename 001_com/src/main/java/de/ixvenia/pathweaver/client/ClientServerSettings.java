/*
 * Server settings the client received: the jump multiplier cap. Until the server sends it, the
 * local config's value stands in.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.config.ProgressionConfig;

public final class ClientServerSettings {
    /** NaN until the server's value arrives. */
    private static volatile double jumpMultiplierCap = Double.NaN;

    private ClientServerSettings() {}

    /** Values outside the config's own range are ignored. */
    public static void update(double cap) {
        if (Double.isFinite(cap) && cap >= ProgressionConfig.THREE_BLOCK_CLEARANCE_MULTIPLIER && cap <= 1.0D) {
            jumpMultiplierCap = cap;
        }
    }

    public static double jumpMultiplierCap() {
        double cap = jumpMultiplierCap;
        return Double.isNaN(cap) ? ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble() : cap;
    }
}
