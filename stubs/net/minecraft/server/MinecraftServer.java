// 替身（stand-in）：Minecraft 1.21.1 的 MinecraftServer：一个主世界、命令、任务队列和附魔注册表；每刻由启动器驱动。
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ServerLevel overworld;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Registers six enchantments by hand and builds one level, whereas Minecraft loads
     * enchantments from data packs and has several dimensions.
     */
    public MinecraftServer(Path worldFolder) {
        Registry<Enchantment> enchantments = new Registry<>();
        List<String> weapons = List.of("_sword", "_axe");
        List<String> damageable = List.of("_sword", "_axe", "_pickaxe", "bow");
        enchantments.register(ResourceLocation.parse("sharpness"), new Enchantment("sharpness", 5, weapons, List.of("smite")));
        enchantments.register(ResourceLocation.parse("smite"), new Enchantment("smite", 5, weapons, List.of("sharpness")));
        enchantments.register(ResourceLocation.parse("efficiency"), new Enchantment("efficiency", 5, List.of("_pickaxe", "_axe"), List.of()));
        enchantments.register(ResourceLocation.parse("unbreaking"), new Enchantment("unbreaking", 3, damageable, List.of()));
        enchantments.register(ResourceLocation.parse("mending"), new Enchantment("mending", 1, damageable, List.of("infinity")));
        enchantments.register(ResourceLocation.parse("infinity"), new Enchantment("infinity", 1, List.of("bow"), List.of("mending")));
        registryAccess.add(Registries.ENCHANTMENT, enchantments);
        overworld = new ServerLevel(this, worldFolder);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, Vec3.atCenterOf(overworld.getSharedSpawnPos()), 4, false);
    }

    /** 把任务排到服务器线程，下一刻执行。 */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** 一刻：时间前进、执行排队任务、实体行动，再为每个玩家发 PlayerTickEvent.Post。 */
    public void tickServer() {
        overworld.advanceTime();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        overworld.tickEntities();
        // Posts each player's tick event after all entities have ticked, whereas NeoForge fires it
        // from within each player's own tick.
        for (ServerPlayer player : List.copyOf(overworld.players())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }
}
