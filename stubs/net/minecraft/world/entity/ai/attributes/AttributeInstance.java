// 替身（stand-in）：Minecraft 1.21.1 的生物属性值。
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    /**
     * Modifiers are ignored here, whereas Minecraft applies them to the base value.
     */
    public double getValue() {
        return baseValue;
    }
}
