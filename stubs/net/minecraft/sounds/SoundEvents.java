// 替身（stand-in）：Minecraft 1.21.1 的 SoundEvents，只有本模组用到的声音。
package net.minecraft.sounds;

/**
 * Plain, unregistered events, whereas Minecraft registers each in the sound registry.
 */
public final class SoundEvents {
    public static final SoundEvent GENERIC_EAT = new SoundEvent("entity.generic.eat");
    public static final SoundEvent VILLAGER_NO = new SoundEvent("entity.villager.no");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = new SoundEvent("block.enchantment_table.use");
    public static final SoundEvent EVOKER_CAST_SPELL = new SoundEvent("entity.evoker.cast_spell");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = new SoundEvent("entity.evoker.prepare_summon");
    public static final SoundEvent TOTEM_USE = new SoundEvent("item.totem.use");
    public static final SoundEvent ENDERMAN_TELEPORT = new SoundEvent("entity.enderman.teleport");
    public static final SoundEvent WITHER_SPAWN = new SoundEvent("entity.wither.spawn");
    public static final SoundEvent LLAMA_SPIT = new SoundEvent("entity.llama.spit");
    public static final SoundEvent SLIME_SQUISH = new SoundEvent("entity.slime.squish");
    public static final SoundEvent WITCH_THROW = new SoundEvent("entity.witch.throw");
    public static final SoundEvent SPLASH_POTION_BREAK = new SoundEvent("entity.splash_potion.break");
    public static final SoundEvent ENDER_DRAGON_GROWL = new SoundEvent("entity.ender_dragon.growl");

    private SoundEvents() {
    }
}
