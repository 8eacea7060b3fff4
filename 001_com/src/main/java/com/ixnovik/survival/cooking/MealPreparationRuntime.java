/*
 * Lets a player's meal-preparation rank shorten the cooking time of a food placed on a plain
 * campfire, while the supplied native insert does the placing itself. place snapshots the player,
 * the slots and both per-slot arrays in a Frame, binds the expected recipe, then runs insert.
 * During insert the campfire reports its chosen recipe through observedRecipe, which finds the
 * Frame in a per-thread map keyed by campfire identity. The slot's time is replaced only if checks
 * show that exactly one item went into the first empty slot at the native 600 ticks and that the
 * skill reads agree.
 */
package com.ixnovik.survival.cooking;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class MealPreparationRuntime {
  private static final ThreadLocal<IdentityHashMap<CampfireBlockEntity, Frame>> ACTIVE=new ThreadLocal<>();
  // Guards against re-entrant skill snapshot reads on the same thread.
  private static final ThreadLocal<Boolean> READING=new ThreadLocal<>();
  private MealPreparationRuntime(){}

  public static boolean place(CampfireBlockEntity campfire,int[] progress,int[] times,ServerLevel level,
      @Nullable LivingEntity placer,ItemStack original,BooleanSupplier insert){
    IdentityHashMap<CampfireBlockEntity,Frame> active=ACTIVE.get();
    // A nested place for the same campfire during insert invalidates the outer frame, so that
    // frame changes no time, and the inner placement is refused.
    if(active!=null&&active.get(campfire)!=null){active.get(campfire).invalid=true;return false;}
    // Anything other than a non-spectator server player without instabuild or infinite materials,
    // on the server thread, with a non-empty stack and an exact vanilla CampfireBlockEntity, gets
    // plain native insertion.
    if(!(placer instanceof ServerPlayer player)||campfire.getClass()!=CampfireBlockEntity.class
        ||!level.getServer().isSameThread()||original.isEmpty()||player.isSpectator()
        ||player.getAbilities().instabuild||player.hasInfiniteMaterials()) return insert.getAsBoolean();
    String id=BuiltInRegistries.ITEM.getKey(original.getItem()).toString();
    MealPreparationRules.Food food=MealPreparationRules.food(id);
    InteractionHand hand=player.getMainHandItem()==original?InteractionHand.MAIN_HAND:player.getOffhandItem()==original?InteractionHand.OFF_HAND:null;
    if(food==null||hand==null||progress.length!=4||times.length!=4||campfire.getItems().size()!=4) return insert.getAsBoolean();
    // With another container open, the placement is refused rather than passed on.
    if(player.containerMenu!=player.inventoryMenu) return false;
    Frame frame=new Frame(campfire,progress,times,level,player,hand,original,food);
    if(!frame.before()||!frame.menuCurrent()) return false;
    // slot is the first empty slot; when all four are full, the native insertion alone decides.
    if(frame.slot<0) return insert.getAsBoolean();
    // Without a usable recipe, native insertion still runs, but only if nothing has changed since
    // the snapshot.
    if(!frame.bindRecipe()) return frame.before()&&frame.menuCurrent()?insert.getAsBoolean():false;
    if(!frame.before()||!frame.menuCurrent()) return false;
    // The frame is registered only after the pre-checks; the finally block removes exactly this
    // frame and drops the map once it is empty.
    if(active==null) ACTIVE.set(active=new IdentityHashMap<>());
    active.put(campfire,frame);
    try{
      // Skills are read before insert, so a change during insert shows up when this read is
      // compared with the second one.
      Optional<CharacterSkillRanks.Snapshot> before=read(frame);
      if(!frame.before()) return false;if(!frame.menuCurrent()) return false;
      boolean accepted=insert.getAsBoolean();
      // A refused insert, unreadable skills, or an insertion that did anything but move one item
      // into the bound slot keeps the native timing.
      if(!accepted||before.isEmpty()||!frame.paidInsertion()) return accepted;
      int rank=before.orElseThrow().rank(CharacterSkillRanks.Role.MEAL_PREPARATION);
      if(rank==0) return accepted;
      Optional<CharacterSkillRanks.Snapshot> after=read(frame);
      // The second read must equal the first and the insertion checks run again, so any change
      // during the reads cancels the speed-up.
      if(after.isEmpty()||!before.equals(after)||!frame.paidInsertion()) return accepted;
      if(!frame.menuCurrent()) return accepted;
      // Only the bound slot's total time changes, to MealPreparationRules.ticks of the 600-tick
      // base and the rank.
      times[frame.slot]=MealPreparationRules.ticks(600,rank);
      campfire.setChanged();
      return accepted;
    } finally {active.remove(campfire,frame);if(active.isEmpty()) ACTIVE.remove();}
  }

  /**
   * Always returns time unchanged; during a place call for this campfire it records the recipe and
   * time, and a second report invalidates the frame.
   */
  public static int observedRecipe(CampfireBlockEntity campfire,CampfireCookingRecipe recipe,int time){
    IdentityHashMap<CampfireBlockEntity,Frame> active=ACTIVE.get();Frame frame=active==null?null:active.get(campfire);
    if(frame!=null){if(frame.observed!=null) frame.invalid=true;frame.observed=recipe;frame.nativeTicks=time;}
    return time;
  }

  /**
   * Returns the skill snapshot only if two consecutive reads are present and equal and the frame
   * is still current; a nested read on this thread or any runtime exception gives empty.
   */
  private static Optional<CharacterSkillRanks.Snapshot> read(Frame frame){
    if(Boolean.TRUE.equals(READING.get())||!frame.current()) return Optional.empty();
    READING.set(true);
    try {
      Optional<CharacterSkillRanks.Snapshot> first=CharacterProgressionApi.skillRanksSnapshot(frame.level.getServer(),frame.player.getUUID());
      Optional<CharacterSkillRanks.Snapshot> second=CharacterProgressionApi.skillRanksSnapshot(frame.level.getServer(),frame.player.getUUID());
      return first.isPresent()&&first.equals(second)&&frame.current()?first:Optional.empty();
    } catch(RuntimeException e){return Optional.empty();} finally {READING.remove();}
  }

  /**
   * Holds the identities of the player, connection, menu, block entity, item list and recipe
   * manager, plus copies of the held stack, slots and arrays, all taken at construction for later
   * comparison.
   */
  private static final class Frame {
    final CampfireBlockEntity campfire;final ServerLevel level;final ServerPlayer player;final ServerGamePacketListenerImpl connection;
    final AbstractContainerMenu menu;final InteractionHand hand;final int tick,slot;final ItemStack input,inputCopy;final NonNullList<ItemStack> items;
    final ItemStack[] references,copies;final int[] progress,times,oldProgress,oldTimes;final MealPreparationRules.Food food;final RecipeManager manager;final BlockState state;
    CampfireCookingRecipe expected,observed;int nativeTicks;boolean invalid;
    Frame(CampfireBlockEntity campfire,int[] progress,int[] times,ServerLevel level,ServerPlayer player,InteractionHand hand,ItemStack input,
        MealPreparationRules.Food food){
      this.campfire=campfire;this.progress=progress;this.times=times;this.level=level;this.player=player;this.hand=hand;this.input=input;this.food=food;
      connection=player.connection;menu=player.containerMenu;tick=player.tickCount;inputCopy=input.copy();state=campfire.getBlockState();manager=level.getServer().getRecipeManager();
      items=campfire.getItems();references=items.toArray(ItemStack[]::new);copies=Arrays.stream(references).map(ItemStack::copy).toArray(ItemStack[]::new);
      oldProgress=progress.clone();oldTimes=times.clone();int found=-1;for(int i=0;i<items.size();i++) if(items.get(i).isEmpty()){found=i;break;}slot=found;
    }
    boolean menuCurrent(){return menu==player.inventoryMenu&&player.containerMenu==menu;}
    /**
     * Fails once the frame is invalidated or once anything about the player, held stack, campfire
     * block or recipe manager has changed, including the player's tick count.
     */
    boolean current(){return !invalid&&level.getServer().isSameThread()&&player.level()==level&&player.connection==connection&&player.tickCount==tick&&menuCurrent()
        &&level.getServer().getPlayerList().getPlayer(player.getUUID())==player&&player.isAlive()&&!player.isRemoved()&&!player.hasDisconnected()&&!player.isSpectator()
        &&!player.getAbilities().instabuild&&!player.hasInfiniteMaterials()&&player.getItemInHand(hand)==input&&campfire.getLevel()==level&&!campfire.isRemoved()
        &&level.isLoaded(campfire.getBlockPos())&&level.getBlockEntity(campfire.getBlockPos())==campfire&&level.getBlockState(campfire.getBlockPos())==state
        &&(state.is(Blocks.CAMPFIRE)||state.is(Blocks.SOUL_CAMPFIRE))&&campfire.getItems()==items&&items.size()==4&&level.getServer().getRecipeManager()==manager;}
    /**
     * Also requires the held stack, both arrays and every slot, by identity and by contents, to
     * match the snapshot, so it is used only before insert.
     */
    boolean before(){if(!current()||!ItemStack.matches(input,inputCopy)||!Arrays.equals(progress,oldProgress)||!Arrays.equals(times,oldTimes)) return false;
      for(int i=0;i<4;i++) if(items.get(i)!=references[i]||!ItemStack.matches(items.get(i),copies[i])) return false;return true;}
    /**
     * Accepts the food rule's recipe only as an exact CampfireCookingRecipe with a single plain,
     * non-tag item ingredient equal to the held item, in the FOOD category, at 600 ticks, and
     * yielding one default stack of the rule's output.
     */
    boolean bindRecipe(){Optional<RecipeHolder<?>> found=manager.byKey(ResourceKey.create(Registries.RECIPE,Identifier.parse(food.recipe())));
      if(found.isEmpty()||found.orElseThrow().value().getClass()!=CampfireCookingRecipe.class) return false;
      CampfireCookingRecipe recipe=(CampfireCookingRecipe)found.orElseThrow().value();Ingredient ingredient=recipe.input();
      if(ingredient.isCustom()||ingredient.getValues().unwrapKey().isPresent()||ingredient.getValues().size()!=1||!ingredient.getValues().get(0).value().equals(inputCopy.getItem())
          ||recipe.category()!=CookingBookCategory.FOOD||recipe.cookingTime()!=600) return false;
      ItemStack assembled=recipe.assemble(new SingleRecipeInput(inputCopy));
      if(assembled.getCount()!=1||!food.output().equals(BuiltInRegistries.ITEM.getKey(assembled.getItem()).toString())
          ||!ItemStack.matches(assembled,new ItemStack(assembled.getItem()))) return false;
      expected=recipe;return true;}
    /**
     * After insert, requires the bound recipe observed at 600 ticks, exactly one item moved from
     * the held stack into the slot at progress 0, the same recipe instance still registered, and
     * every other slot and its array values untouched.
     */
    boolean paidInsertion(){if(!current()||observed!=expected||nativeTicks!=600||!MealPreparationRules.oneItemPaid(inputCopy.getCount(),input.getCount(),items.get(slot).getCount())
        ||!ItemStack.matches(input,inputCopy.copyWithCount(inputCopy.getCount()-1))||!ItemStack.matches(items.get(slot),inputCopy.copyWithCount(1))
        ||progress[slot]!=0||times[slot]!=600) return false;
      Optional<RecipeHolder<?>> found=manager.byKey(ResourceKey.create(Registries.RECIPE,Identifier.parse(food.recipe())));
      if(found.isEmpty()||found.orElseThrow().value()!=expected) return false;
      for(int i=0;i<4;i++) if(i!=slot&&(items.get(i)!=references[i]||!ItemStack.matches(items.get(i),copies[i])||progress[i]!=oldProgress[i]||times[i]!=oldTimes[i])) return false;
      return true;}
  }
}
