// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.advancements.triggers;

/** The advancement triggers the program fires; the stand-in grants no advancements. */
public final class CriteriaTriggers {
    private CriteriaTriggers() {}

    public static final PlayerInteractTrigger PLAYER_INTERACTED_WITH_ENTITY = new PlayerInteractTrigger();
    public static final DefaultBlockInteractionTrigger ANY_BLOCK_USE = new DefaultBlockInteractionTrigger();
    public static final ItemDurabilityTrigger ITEM_DURABILITY_CHANGED = new ItemDurabilityTrigger();
}
