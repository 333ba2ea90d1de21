// 替身（stand-in）：Minecraft 1.21.1 的状态效果类型。
package net.minecraft.world.effect;

public class MobEffect {
}
