// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/**
 * A shaped crafting recipe that decodes and matches here but offers no placement info or recipe
 * book category.
 */
public class ShapedRecipe implements CraftingRecipe {
    /** A recipe file's fields: rows of key symbols ({@code ' '} an empty cell), the key, the result; the stand-in
     *  encodes no recipe. */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.<Form>mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(Form::group),
            CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(Form::category),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(Form::pattern),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Form::key),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(Form::result)
    ).apply(instance, Form::new)).flatXmap(ShapedRecipe::fromForm, recipe -> DataResult.error(() -> "The stand-in encodes no recipe"));

    private final String group;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStackTemplate result;

    public ShapedRecipe(String group, CraftingBookCategory category, int width, int height,
                        List<Optional<Ingredient>> ingredients, ItemStackTemplate result) {
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    /**
     * Unlike the game, this accepts an empty pattern, more than three rows or columns, a key
     * symbol the pattern never uses, and a key entry for ' '.
     */
    private static DataResult<ShapedRecipe> fromForm(Form form) {
        int width = form.pattern().isEmpty() ? 0 : form.pattern().getFirst().length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : form.pattern()) {
            if (row.length() != width) return DataResult.error(() -> "Pattern rows must be the same width");
            for (char symbol : row.toCharArray()) {
                Ingredient ingredient = form.key().get(String.valueOf(symbol));
                if (symbol != ' ' && ingredient == null) return DataResult.error(() -> "Pattern symbol '" + symbol + "' is not in the key");
                cells.add(Optional.ofNullable(symbol == ' ' ? null : ingredient));
            }
        }
        return DataResult.success(new ShapedRecipe(form.group(), form.category(), width, form.pattern().size(), cells, form.result()));
    }

    /** The grid's filled cells, within their bounds, fit the pattern as it is or mirrored. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        int left = input.width(), top = input.height(), right = -1, bottom = -1;
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                if (input.getItem(x, y).isEmpty()) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        if (right - left + 1 != width || bottom - top + 1 != height) return false;
        return fits(input, left, top, false) || fits(input, left, top, true);
    }

    private boolean fits(CraftingInput input, int left, int top, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(left + x, top + y);
                if (cell.isPresent() ? !cell.get().test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        // Always not placeable here, unlike the game, which builds its placement info from the
        // pattern's ingredients.
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // Null here, while the game derives a recipe book category from the crafting book
        // category.
        return null;
    }

    /** The grid at the crafting table: each cell's ingredient, an empty cell empty. */
    @Override
    public List<RecipeDisplay> display() {
        List<SlotDisplay> cells = ingredients.stream()
                .map(cell -> cell.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE)).toList();
        return List.of(new ShapedCraftingRecipeDisplay(width, height, cells, new SlotDisplay.ItemStackSlotDisplay(result),
                new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
    }

    private record Form(String group, CraftingBookCategory category, List<String> pattern, Map<String, Ingredient> key,
                        ItemStackTemplate result) {
    }
}
