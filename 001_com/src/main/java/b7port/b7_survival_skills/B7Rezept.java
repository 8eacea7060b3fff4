/*
 * Adapts recipe-manager lookups and player recipe calls to code that works with RecipeHolder
 * wrappers. Lookup results are wrapped through RecipeHolder.of or RecipeHolder.list on the way
 * out. The award and reset calls take a collection that may mix holders and bare recipes, and
 * entpacke turns it into plain Recipe values before passing it to the player.
 */
package b7port.b7_survival_skills;

import com.ixnovik.survival.port.nf.RecipeHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public final class B7Rezept {
    private B7Rezept() {
    }

    public static Optional<RecipeHolder<?>> byKey(RecipeManager manager, ResourceLocation location) {
        return manager.m_44043_(location).map(RecipeHolder::of);
    }

    public static List<RecipeHolder<?>> getAllRecipesFor(RecipeManager manager, RecipeType<?> type) {
        return RecipeHolder.list(manager.m_44013_(type));
    }

    public static int awardRecipes(ServerPlayer player, Collection<?> recipes) {
        return player.m_7281_(entpacke(recipes));
    }

    public static int resetRecipes(ServerPlayer player, Collection<?> recipes) {
        return player.m_7279_(entpacke(recipes));
    }

    /**
     * Input order is kept. Holders whose value is null and entries of any other type are dropped,
     * so the result can be shorter than the input: for example, [holder(r1), r2, "x"] becomes [r1,
     * r2].
     */
    private static List<Recipe<?>> entpacke(Collection<?> recipes) {
        List<Recipe<?>> entpackt = new ArrayList<>(recipes.size());
        for (Object eintrag : recipes) {
            if (eintrag instanceof RecipeHolder<?> holder) {
                if (holder.value() != null) entpackt.add(holder.value());
            } else if (eintrag instanceof Recipe<?> rezept) {
                entpackt.add(rezept);
            }
        }
        return entpackt;
    }

}
