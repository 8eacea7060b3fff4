/*
 * Defines a workbench recipe whose ingredient cost depends on a chosen quality from 1 to 6. Fixed
 * ingredients always count. Per-quality ingredients are multiplied by the quality, and top-quality
 * ingredients are added only at the highest quality. The point threshold comes from a fixed table
 * for quality recipes and from requiredPoints otherwise. The JSON codec and the network codec both
 * build through the compact constructor, so every instance has passed the same size and count
 * checks. The recipe never matches through normal recipe lookup, is not placeable, and reports
 * itself as special.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.registry.ModRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.crafting.SizedIngredient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public record SizedWorkbenchRecipe(ItemStackTemplate result, List<SizedIngredient> fixed,
        List<SizedIngredient> perQuality, List<SizedIngredient> topQuality, Place place, int requiredPoints)
        implements Recipe<StationRecipeInput> {
    /**
     * Indexed by quality minus one: quality 1 needs 61 points, quality 3 needs 76, and quality 6
     * needs 100.
     */
    static final List<Integer> THRESHOLDS=List.of(61,68,76,84,92,100);
    static final Identifier ID=Identifier.fromNamespaceAndPath("b7_survival","sized_workbench");
    static final RecipeType<SizedWorkbenchRecipe> TYPE=(RecipeType<SizedWorkbenchRecipe>) Bruecke.recipeTypeSimple(ID);
    /**
     * The JSON allows 1..6 fixed, 0..3 per-quality and 0..2 top-quality entries. Place defaults to
     * WORKBENCH and required_points defaults to 0, within 0..100.
     */
    static final MapCodec<SizedWorkbenchRecipe> CODEC=RecordCodecBuilder.mapCodec(i->i.group(
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SizedWorkbenchRecipe::result),
            SizedIngredient.NESTED_CODEC.listOf(1,6).fieldOf("fixed").forGetter(SizedWorkbenchRecipe::fixed),
            SizedIngredient.NESTED_CODEC.listOf(0,3).optionalFieldOf("per_quality",List.of()).forGetter(SizedWorkbenchRecipe::perQuality),
            SizedIngredient.NESTED_CODEC.listOf(0,2).optionalFieldOf("top_quality",List.of()).forGetter(SizedWorkbenchRecipe::topQuality),
            Place.CODEC.optionalFieldOf("place",Place.WORKBENCH).forGetter(SizedWorkbenchRecipe::place),
            ExtraCodecs.intRange(0,100).optionalFieldOf("required_points",0).forGetter(SizedWorkbenchRecipe::requiredPoints)
    ).apply(i,SizedWorkbenchRecipe::new));
    /**
     * Each ingredient list on the wire is limited to six entries, the same as the overall total
     * allowed by the constructor.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf,List<SizedIngredient>> INGREDIENTS=
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(6));
    /**
     * The network path has no range check on requiredPoints. The constructor's 0..100 check covers
     * it.
     */
    static final RecipeSerializer<SizedWorkbenchRecipe> SERIALIZER=new RecipeSerializer<>(CODEC,
            StreamCodec.composite(ItemStackTemplate.STREAM_CODEC,SizedWorkbenchRecipe::result,
                    INGREDIENTS,SizedWorkbenchRecipe::fixed,INGREDIENTS,SizedWorkbenchRecipe::perQuality,
                    INGREDIENTS,SizedWorkbenchRecipe::topQuality,Place.STREAM_CODEC,SizedWorkbenchRecipe::place,
                    ByteBufCodecs.VAR_INT,SizedWorkbenchRecipe::requiredPoints,SizedWorkbenchRecipe::new));

    public SizedWorkbenchRecipe{
        // A per-quality count is capped at 85, so even at quality 6 the scaled count is at most
        // 85*6 = 510, under the 512 limit used for the unscaled lists.
        fixed=checked(fixed,1,6,512); perQuality=checked(perQuality,0,3,85);
        topQuality=checked(topQuality,0,2,512);
        // The three lists together may hold at most six ingredients. Top-quality entries require
        // per-quality entries, so any recipe with top-quality terms is a quality recipe.
        if(fixed.size()+perQuality.size()+topQuality.size()>6 || requiredPoints<0 || requiredPoints>100 || perQuality.isEmpty() && !topQuality.isEmpty()) throw new IllegalArgumentException("invalid workbench terms");
    }
    private static List<SizedIngredient> checked(List<SizedIngredient> values,int min,int max,int countLimit){
        // Every count must be from 1 to countLimit. The list is returned as an unmodifiable copy,
        // so later changes to the caller's list cannot reach the record.
        if(values.size()<min||values.size()>max||values.stream().anyMatch(i->i.count()<=0||i.count()>countLimit)) throw new IllegalArgumentException("invalid workbench ingredients");
        return List.copyOf(values);
    }
    boolean hasQuality(){return !perQuality.isEmpty();}
    /**
     * For a quality recipe, quality must be 1..6 or the table lookup throws. Without quality, the
     * argument is ignored and requiredPoints is returned.
     */
    int threshold(int quality){return hasQuality()?THRESHOLDS.get(quality-1):requiredPoints;}
    /**
     * Example: fixed A×2, per-quality B×4, top-quality C×1. At quality 5 this gives A×2 and B×20.
     * At quality 6 it gives A×2, B×24 and C×1.
     */
    List<StationRecipes.Input> cost(int quality){
        var inputs=new ArrayList<StationRecipes.Input>(fixed.size()+perQuality.size()+topQuality.size());
        fixed.forEach(i->inputs.add(new StationRecipes.Input(i.ingredient(),i.count())));
        perQuality.forEach(i->inputs.add(new StationRecipes.Input(i.ingredient(),i.count()*quality)));
        // THRESHOLDS.size() is 6, so top-quality inputs are added only at the highest quality.
        if(quality==THRESHOLDS.size())topQuality.forEach(i->inputs.add(new StationRecipes.Input(i.ingredient(),i.count())));
        return List.copyOf(inputs);
    }
    /**
     * Always false, so the game's own recipe matching never selects this recipe from an input.
     */
    @Override public boolean matches(StationRecipeInput input,Level level){return false;}
    /**
     * The input is ignored and each call creates a fresh result stack from the template.
     */
    @Override public ItemStack assemble(StationRecipeInput input){return result.create();}
    @Override public RecipeSerializer<SizedWorkbenchRecipe> getSerializer(){return SERIALIZER;}
    @Override public RecipeType<SizedWorkbenchRecipe> getType(){return TYPE;}
    @Override public PlacementInfo placementInfo(){return PlacementInfo.NOT_PLACEABLE;}
    @Override public boolean isSpecial(){return true;}
    @Override public RecipeBookCategory recipeBookCategory(){return ModRecipes.STATION_CATEGORY.get();}
    @Override public String group(){return "";}
    @Override public boolean showNotification(){return false;}

    public enum Place implements StringRepresentable{
        CRAFTING_TABLE("crafting_table"),WORKBENCH("workbench");
        static final Codec<Place> CODEC=StringRepresentable.fromEnum(Place::values);
        static final StreamCodec<RegistryFriendlyByteBuf,Place> STREAM_CODEC=StreamCodec.of(
                (b,p)->((FriendlyByteBuf)b).writeEnum(p),b->b.readEnum(Place.class));
        private final String name; Place(String n){name=n;}
        @Override public String getSerializedName(){return name;}
        /**
         * A CRAFTING_TABLE recipe is allowed on any surface, while a WORKBENCH recipe is only
         * allowed at a workbench.
         */
        boolean permits(Place surface){return this==CRAFTING_TABLE || surface==this;}
    }
}
