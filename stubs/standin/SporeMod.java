// 替身（stand-in）：Fungal Infection: Spore 模组：把它的生物登记为普通 Mob 类型（spore:*），每只记住自己的 Variant；外加一个 spore: 状态效果。
package standin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Registers fifteen spore mob types, all backed by one plain Mob subclass built with fixed integer
 * arguments, plus one spore effect. Each mob only saves and reloads an integer Variant, which
 * starts at zero.
 */
public final class SporeMod {
    private SporeMod() {
    }

    public static void register() {
        Object[][] mobs = {
            {"proto", 200, 0}, {"scamper", 14, 3}, {"leaper", 20, 5}, {"knight", 40, 8}, {"vanguard", 50, 8},
            {"spitter", 24, 4}, {"vigil", 20, 0}, {"delusioner", 30, 2}, {"braurei", 30, 4}, {"braiomil", 60, 8},
            {"inf_human", 20, 3}, {"mound", 30, 0}, {"wendigo", 60, 9}, {"sieger", 300, 15}, {"tentacle", 20, 4}
        };
        for (Object[] mob : mobs) {
            boolean summonable = !mob[0].equals("tentacle");
            BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("spore", (String) mob[0]),
                    new EntityType<>(SporeMob::new, SporeMob.class, summonable, (Integer) mob[1], (Integer) mob[2]));
        }
        BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.fromNamespaceAndPath("spore", "mycelium_ef"), new MobEffect());
    }

    public static class SporeMob extends Mob {
        private int variant;

        public SporeMob(EntityType<? extends Mob> type, Level level) {
            super(type, level);
        }

        @Override
        public CompoundTag saveWithoutId(CompoundTag tag) {
            tag.putInt("Variant", variant);
            return super.saveWithoutId(tag);
        }

        @Override
        public void load(CompoundTag tag) {
            super.load(tag);
            variant = tag.getInt("Variant");
        }
    }
}
