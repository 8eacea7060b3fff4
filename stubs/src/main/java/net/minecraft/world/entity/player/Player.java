// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A player: inventory, abilities, open menu, food, cooldowns and experience. */
public class Player extends Avatar {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** The player's own inventory menu, built with the player; open until another menu is. */
    public InventoryMenu inventoryMenu = new InventoryMenu(inventory, true, this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public int takeXpDelay;

    public Player(Level level) {
        super(EntityTypes.PLAYER, level);
    }

    /** For subclasses made before they know their level (it is set when they join one). */
    protected Player() {
        this(null);
    }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    /** A sound the player makes: played at it for the others near (the player hears its own already). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playSound(this, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    /** The main hand is the selected hotbar slot of the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND && inventory != null ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND && inventory != null) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** A player's tick counts down its XP pickup delay and its item cooldowns, then takes its pose from its shift
     *  key: crouching while it is down, else standing (the stand-in has no other poses). */
    @Override
    public void tick() {
        if (takeXpDelay > 0) takeXpDelay--;
        super.tick();
        cooldowns.tick();
        setPose(isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
    }

    public boolean isCreative() { return false; }

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    /** The ammo a projectile weapon shoots: arrows in a hand, else the first in the inventory. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem)) return ItemStack.EMPTY;
        var ammo = net.minecraft.world.item.ProjectileWeaponItem.ARROW_ONLY;
        if (ammo.test(getItemInHand(InteractionHand.OFF_HAND))) return getItemInHand(InteractionHand.OFF_HAND);
        if (ammo.test(getItemInHand(InteractionHand.MAIN_HAND))) return getItemInHand(InteractionHand.MAIN_HAND);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (ammo.test(inventory.getItem(i))) return inventory.getItem(i);
        }
        return hasInfiniteMaterials() ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    public boolean mayFly() { return abilities.mayfly; }

    /** The player's command permissions; an operator's come from its server player. */
    public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }

    public boolean mayBuild() { return abilities.mayBuild; }

    public boolean canUseGameMasterBlocks() { return false; }

    public boolean canDropItems() { return true; }

    public boolean canHarmPlayer(Player other) { return true; }

    public Optional<GlobalPos> getLastDeathLocation() { return Optional.empty(); }

    // --- experience ---

    public int getXpNeededForNextLevel() { return 7 + experienceLevel * 2; }

    public void giveExperiencePoints(int points) { totalExperience += points; }

    /** How fast the player mines the block: a bare hand's speed (tools' speeds are not stood in). */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }

    // --- reach and attack ---

    public double blockInteractionRange() { return 4.5; }

    public double entityInteractionRange() { return 3.0; }

    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean isWithinEntityInteractionRange(AABB box, double extra) {
        double range = entityInteractionRange() + extra;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }

    /** True for a block that needs no correct tool; else the selected stack's tool decides: its first rule whose
     *  blocks hold the state and that says anything about drops. No such rule, or no tool, is not correct. */
    public boolean hasCorrectToolForDrops(BlockState state, Level level, BlockPos pos) {
        if (!state.getBlock().properties().requiresCorrectTool()) return true;
        Tool tool = inventory.getSelectedItem().get(DataComponents.TOOL);
        if (tool == null) return false;
        for (Tool.Rule rule : tool.rules()) {
            if (rule.correctForDrops().isPresent() && rule.blocks().contains(BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock()))) {
                return rule.correctForDrops().get();
            }
        }
        return false;
    }

    /** The source of a melee hit with the weapon; the stand-in's items carry no damage type of their own. */
    public net.minecraft.world.damagesource.DamageSource createAttackSource(ItemStack weapon) {
        return damageSources().playerAttack(this);
    }

    public float getAttackStrengthScale(float partialTick) { return 1.0F; }

    public void resetAttackStrengthTicker() {
    }

    /** The game's melee attack in its shape (NeoFab inserts NeoForge's hooks into it): base damage
     *  times the swing's scale, a critical hit times 1.5, the weapon's bonus, then the hit. No
     *  knockback, sweep or enchantment damage. */
    public void attack(Entity target) {
        if (!target.isAttackable()) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemStack weapon = getWeaponItem();
        DamageSource source = createAttackSource(weapon);
        float scale = baseDamageScaleFactor();
        float magicBoost = 0.0F;
        damage *= scale;
        boolean critical = canCriticalAttack(target);
        if (critical) damage *= 1.5F;
        damage += weapon.getItem().getAttackDamageBonus(target, damage, source);
        if (target.hurtOrSimulate(source, damage + magicBoost)) itemAttackInteraction(target, weapon, source, true);
    }

    /** The swing's share of the full damage; the stand-in's swing is always full. */
    public float baseDamageScaleFactor() { return 1.0F; }

    /** Whether the hit is critical (falling, not on the ground ...); the stand-in's never is. */
    protected boolean canCriticalAttack(Entity target) { return false; }

    /** The weapon's after-hit effects and wear in the game; nothing here. */
    public void itemAttackInteraction(Entity target, ItemStack weapon, DamageSource source, boolean particles) {
    }

    /** A player's worn armor wears from a hit. */
    @Override
    protected void hurtArmor(DamageSource source, float amount) {
        doHurtEquipment(source, amount, EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);
    }

    /** The game's player checks (abilities, difficulty) come first; the stand-in has none, the hurt is the living entity's. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /** As the living entity's, in the player's own method, which the game has. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float healthDamage = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - healthDamage));
        if (healthDamage != 0.0F) {
            getCombatTracker().recordDamage(source, healthDamage);
            setHealth(getHealth() - healthDamage);
        }
    }

    // --- items and menus ---

    /** Drops the stack in front of the player, as the three-argument drop does. */
    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        return drop(stack, false, traceItem);
    }

    /** The stand-in's plain player has no world to spawn it in; a server player's drop does. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        return null;
    }

    private int containerCounter;

    /** The provider's menu becomes the open one, under the next container id (1 to 100). */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    /**
     * NeoForge's openMenu with extra opening data for the client, which NeoFab injects when it
     * starts: it sets OPEN_MENU_WITH_DATA to its own; before that the data is dropped.
     */
    public static final AtomicReference<MenuWithData> OPEN_MENU_WITH_DATA = new AtomicReference<>((player, provider, extraData) -> player.openMenu(provider));

    /** Opens a menu and sends extra opening data to the client (the form NeoFab injects). */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return OPEN_MENU_WITH_DATA.get().open(this, provider, extraData); }

    /** What opens a menu with extra data. */
    public interface MenuWithData {
        OptionalInt open(Player player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData);
    }

    /** Whether the game mode forbids changing the block (adventure or spectator). */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameMode) {
        return gameMode == GameType.SPECTATOR || gameMode == GameType.ADVENTURE;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public void awardStat(Stat<?> stat) {
    }

    public int awardRecipes(Collection<RecipeHolder<?>> recipes) { return 0; }

    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message, true);
    }

    /** Shows a message in chat, or above the hotbar when overlay is set. */
    public void sendSystemMessage(Component message, boolean overlay) {
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }
}
