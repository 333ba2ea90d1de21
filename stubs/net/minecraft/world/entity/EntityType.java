// 替身（stand-in）：Minecraft 1.21.1 的 EntityType：创建实体的工厂，带生命值与攻击力等基础数值。
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, Player.class, false, 20, 1));
    public static final EntityType<Mob> ZOMBIE = register("zombie", new EntityType<>(Mob::new, Mob.class, true, 20, 3));
    public static final EntityType<Mob> SKELETON = register("skeleton", new EntityType<>(Mob::new, Mob.class, true, 20, 2));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT =
            register("lightning_bolt", new EntityType<>(LightningBolt::new, LightningBolt.class, true, 0, 0));
    /**
     * Has no factory and cannot be summoned here, so create gives null; Minecraft's item type can
     * be summoned and creates an ItemEntity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(null, ItemEntity.class, false, 0, 0));

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final Class<? extends Entity> baseClass;
    private final boolean canSummon;
    private final float maxHealth;
    private final float attackDamage;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, Class<? extends Entity> baseClass,
                      boolean canSummon, float maxHealth, float attackDamage) {
        this.factory = factory;
        this.baseClass = baseClass;
        this.canSummon = canSummon;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.parse(name), type);
        return type;
    }

    public static void bootstrap() {
    }

    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public Class<? extends Entity> getBaseClass() {
        return baseClass;
    }

    public boolean canSummon() {
        return canSummon;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public float getAttackDamage() {
        return attackDamage;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
