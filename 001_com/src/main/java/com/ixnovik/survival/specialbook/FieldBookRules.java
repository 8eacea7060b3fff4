/*
 * Holds the tag keys and the item and block classifications the special-book effects look up, plus
 * two numeric helpers. Most tags sit under b7_survival:special_book_effects/... and are built by
 * block and item; ORES uses the common c namespace. toolFamily sorts stacks by vanilla tool tags
 * first and DTC core melee references second. blockDamageBonus adds up the bonuses for a tool
 * family, and bonusCount turns a multiplier and a random roll into a bounded item count.
 */
package com.ixnovik.survival.specialbook;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/// Tags and item and block rules used by the special book effects.
public final class FieldBookRules {
    /**
     * The only block tag built outside the b7_survival special_book_effects path.
     */
    public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, Identifier.parse("c:ores"));
    public static final TagKey<Block> STONE_AND_ORE = block("stone_and_ore");
    public static final TagKey<Block> FORCIBLE_ENTRY = block("forcible_entry");
    public static final TagKey<Block> SECURE_CONTAINERS = block("secure_containers");
    public static final TagKey<Block> GRAVES = block("graves");
    public static final TagKey<Block> ELECTRICAL = block("electrical");
    public static final TagKey<Block> GLASS = block("glass");
    public static final TagKey<Block> HINGED = block("hinged");
    public static final TagKey<Block> PLUMBING = block("plumbing");
    public static final TagKey<Item> POWERED_DEVICES = item("powered_devices");
    public static final TagKey<Item> STIMULANT_DRINKS = item("stimulant_drinks");
    public static final TagKey<Item> LOOT_MONEY = item("loot/money");
    public static final TagKey<Item> LOOT_AMMO = item("loot/ammo");
    public static final TagKey<Item> LOOT_CASING_METAL = item("loot/casing_metal");
    public static final TagKey<Item> LOOT_HEAVY_METAL = item("loot/heavy_metal");
    public static final TagKey<Item> LOOT_PAPERWORK = item("loot/paperwork");
    public static final TagKey<Item> LOOT_PROVISIONS = item("loot/provisions");
    public static final TagKey<Item> LOOT_MEDICAL = item("loot/medical");
    public static final TagKey<Item> LOOT_GEMS = item("loot/gems");
    public static final TagKey<Item> LOOT_GOLD = item("loot/gold");
    public static final TagKey<Item> LOOT_EXCLUDED = item("loot/excluded");
    /**
     * Matched against the block id's namespace only, so every block of these namespaces counts as
     * decoration.
     */
    static final Set<String> DECORATION_NAMESPACES = Set.of("doomsday_decoration", "b7_furniture", "mcwfurnitures", "zcraft_decorations", "horror_element_mod");

    public enum ToolFamily { PICKAXE, SHOVEL, AXE, NONE }

    private FieldBookRules() {
    }

    /// Classifies a tool by the vanilla tool tags, falling back to the
    /// DTC core melee references.
    public static ToolFamily toolFamily(final ItemStack stack) {
        // Null and empty stacks are NONE.
        if (stack == null || stack.isEmpty()) {
            return ToolFamily.NONE;
        }
        // Checks run in a fixed order, so an item in several tags is a pickaxe before a shovel,
        // and a shovel before an axe.
        if (stack.is(ItemTags.PICKAXES)) {
            return ToolFamily.PICKAXE;
        }
        if (stack.is(ItemTags.SHOVELS)) {
            return ToolFamily.SHOVEL;
        }
        if (stack.is(ItemTags.AXES)) {
            return ToolFamily.AXE;
        }
        // Used only when no vanilla tag matched; a stack with no reference maps to null and ends
        // as NONE.
        final MeleeReference reference = MeleeReferences.forStack(stack).orElse(null);
        if (reference == MeleeReferences.IRON_PICKAXE || reference == MeleeReferences.STEEL_PICKAXE) {
            return ToolFamily.PICKAXE;
        }
        if (reference == MeleeReferences.STONE_SHOVEL || reference == MeleeReferences.IRON_SHOVEL
            || reference == MeleeReferences.STEEL_SHOVEL) {
            return ToolFamily.SHOVEL;
        }
        if (reference == MeleeReferences.STONE_AXE || reference == MeleeReferences.IRON_FIREAXE
            || reference == MeleeReferences.STEEL_AXE) {
            return ToolFamily.AXE;
        }
        return ToolFamily.NONE;
    }

    public static boolean miningTool(final ItemStack stack) {
        return toolFamily(stack) != ToolFamily.NONE;
    }

    public static boolean poweredDevice(final ItemStack stack) {
        // Either the item tag or the stun baton melee reference marks a powered device.
        return stack != null && !stack.isEmpty()
            && (stack.is(POWERED_DEVICES)
                || MeleeReferences.forStack(stack).orElse(null) == MeleeReferences.STUN_BATON);
    }

    public static boolean decoration(final BlockState state) {
        final Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return DECORATION_NAMESPACES.contains(id.getNamespace());
    }

    public static boolean logs(final BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    /// Sums the bonuses that apply to the tool family and block and returns
    /// the total clamped by the block damage channel.
    public static double blockDamageBonus(final ToolFamily family, final BlockState state, final double quarry,
                                          final double demolition, final double field, final double forcible,
                                          final double forestry, final double container) {
        double total = 0.0;
        // Bonuses add up. A pickaxe on a tagged stone-and-ore secure container collects quarry,
        // demolition, field and container. An axe can collect field, forcible and forestry, and
        // NONE gets only container.
        if (family == ToolFamily.PICKAXE && state.is(STONE_AND_ORE)) {
            total += quarry;
        }
        if (family == ToolFamily.PICKAXE || family == ToolFamily.SHOVEL) {
            total += demolition;
        }
        if (family != ToolFamily.NONE) {
            total += field;
        }
        if (family == ToolFamily.AXE && state.is(FORCIBLE_ENTRY)) {
            total += forcible;
        }
        if (family == ToolFamily.AXE && state.is(BlockTags.MINEABLE_WITH_AXE)) {
            total += forestry;
        }
        if (state.is(SECURE_CONTAINERS)) {
            total += container;
        }
        return SpecialBookEffectChannel.BLOCK_DAMAGE.clamp(total);
    }

    /// Applies the shared cap before the fractional roll; invalid inputs
    /// return the base count unchanged.
    public static int bonusCount(final int base, final int max, final double multiplier, final double rolled) {
        // Any invalid input returns base unchanged; rolled must lie in [0, 1).
        if (base < 1 || max < 1 || !Double.isFinite(multiplier) || multiplier <= 0.0
            || !Double.isFinite(rolled) || rolled < 0.0 || rolled >= 1.0) {
            return base;
        }
        // Example: base 4 and multiplier 0.3 give 1.2, so count is 1, and a roll under 0.2 raises
        // it to 2.
        final double desired = base * Math.min(multiplier, SpecialBookEffectChannel.LOOT_QUANTITY.sharedCap());
        int count = (int) Math.floor(desired);
        // The returned total is base + count, kept between base and max(base, max); base 4, max 5,
        // count 2 returns 5.
        if (rolled < desired - count) {
            count++;
        }
        // The sum is widened to long so it cannot overflow before clamping.
        return (int) Math.max(base, Math.min(Math.max(base, max), (long) base + count));
    }

    /**
     * Both helpers build ids in the b7_survival namespace under the special_book_effects/ path.
     */
    private static TagKey<Block> block(final String name) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("b7_survival", "special_book_effects/" + name));
    }

    private static TagKey<Item> item(final String name) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_survival", "special_book_effects/" + name));
    }
}
