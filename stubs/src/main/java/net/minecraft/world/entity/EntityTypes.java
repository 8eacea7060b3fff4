// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.animal.camel.CamelHusk;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.entity.animal.nautilus.ZombieNautilus;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/** The entity types this program names. */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>("player", null, 0.6F, 1.8F, 1.62F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", Arrow::new, 0.5F, 0.5F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>("experience_orb", ExperienceOrb::new, 0.5F, 0.5F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display", Display.ItemDisplay::new, 0.0F, 0.0F);
    public static final EntityType<Villager> VILLAGER = new EntityType<>("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<ZombieHorse> ZOMBIE_HORSE = new EntityType<>("zombie_horse", ZombieHorse::new, 1.3964844F, 1.6F);
    public static final EntityType<CamelHusk> CAMEL_HUSK = new EntityType<>("camel_husk", CamelHusk::new, 1.7F, 2.375F);
    public static final EntityType<Zoglin> ZOGLIN = new EntityType<>("zoglin", Zoglin::new, 1.3964844F, 1.4F);
    public static final EntityType<ZombieNautilus> ZOMBIE_NAUTILUS = new EntityType<>("zombie_nautilus", ZombieNautilus::new, 0.875F, 0.95F);
    public static final EntityType<Chicken> CHICKEN = new EntityType<>("chicken", Chicken::new, 0.4F, 0.7F);
    public static final EntityType<Cow> COW = new EntityType<>("cow", Cow::new, 0.9F, 1.4F);
    public static final EntityType<Pig> PIG = new EntityType<>("pig", Pig::new, 0.9F, 0.9F);
    public static final EntityType<PolarBear> POLAR_BEAR = new EntityType<>("polar_bear", PolarBear::new, 1.4F, 1.4F);
    public static final EntityType<Rabbit> RABBIT = new EntityType<>("rabbit", Rabbit::new, 0.49F, 0.6F);
    public static final EntityType<Sheep> SHEEP = new EntityType<>("sheep", Sheep::new, 0.9F, 1.3F);
    public static final EntityType<Wolf> WOLF = new EntityType<>("wolf", Wolf::new, 0.6F, 0.85F);
    /**
     * Likewise the zombie's eyes sit at 0.85 × 1.95 = 1.6575 here, not at the game's 1.74.
     */
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("zombie", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<Creeper> CREEPER = new EntityType<>("creeper", Creeper::new, 0.6F, 1.7F);

    static {
        // As the game's bootstrap: each type is in the entity type registry under minecraft:its id.
        for (EntityType<?> type : List.of(PLAYER, ITEM, ARROW, EXPERIENCE_ORB, ITEM_DISPLAY, VILLAGER, ZOMBIE_HORSE,
                CAMEL_HUSK, ZOGLIN, ZOMBIE_NAUTILUS, CHICKEN, COW, PIG, POLAR_BEAR, RABBIT, SHEEP, WOLF, ZOMBIE, CREEPER)) {
            Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(type.toString()), type);
        }
        // The vanilla data's entity type tag that the program reads.
        ((MappedRegistry<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE).bindTag(EntityTypeTags.ZOMBIES,
                List.of(BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(ZOMBIE)));
    }

    private EntityTypes() {
    }
}
