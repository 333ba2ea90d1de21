// 替身（stand-in）：Minecraft 1.21.1 的 ParticleTypes，只有本模组用到的粒子。
package net.minecraft.core.particles;

/**
 * Plain, unregistered instances, whereas Minecraft's are registered particle types.
 */
public final class ParticleTypes {
    public static final ParticleOptions CRIMSON_SPORE = new ParticleOptions("crimson_spore");
    public static final ParticleOptions ENCHANT = new ParticleOptions("enchant");
    public static final ParticleOptions TOTEM_OF_UNDYING = new ParticleOptions("totem_of_undying");
    public static final ParticleOptions REVERSE_PORTAL = new ParticleOptions("reverse_portal");
    public static final ParticleOptions LARGE_SMOKE = new ParticleOptions("large_smoke");
    public static final ParticleOptions SPORE_BLOSSOM_AIR = new ParticleOptions("spore_blossom_air");
    public static final ParticleOptions DRAGON_BREATH = new ParticleOptions("dragon_breath");
    public static final ParticleOptions WITCH = new ParticleOptions("witch");

    private ParticleTypes() {
    }
}
