// 替身（stand-in）：Minecraft 1.21.1 的命令来源：世界、位置、权限、是否静默。
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A five-field record here, whereas Minecraft's class also tracks source entity, rotation and
 * callbacks.
 */
public record CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permission, boolean silent) {
    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, position, permission, silent);
    }

    public CommandSourceStack withPosition(Vec3 newPosition) {
        return new CommandSourceStack(server, level, newPosition, permission, silent);
    }

    public CommandSourceStack withPermission(int newPermission) {
        return new CommandSourceStack(server, level, position, newPermission, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, permission, true);
    }
}
