// 替身（stand-in）：Minecraft 1.21.1 的游戏渲染器，物品激活动画打印一行。
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    public void displayItemActivation(ItemStack stack) {
        System.out.println("[客户端] 物品激活动画：" + stack.getItem());
    }
}
