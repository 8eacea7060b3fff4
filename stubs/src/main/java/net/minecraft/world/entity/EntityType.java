// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of entity: its id, size and factory. */
public class EntityType<T extends Entity> {
    private final String id;
    private final EntityDimensions dimensions;
    private final EntityFactory<T> factory;
    private final Holder<EntityType<?>> builtInRegistryHolder;

    public EntityType(String id, EntityFactory<T> factory, float width, float height) {
        this(id, factory, width, height, height * 0.85F);
    }

    public EntityType(String id, EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.id = id;
        this.factory = factory;
        this.dimensions = new EntityDimensions(width, height, eyeHeight, false);
        this.builtInRegistryHolder = null;
    }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public boolean isBlockDangerous(BlockState state) { return false; }

    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

    /** The type's entry in the entity type registry; the stand-in registers none. */
    public Holder<EntityType<?>> builtInRegistryHolder() { return builtInRegistryHolder; }

    public String getDescriptionId() { return "entity.minecraft." + id; }

    @Override
    public String toString() { return id; }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
