// 替身（stand-in）：Minecraft 1.21.1 的 LivingEntity：生命、状态效果、属性、受伤与死亡（经 NeoForge 事件）。
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    private float health;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = type.getMaxHealth();
        attributes.put(Attributes.ATTACK_DAMAGE, new AttributeInstance(type.getAttackDamage()));
        attributes.put(Attributes.KNOCKBACK_RESISTANCE, new AttributeInstance(0.0));
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return getType().getMaxHealth();
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same effect here; Minecraft merges them, keeping the higher
        // level or longer duration.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public boolean isFallFlying() {
        return false;
    }

    /** 受到伤害：先问 LivingIncomingDamageEvent，生命归零再问 LivingDeathEvent。 */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) {
            return false;
        }
        // Subtracts the full amount here, with no armor, invulnerability ticks or knockback,
        // unlike Minecraft.
        health = Math.max(0.0F, health - amount);
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        if (health <= 0.0F && !NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            die();
        }
        return true;
    }

    protected void die() {
        System.out.println("[世界] " + getType() + " 死亡");
        discard();
    }

    @Override
    public void tick() {
        effects.values().removeIf(effect -> !effect.tick());
    }
}
