// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity with health, effects, attributes and equipment. */
public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    protected final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health = 20.0F;
    private LivingEntity lastHurtByPlayer;
    private float absorption;
    private int airSupply = 300;
    private InteractionHand usedHand;
    protected int useItemRemaining;
    private boolean fallFlying;
    private boolean sleeping;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public int hurtTime;
    public int deathTime;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** A living entity's tick looks for changed equipment, counts its hand's swing on and goes on using the item in use. */
    @Override
    public void tick() {
        super.tick();
        collectEquipmentChanges();
        updateSwingTime();
        updatingUsingItem();
    }

    /** A swing lasts the main hand item's swing duration in ticks, then ends. */
    protected void updateSwingTime() {
        if (swinging && ++swingTime >= getItemInHand(InteractionHand.MAIN_HAND).getSwingAnimation().duration()) swinging = false;
        if (!swinging) swingTime = 0;
    }

    /**
     * The equipment slots whose stack changed since the last look, with their new stacks (null when
     * none did); the new stacks are remembered for the next look.
     */
    private Map<EquipmentSlot, ItemStack> collectEquipmentChanges() {
        Map<EquipmentSlot, ItemStack> changes = null;
        for (EquipmentSlot slot : EquipmentSlot.VALUES) {
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(now, lastEquipmentItems.getOrDefault(slot, ItemStack.EMPTY))) continue;
            if (changes == null) changes = new EnumMap<>(EquipmentSlot.class);
            changes.put(slot, now);
            lastEquipmentItems.put(slot, now.copy());
        }
        return changes;
    }

    /** A living entity in the level can be picked by a ray. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    // --- health ---

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isHurt() { return health > 0.0F && health < getMaxHealth(); }

    /** How visible the entity is to the one looking: fully (nothing hides the stand-in's entities). */
    public double getVisibilityPercent(Entity lookingEntity) { return 1.0; }

    /** A fall: each whole block beyond a safe three, times the multipliers, hurts the entity. */
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        int damage = (int) Math.floor((fallDistance - 3.0) * damageMultiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        return damage > 0 && level() instanceof ServerLevel serverLevel && hurtServer(serverLevel, source, damage);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0.0F, amount); }

    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { this.airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public boolean isBaby() { return false; }

    public boolean isFallFlying() { return fallFlying; }

    public boolean isAutoSpinAttack() { return false; }

    /** Creative players use up no ammo; other entities do. */
    public boolean hasInfiniteMaterials() { return false; }

    public boolean isSleeping() { return sleeping; }

    public boolean onClimbable() { return false; }

    /** A jump: the upward speed is the entity's jump strength. */
    public void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().x, getAttributeValue(Attributes.JUMP_STRENGTH), getDeltaMovement().z);
    }

    public CombatTracker getCombatTracker() { return combatTracker; }

    /** The entity entered combat (its combat tracker says when); nothing follows here. */
    public void onEnterCombat() {
    }

    /** The player who last hurt this entity (recorded by hurtServer). */
    public LivingEntity getKillCredit() { return lastHurtByPlayer; }

    public void setLastHurtMob(Entity target) {
    }

    public void onAttack() {
    }

    public void postPiercingAttack() {
    }

    // --- effects ---

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return removeEffectNoUpdate(effect) != null; }

    /** Takes the effect off without telling the entity (the game's removeEffect then does). */
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }

    // --- attributes ---

    /** The entity's instance of the attribute, made with the attribute's default on first use. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    // --- equipment and hands ---

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack, boolean insideTransaction) { setItemSlot(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getWeaponItem() { return getMainHandItem(); }

    /** The slot the stack's equippable component names, else the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        var equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND;
    }

    public boolean canUseSlot(EquipmentSlot slot) { return true; }

    public void onEquipItem(EquipmentSlot slot, ItemStack oldStack, ItemStack newStack) {
    }

    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) { swing(hand, updateSelf); }

    /** A swing starts its animation (swingTime -1 until the next tick counts it). */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
        swingTime = -1;
        if (updateSelf && level() instanceof ServerLevel server) {
            server.getChunkSource().broadcastAndSend(this,
                    new ClientboundAnimatePacket(this, hand == InteractionHand.MAIN_HAND ? 0 : 3));
        }
    }

    // --- item use ---

    public boolean isUsingItem() { return usedHand != null; }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public ItemStack getUseItem() { return usedHand == null ? ItemStack.EMPTY : getItemInHand(usedHand); }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    /** Starts using the stack in the hand for its use duration (nothing for an empty hand or while in use). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            usedHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    private void updatingUsingItem() {
        if (isUsingItem()) updateUsingItem(getUseItem());
    }

    /** One tick of use: the count goes down; a use that runs out completes. */
    protected void updateUsingItem(ItemStack stack) {
        if (--useItemRemaining == 0 && !level().isClientSide()) completeUsingItem();
    }

    /** Lets go of the item in use (a bow's shot) and stops using it. */
    public void releaseUsingItem() {
        ItemStack stack = getUseItem();
        if (!stack.isEmpty()) stack.releaseUsing(level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }

    /** A use that ran out: the stack is finished (eaten, drunk) and what it leaves goes in the hand. */
    protected void completeUsingItem() {
        InteractionHand hand = getUsedItemHand();
        ItemStack stack = getUseItem();
        if (!stack.isEmpty()) {
            ItemStack result = stack.finishUsingItem(level(), this);
            if (result != stack) setItemInHand(hand, result);
        }
        stopUsingItem();
    }

    public void stopUsingItem() {
        usedHand = null;
        useItemRemaining = 0;
    }

    // --- damage ---
    // The game's damage path in its shape, with Fabric's damage and death callbacks where Fabric
    // calls them; NeoFab inserts NeoForge's hooks into it. A blocking item takes the whole hit
    // and worn armor wears; no invulnerability time, armor reduction, enchantments or totems
    // (they answer neutrally).

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (isSleeping()) stopSleeping();
        if (amount < 0.0F) amount = 0.0F;
        amount -= applyItemBlocking(level, source, amount);
        if (source.getEntity() instanceof Player player) lastHurtByPlayer = player;
        actuallyHurt(level, source, amount);
        hurtTime = 10;
        if (isDeadOrDying()) {
            if (ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)
                    && !checkTotemDeathProtection(source)) die(source);
        } else {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        }
        return true;
    }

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

    /** The armor takes its wear from the hit (the stand-in's armor takes nothing off the damage). */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) hurtArmor(source, amount);
        return amount;
    }

    /** Only a player's armor wears in the game. */
    protected void hurtArmor(DamageSource source, float amount) {
    }

    /** Each piece in the slots that wears when its wearer is hurt takes a quarter of the damage (at least 1). */
    protected void doHurtEquipment(DamageSource source, float amount, EquipmentSlot... slots) {
        if (amount <= 0.0F) return;
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            var equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
            if (equippable != null && equippable.damageOnHurt() && stack.isDamageableItem() && stack.canBeHurtBy(source)) {
                stack.hurtAndBreak(wear, this, slot);
            }
        }
    }

    /** The stack the entity blocks with: the item in use when it blocks attacks. */
    public ItemStack getItemBlockingWith() {
        ItemStack used = getUseItem();
        return isUsingItem() && used.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS) ? used : null;
    }

    /** How much of the damage the blocking item takes off: the stand-in's blocks it all (no angle, delay or shield wear). */
    public float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0.0F || getItemBlockingWith() == null) return 0.0F;
        return amount;
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) { return amount; }

    private boolean checkTotemDeathProtection(DamageSource source) { return false; }

    public void stopSleeping() { sleeping = false; }

    public void die(DamageSource source) {
        if (!isRemoved() && !dead) {
            dead = true;
            handleKillingBlow();
        }
    }

    /** The killer's credit and the death loot in the game; nothing here. */
    protected void handleKillingBlow() {
    }

    /** The air tick of the game's base tick: with its eyes in water an entity that cannot breathe there uses air,
     *  else its air comes back (no drowning). */
    @Override
    public void baseTick() {
        super.baseTick();
        if (!isAlive() || !(level() instanceof ServerLevel)) return;
        if (isEyeInFluid(FluidTags.WATER)) {
            if (!canBreatheUnderwater() && !(this instanceof Player player && player.getAbilities().invulnerable)) {
                setAirSupply(decreaseAirSupply(getAirSupply()));
            }
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(increaseAirSupply(getAirSupply()));
        }
    }

    public boolean canBreatheUnderwater() { return false; }

    protected int decreaseAirSupply(int air) { return air - 1; }

    protected int increaseAirSupply(int air) { return Math.min(air + 4, getMaxAirSupply()); }

    public void knockback(double strength, double x, double z, DamageSource source, float unused) {
        knockback(strength, x, z);
    }

    /** Pushes the entity away from a point; the stand-in sets the motion only. */
    public void knockback(double strength, double x, double z) {
        Vec3 away = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(getDeltaMovement().x / 2.0 - away.x, getDeltaMovement().y, getDeltaMovement().z / 2.0 - away.z);
    }

    /** The reach of an attack with the stack; the stand-in's items carry no attack range. */
    public AttackRange getAttackRangeWith(ItemStack stack) { return null; }

    public boolean isWithinAttackRange(ItemStack stack, AABB target, double extra) {
        double range = 3.0 + extra;
        return target.distanceToSqr(getEyePosition()) <= range * range;
    }

    // Shadowed and read by the mixins (NeoFab's equipment change and use events, b7_survival's
    // damage hooks): the dead flag, the equipment seen last tick and NeoForge's stack of damage
    // containers (NeoFab's rewrite of the damage path pushes and pops them).
    protected boolean dead;
    private final Map<EquipmentSlot, ItemStack> lastEquipmentItems = new EnumMap<>(EquipmentSlot.class);
    protected final Stack<?> damageContainers = new Stack<>();
}
