// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent AMETHYST_BLOCK_CHIME = sound("amethyst_block_chime");
    public static final SoundEvent BEACON_ACTIVATE = sound("beacon_activate");
    public static final SoundEvent BEACON_POWER_SELECT = sound("beacon_power_select");
    public static final SoundEvent BLASTFURNACE_FIRE_CRACKLE = sound("blastfurnace_fire_crackle");
    public static final SoundEvent BOTTLE_FILL = sound("bottle_fill");
    public static final SoundEvent BREWING_STAND_BREW = sound("brewing_stand_brew");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = sound("bubble_column_bubble_pop");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = sound("bubble_column_upwards_ambient");
    public static final SoundEvent BUCKET_EMPTY = sound("bucket_empty");
    public static final SoundEvent BUNDLE_INSERT = sound("bundle_insert");
    public static final SoundEvent CAVE_VINES_PICK_BERRIES = sound("cave_vines_pick_berries");
    public static final SoundEvent CHISELED_BOOKSHELF_PLACE = sound("chiseled_bookshelf_place");
    public static final SoundEvent DISPENSER_FAIL = sound("dispenser_fail");
    public static final SoundEvent EMPTY = sound("empty");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = sound("experience_orb_pickup");
    public static final SoundEvent FIRECHARGE_USE = sound("firecharge_use");
    public static final SoundEvent GENERIC_DRINK = sound("generic_drink");
    public static final SoundEvent GENERIC_EAT = sound("generic_eat");
    public static final SoundEvent GRAVEL_BREAK = sound("gravel_break");
    public static final SoundEvent GRAVEL_STEP = sound("gravel_step");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = sound("iron_trapdoor_open");
    public static final SoundEvent ITEM_BREAK = sound("item_break");
    public static final SoundEvent ITEM_PICKUP = sound("item_pickup");
    public static final SoundEvent LEVER_CLICK = sound("lever_click");
    public static final SoundEvent METAL_PLACE = sound("metal_place");
    public static final SoundEvent MINECART_RIDING = sound("minecart_riding");
    public static final SoundEvent PLAYER_ATTACK_STRONG = sound("player_attack_strong");
    public static final SoundEvent SMITHING_TABLE_USE = sound("smithing_table_use");
    public static final SoundEvent STONE_PLACE = sound("stone_place");
    public static final SoundEvent WOODEN_DOOR_CLOSE = sound("wooden_door_close");
    public static final SoundEvent WOODEN_DOOR_OPEN = sound("wooden_door_open");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = sound("wooden_trapdoor_close");
    public static final SoundEvent WOODEN_TRAPDOOR_OPEN = sound("wooden_trapdoor_open");
    /** A holder in the game; its value is read through it. */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(sound("ui.button.click"));

    /**
     * This stub builds an unregistered event with no fixed range, id minecraft:name, so most ids
     * here are the underscored field names; the game registers each sound event in its registry
     * under dotted ids such as block.amethyst_block.chime.
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
