/*
 * Base for every player event: it stores the Player a second time so getEntity can return Player
 * instead of LivingEntity, and it nests the small player events. Most nested events are read-only
 * records built in one constructor call, whose getEntity is the player passed in. BreakSpeed and
 * PlayerChangeGameModeEvent carry a value that listeners overwrite and can also be cancelled. In
 * Clone the entity is the new player and the old one is reached through getOriginal.
 */
package de.calsator.neofab.neoforge.event.entity.player;

import de.calsator.neofab.neoforge.event.entity.living.LivingEvent;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Grundlage der Spielerereignisse und die kleinen Ereignisse rund um einen Spieler. */
public abstract class PlayerEvent extends LivingEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    /**
     * Narrows the return type; the same object was handed to LivingEvent, so both getters return
     * the same instance.
     */
    @Override
    public Player getEntity() {
        return player;
    }

    /** Abbaugeschwindigkeit eines Blocks; abgebrochen kann der Spieler ihn nicht abbauen. */
    public static class BreakSpeed extends PlayerEvent implements ICancellableEvent {
        private final BlockState state;
        /**
         * Starts at the original speed; setNewSpeed replaces it, so the last listener to set it
         * decides the value.
         */
        private float newSpeed;
        private final Optional<BlockPos> pos;

        public BreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
            super(player);
            this.state = state;
            this.newSpeed = original;
            // A null position becomes an empty Optional, so getPosition never returns null and
            // callers without a known position can still build the event.
            this.pos = Optional.ofNullable(pos);
        }

        public BlockState getState() {
            return state;
        }

        public float getNewSpeed() {
            return newSpeed;
        }

        public void setNewSpeed(float newSpeed) {
            this.newSpeed = newSpeed;
        }

        public Optional<BlockPos> getPosition() {
            return pos;
        }
    }

    /** Ein neuer Spieler ersetzt den alten (Tod oder Rückkehr aus dem End). */
    public static class Clone extends PlayerEvent {
        private final Player original;
        /**
         * True when the replacement follows a death, false for the other case named on the class.
         */
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            // The new player becomes the event's entity; the old one is kept only in original.
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() {
            return original;
        }

        public boolean isWasDeath() {
            return wasDeath;
        }
    }

    /** Der Spieler beginnt, eine Entität zu verfolgen (sie wird ihm gesendet). */
    public static class StartTracking extends PlayerEvent {
        /**
         * The entity whose tracking starts; StopTracking has the same shape and differs only in
         * type.
         */
        private final Entity target;

        public StartTracking(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Der Spieler verfolgt eine Entität nicht mehr. */
    public static class StopTracking extends PlayerEvent {
        private final Entity target;

        public StopTracking(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    /** Ein Gegenstand wurde aufgehoben. */
    public static class ItemPickupEvent extends PlayerEvent {
        /**
         * Kept as the caller passed it, next to the entity it came from; getStack does not ask the
         * entity.
         */
        private final ItemStack stack;
        private final ItemEntity originalEntity;

        public ItemPickupEvent(Player player, ItemEntity entPickedUp, ItemStack stack) {
            super(player);
            this.originalEntity = entPickedUp;
            this.stack = stack;
        }

        public ItemStack getStack() {
            return stack;
        }

        public ItemEntity getOriginalEntity() {
            return originalEntity;
        }
    }

    /** Ein Gegenstand wurde hergestellt. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;
        /**
         * The grid the result was crafted from; getInventory returns it under a different name.
         */
        private final Container craftMatrix;

        public ItemCraftedEvent(Player player, ItemStack crafting, Container craftMatrix) {
            super(player);
            this.crafting = crafting;
            this.craftMatrix = craftMatrix;
        }

        public ItemStack getCrafting() {
            return crafting;
        }

        public Container getInventory() {
            return craftMatrix;
        }
    }

    /** Ein geschmolzener Gegenstand wurde aus dem Ofen genommen. */
    public static class ItemSmeltedEvent extends PlayerEvent {
        private final ItemStack smelting;
        /**
         * How many items this removal took out.
         */
        private final int amountRemoved;

        public ItemSmeltedEvent(Player player, ItemStack crafting, int amountRemoved) {
            super(player);
            // The crafting parameter is the smelted result and is stored as smelting.
            this.smelting = crafting;
            this.amountRemoved = amountRemoved;
        }

        public ItemStack getSmelting() {
            return smelting;
        }

        public int getAmountRemoved() {
            return amountRemoved;
        }
    }

    /** Der Spieler hat sich angemeldet. */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /** Der Spieler hat sich abgemeldet. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    /** Der Spieler ist wieder erschienen. */
    public static class PlayerRespawnEvent extends PlayerEvent {
        /**
         * Set by the caller; read through isEndConquered and never changed afterwards.
         */
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
            this.endConquered = endConquered;
        }

        public boolean isEndConquered() {
            return endConquered;
        }
    }

    /** Der Spieler hat die Dimension gewechselt. */
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        /**
         * Both dimensions are keys, not Level objects, so the event holds no reference to the
         * worlds themselves.
         */
        private final ResourceKey<Level> fromDim;
        private final ResourceKey<Level> toDim;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) {
            super(player);
            this.fromDim = fromDim;
            this.toDim = toDim;
        }

        public ResourceKey<Level> getFrom() {
            return fromDim;
        }

        public ResourceKey<Level> getTo() {
            return toDim;
        }
    }

    /** Der Spielmodus soll wechseln; Zuhörer ändern den Zielmodus oder brechen ab. */
    public static class PlayerChangeGameModeEvent extends PlayerEvent implements ICancellableEvent {
        /**
         * Begins as the requested mode and is overwritten by setNewGameMode, so the last
         * listener's choice is what getNewGameMode returns.
         */
        private GameType newGameMode;

        public PlayerChangeGameModeEvent(Player player, GameType currentGameMode, GameType newGameMode) {
            super(player);
            this.newGameMode = newGameMode;
        }

        public GameType getNewGameMode() {
            return newGameMode;
        }

        /** Setzt den Modus, der statt des angefragten gesetzt wird. */
        public void setNewGameMode(GameType newGameMode) {
            this.newGameMode = newGameMode;
        }
    }
}
