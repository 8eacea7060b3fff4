// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.blockhp;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * b7_core's melee reference table. The stand-in keeps each reference by id with neutral values;
 * which item carries which reference is b7_core's item data, so no stack resolves to one here.
 */
public final class MeleeReferences {
    public static final MeleeReference FISTS = new MeleeReference("fists", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference KNUCKLE_WRAPS = new MeleeReference("knuckle_wraps", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference IRON_KNUCKLES = new MeleeReference("iron_knuckles", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_KNUCKLES = new MeleeReference("steel_knuckles", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference WOODEN_CLUB = new MeleeReference("wooden_club", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_CLUB = new MeleeReference("steel_club", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference BASEBALL_BAT = new MeleeReference("baseball_bat", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference PIPE_BATON = new MeleeReference("pipe_baton", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STUN_BATON = new MeleeReference("stun_baton", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference CLAW_HAMMER = new MeleeReference("claw_hammer", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference SALVAGE_WRENCH = new MeleeReference("salvage_wrench", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference BONE_KNIFE = new MeleeReference("bone_knife", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference HUNTING_KNIFE = new MeleeReference("hunting_knife", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference MACHETE = new MeleeReference("machete", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STONE_AXE = new MeleeReference("stone_axe", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_AXE = new MeleeReference("steel_axe", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference IRON_FIREAXE = new MeleeReference("iron_fireaxe", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STONE_SPEAR = new MeleeReference("stone_spear", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference IRON_SPEAR = new MeleeReference("iron_spear", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_SPEAR = new MeleeReference("steel_spear", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference IRON_PICKAXE = new MeleeReference("iron_pickaxe", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_PICKAXE = new MeleeReference("steel_pickaxe", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STONE_SHOVEL = new MeleeReference("stone_shovel", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference IRON_SHOVEL = new MeleeReference("iron_shovel", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_SHOVEL = new MeleeReference("steel_shovel", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STONE_SLEDGEHAMMER = new MeleeReference("stone_sledgehammer", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference IRON_SLEDGEHAMMER = new MeleeReference("iron_sledgehammer", 0.0, 1.0, 0, 0, 0.0, 0.0);
    public static final MeleeReference STEEL_SLEDGEHAMMER = new MeleeReference("steel_sledgehammer", 0.0, 1.0, 0, 0, 0.0, 0.0);

    private MeleeReferences() {
    }

    public static Optional<MeleeReference> forStack(ItemStack stack) {
        return Optional.empty();
    }
}
