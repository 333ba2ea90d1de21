/*
 * Client-only mod code that registers a config screen, holds client-side affection and nutrient
 * values, and draws them as an on-screen overlay that a key toggles. The key mapping is registered
 * when key mappings are registered. Each key input event may flip a shared static flag, and the
 * post-GUI render reads that flag, the ClientData values and the configured position. It can also
 * play the vanilla item-activation animation with the hive totem item.
 */
package com.sx.sporeaimod;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.lwjgl.glfw.GLFW;

// 标记这是一个仅限客户端的类，服务器会忽略它
@Mod(value = "spore_ai", dist = Dist.CLIENT)
public final class SporeaiClient {

    /**
     * Passing ConfigurationScreen::new lets the mod's config entries be edited through a generated
     * screen.
     */
    public SporeaiClient(ModContainer container) {
        // 注册配置界面
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    // --- 客户端数据存储类 ---
    public static class ClientData {
        /**
         * These are static values read by the overlay each frame, and they are shown with these
         * starting values until updated.
         */
        public static double affection = 50.0;
        public static int hivePoints = 0;
        public static int playerPoints = 0;
    }

    /**
     * 显示蜂巢图腾的物品激活动画
     */
    public static void playHiveTotemAnimation() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player in a world there is nothing to show the animation over, so the call is
        // skipped.
        if (mc.player != null) {
            // 使用原版的物品激活 UI 动画
            mc.gameRenderer.displayItemActivation(new ItemStack(Sporeai.HIVE_TOTEM.get()));
        }
    }

    // --- 客户端事件处理中心 ---
    @EventBusSubscriber(modid = "spore_ai", value = Dist.CLIENT)
    public static class SporeaiClientEvents {
        // 首先在这里声明按键，默认绑定到 'U' 键
        public static final KeyMapping TOGGLE_UI = new KeyMapping("开启/关闭心智监控面板", GLFW.GLFW_KEY_U, "孢子心智 AI");
        /**
         * The flag is not saved, so the overlay starts hidden on every launch.
         */
        public static boolean showUI = false;
        @SubscribeEvent
        public static void onKeyRegister(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_UI);
        }
        // 监听键盘按下事件
        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // consumeClick uses up one pending press per call, so a press flips the flag once
            // instead of on every key event.
            if (TOGGLE_UI.consumeClick()) {
                showUI = !showUI; // 每次按下，状态取反（显示 -> 隐藏 -> 显示）
            }
        }
        // 监听游戏内 UI 渲染事件
        @SubscribeEvent
        public static void onRenderGui(RenderGuiEvent.Post event) {
            // 检查开关是否打开
            if (!showUI) return;
            GuiGraphics guiGraphics = event.getGuiGraphics();
            Font font = Minecraft.getInstance().font;
            // In the format string, §d colours the prefix light purple and §f switches the rest to
            // white. Affection shows one decimal, so 50.0 prints as "50.0".
            String debugText = String.format(
                    "§d[心智连接] §f好感度: %.1f | 你的储备养分: %d | 蜂巢可用养分: %d",
                    ClientData.affection, ClientData.playerPoints, ClientData.hivePoints
            );

            // 计算文字宽度，用于绘制背景板
            int textWidth = font.width(debugText);

            // 从配置中读取坐标。如果配置还没加载好，给个保底坐标 (10, 10)
            int x = HiveConfig.UI_POS_X != null ? HiveConfig.UI_POS_X.get() : 10;
            // The null checks cover config values that are not yet built. Around the text the box
            // has 4 px padding: with x=10 and a width of 200, the fill spans 6 to 214.
            int y = HiveConfig.UI_POS_Y != null ? HiveConfig.UI_POS_Y.get() : 10;
            // 绘制一个半透明的黑色背景框，让文字更清晰
            guiGraphics.fill(x - 4, y - 4, x + textWidth + 4, y + 12, 0x80000000);
            // 将文字渲染到屏幕上
            guiGraphics.drawString(font, debugText, x, y, 0xFFFFFF);
        }
    }
}
