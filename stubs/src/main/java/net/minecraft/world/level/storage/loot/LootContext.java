// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

/** What a loot roll knows: level, random, luck, table id and the parameters it was given. */
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final float luck;
    private final Identifier queriedLootTableId;
    private final Map<ContextKey<?>, Object> params;

    public LootContext(ServerLevel level, RandomSource random, float luck, Identifier queriedLootTableId, Map<ContextKey<?>, Object> params) {
        this.level = level;
        this.random = random;
        this.luck = luck;
        this.queriedLootTableId = queriedLootTableId;
        this.params = Map.copyOf(params);
    }

    public ServerLevel getLevel() { return level; }

    public RandomSource getRandom() { return random; }

    public float getLuck() { return luck; }

    public Identifier getQueriedLootTableId() { return queriedLootTableId; }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(ContextKey<T> key) { return (T) params.get(key); }
}
