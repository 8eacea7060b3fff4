// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.client;

/** b7_core's client brawling attacks; a heavy attack cancels the one in progress (none here). */
public final class ClientBrawlingAttackController {
    private ClientBrawlingAttackController() {
    }

    public static void cancelForHeavyAttack() {
    }
}
