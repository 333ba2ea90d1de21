// 替身（stand-in）：Minecraft 1.21.1 的客户端 Minecraft：当前玩家、游戏渲染器和字体。
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    /**
     * Built eagerly here, whereas Minecraft sets its instance in its constructor.
     */
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
