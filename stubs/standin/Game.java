// 替身（stand-in）：游戏本体（NeoForge 加载器 + Minecraft 客户端与内置服务器）的最小启动器：
// 装载模组、按事件类型分发监听器、加载配置、启动服务器并登录一名玩家，每秒 20 刻，标准输入上是控制台。
package standin;

import com.sx.sporeaimod.HiveBrain;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.SporeaiClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Boots a single-player session in one process: the mod constructors run, annotated static
 * listeners are routed to the mod bus or game bus by event type, configs load, the mod-bus setup
 * events are posted, then a world server starts and one player logs in. main ticks the server
 * every 50 ms on a single scheduler thread. It hands each line from standard input to run on that
 * same thread and waits for it to finish, so a command never overlaps a tick. Everything written
 * to standard output and standard error is also copied into a shared buffer that output() returns.
 */
public final class Game {
    private static final String HELP = """
            chat <文字> · tick <n> · wait <n> · spawn <id> [x y z] · target <id> · hurt <伤害> [id]
            attack <id> <伤害> · hold [物品 [数量]] · use <id> · open <方块> · place <n>
            advance <id> [标题|描述] · effect <id> [等级] · tp <x> <y> <z> · key u · hud · config · status · quit""";
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static boolean teeInstalled;
    private static boolean gameBusReady;

    public final Path runDir;
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final ModContainer container = new ModContainer("spore_ai");
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public MinecraftServer server;
    public ServerPlayer player;
    private int placed;

    private Game(Path runDir) {
        this.runDir = runDir;
    }

    /** 像单人游戏一样启动：客户端装载模组，内置服务器开服，玩家登录。 */
    public static Game boot(Path runDir) {
        // 事件总线用 log4j-api 记日志；这里不带 log4j-core，用它自带的简单实现
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        installTee();
        synchronized (OUTPUT) {
            OUTPUT.reset();
        }
        Game game = new Game(runDir);
        game.loadMods();
        game.startServer();
        return game;
    }

    private void loadMods() {
        SporeMod.register();
        new Sporeai(modBus, container);
        new SporeaiClient(container);
        route(HivemindAIController.class);
        route(SporeaiClient.SporeaiClientEvents.class);
        gameBusReady = true;
        // Every config type is loaded here from runDir/config before any setup event is posted.
        // NeoForge itself loads server configs per world, from the world's serverconfig folder,
        // once the server starts.
        container.getConfigs().forEach((type, spec) -> spec.load(
                runDir.resolve("config").resolve("spore_ai-" + type.name().toLowerCase(Locale.ROOT) + ".toml")));
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        keyMappings.addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
    }

    /** 像 NeoForge 21.1 的 FML 一样：@SubscribeEvent 方法按事件类型分到模组总线或游戏总线。 */
    private void route(Class<?> subscriber) {
        for (Method method : subscriber.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                Class<?> type = method.getParameterTypes()[0];
                if (IModBusEvent.class.isAssignableFrom(type)) {
                    listen(modBus, type.asSubclass(Event.class), method);
                } else if (!gameBusReady) {
                    listen(NeoForge.EVENT_BUS, type.asSubclass(Event.class), method);
                }
            }
        }
    }

    private static <T extends Event> void listen(IEventBus bus, Class<T> type, Method method) {
        bus.addListener(type, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void startServer() {
        server = new MinecraftServer(runDir.resolve("world"));
        server.overworld().load();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, server.overworld(), "Steve");
        player.moveTo(0.5, 64, 0.5, 0.0F, 0.0F);
        server.overworld().addFreshEntity(player);
        Minecraft.getInstance().player = player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[游戏] 单人游戏已启动，世界：" + runDir.resolve("world") + "；输入 help 查看命令");
    }

    /** 至此为止打印到标准输出与标准错误的全部内容。 */
    public static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString(StandardCharsets.UTF_8);
        }
    }

    public void tick() {
        // A failing tick only prints its stack trace, and the next scheduled tick still runs. A
        // real MinecraftServer writes a crash report and stops when a tick throws.
        try {
            server.tickServer();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** 在服务器线程上执行一行控制台命令。 */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        String rest = line.trim().substring(a[0].length()).trim();
        ServerLevel level = server.overworld();
        try {
            switch (a[0]) {
                case "help" -> System.out.println(HELP);
                case "tick" -> {
                    for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                        tick();
                    }
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                        tick();
                        Thread.sleep(50);
                    }
                }
                case "chat" -> {
                    // The chat line is printed before the event is posted, and it is printed even
                    // if a listener cancels the event. In the game, a cancelled ServerChatEvent
                    // stops the message from being broadcast.
                    System.out.println("<Steve> " + rest);
                    NeoForge.EVENT_BUS.post(new ServerChatEvent(player, rest, Component.literal(rest)));
                }
                case "spawn" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), String.format(Locale.ROOT,
                        "summon %s %s %s %s", a[1], a.length > 4 ? a[2] : player.getX() + 3, a.length > 4 ? a[3] : player.getY(),
                        a.length > 4 ? a[4] : player.getZ()));
                case "target" -> {
                    Mob mob = (Mob) nearest(a[1], Mob.class);
                    mob.setTarget(player);
                    System.out.println("[世界] " + a[1] + " 的目标：" + (mob.getTarget() == player ? "玩家" : "未改变（" + mob.getTarget() + "）"));
                }
                case "hurt" -> {
                    Entity attacker = a.length > 2 ? nearest(a[2], LivingEntity.class) : null;
                    boolean hurt = player.hurt(new DamageSource(attacker), Float.parseFloat(a[1]));
                    System.out.println("[世界] 玩家" + (hurt ? "受到伤害，生命 " + player.getHealth() : "没有受到伤害"));
                }
                case "attack" -> {
                    LivingEntity target = (LivingEntity) nearest(a[1], LivingEntity.class);
                    boolean hurt = target.hurt(new DamageSource(player), Float.parseFloat(a[2]));
                    System.out.println("[世界] " + a[1] + (hurt ? " 受到伤害，生命 " + target.getHealth() : " 没有受到伤害"));
                }
                case "hold" -> {
                    if (a.length < 2) {
                        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        return;
                    }
                    ResourceLocation id = ResourceLocation.parse(a[1]);
                    if (!BuiltInRegistries.ITEM.containsKey(id)) {
                        throw new IllegalArgumentException("没有这种物品：" + id);
                    }
                    player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack(BuiltInRegistries.ITEM.get(id), a.length > 2 ? Integer.parseInt(a[2]) : 1));
                }
                case "use" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, nearest(a[1], Entity.class)));
                case "open" -> {
                    Block block = (Block) Blocks.class.getField(a[1].replace("minecraft:", "").toUpperCase(Locale.ROOT)).get(null);
                    BlockPos feet = player.blockPosition();
                    BlockPos pos = new BlockPos(feet.getX() + 1, feet.getY(), feet.getZ());
                    level.setBlock(pos, block.defaultBlockState(), 3);
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
                }
                case "place" -> {
                    for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                        BlockPos pos = new BlockPos(-2 - placed / 16, 64, -8 + placed % 16);
                        if (!NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, player)).isCanceled()) {
                            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                            placed++;
                        }
                    }
                    System.out.println("[世界] 已放置方块共 " + placed + " 个");
                }
                case "advance" -> {
                    String[] text = rest.substring(a[1].length()).trim().split("\\|", 2);
                    Optional<DisplayInfo> display = text[0].isBlank() ? Optional.empty() : Optional.of(
                            new DisplayInfo(Component.literal(text[0]), Component.literal(text.length > 1 ? text[1] : "")));
                    NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player,
                            new AdvancementHolder(ResourceLocation.parse(a[1]), new Advancement(display))));
                }
                case "effect" -> player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(a[1]))
                        .orElseThrow(() -> new IllegalArgumentException("没有这种效果：" + a[1])),
                        600, a.length > 2 ? Integer.parseInt(a[2]) : 0, false, true, true));
                case "tp" -> player.teleportTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                case "key" -> {
                    keyMappings.stream().filter(key -> key.matches(GLFW.GLFW_KEY_U)).forEach(KeyMapping::click);
                    NeoForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_U, 0, GLFW.GLFW_PRESS, 0));
                }
                case "hud" -> NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics()));
                case "config" -> {
                    ConfigurationScreen screen = (ConfigurationScreen) container.getExtensionPoint(IConfigScreenFactory.class)
                            .orElseThrow().createScreen(container, null);
                    screen.entries().forEach(entry -> System.out.println("[配置] " + entry));
                }
                case "status" -> status();
                case "quit" -> {
                    // quit only saves the overworld. No PlayerLoggedOutEvent or
                    // ServerStoppingEvent is posted, unlike a real NeoForge shutdown, where both
                    // fire.
                    level.save();
                    System.out.println("[游戏] 已保存并退出");
                }
                default -> System.out.println("未知命令：" + a[0] + "（输入 help 查看）");
            }
        } catch (Exception e) {
            System.out.println("[控制台] 命令失败：" + e);
        }
    }

    private Entity nearest(String id, Class<? extends Entity> type) {
        ResourceLocation key = ResourceLocation.parse(id);
        return server.overworld().getAllEntities().stream()
                .filter(e -> type.isInstance(e) && e != player && key.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElseThrow(() -> new IllegalArgumentException("附近没有 " + key));
    }

    private void status() {
        ServerLevel level = server.overworld();
        HiveWorldData data = HiveWorldData.get(level);
        System.out.printf(Locale.ROOT, "[状态] 游戏刻 %d | 玩家 %s %s 生命 %.1f/%.1f | 主手 %s%n", level.getGameTime(),
                player.getName().getString(), player.position(), player.getHealth(), player.getMaxHealth(), player.getMainHandItem());
        System.out.println("[状态] 效果：" + player.getActiveEffects());
        System.out.printf(Locale.ROOT, "[状态] 好感度 %.1f | 蜂巢养分 %d | 玩家养分 %d | Proto 生命 %d/%d，死亡 %d 次%s | 休眠至 %d%n",
                data.getStoredAffection(player.getUUID(), HiveConfig.INITIAL_AFFECTION.get()), HiveBrain.INSTANCE.infectionPoints(),
                data.getPlayerPoints(player.getUUID()), data.getRemainingLives(), HiveWorldData.MAX_LIVES, data.getDeathCount(),
                data.isPermanentlyDead() ? "（永久死亡）" : "", data.getHibernationUntil());
        level.getSignTexts().forEach((pos, lines) -> System.out.println("[状态] 告示牌 " + pos + "：" + String.join(" / ", lines)));
        for (Entity entity : level.getAllEntities()) {
            if (entity == player) {
                continue;
            }
            StringBuilder line = new StringBuilder("[状态]   ").append(entity);
            if (entity instanceof LivingEntity living) {
                line.append(String.format(Locale.ROOT, " 生命 %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
            }
            line.append(" 标签 ").append(entity.getTags());
            if (entity instanceof Mob mob) {
                line.append(" 目标 ").append(mob.getTarget() == null ? "无" : mob.getTarget() == player ? "玩家" : mob.getTarget().getType());
            }
            CompoundTag tag = entity.saveWithoutId(new CompoundTag());
            if (tag.contains("Variant")) {
                line.append(" Variant ").append(tag.getInt("Variant"));
            }
            System.out.println(line);
        }
    }

    private static void installTee() {
        if (!teeInstalled) {
            teeInstalled = true;
            System.setOut(tee(System.out));
            System.setErr(tee(System.err));
        }
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                original.write(bytes, offset, length);
                synchronized (OUTPUT) {
                    OUTPUT.write(bytes, offset, length);
                }
            }

            @Override
            public void flush() {
                original.flush();
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** 启动命令：Game <运行目录> [DeepSeek 替身端口 密钥 [-v]]。 */
    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(args.length > 0 ? args[0] : "run");
        DeepSeekStandIn deepSeek = args.length > 2
                ? DeepSeekStandIn.start(Integer.parseInt(args[1]), args[2], args.length > 3 && args[3].equals("-v")) : null;
        Game game = boot(runDir);
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        serverThread.scheduleAtFixedRate(game::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] a = line.trim().split("\\s+");
            if (line.isBlank()) {
                continue;
            }
            if (a[0].equals("wait")) {
                Thread.sleep(50L * Integer.parseInt(a[1]));
                continue;
            }
            String command = line;
            serverThread.submit(() -> game.run(command)).get();
        }
        serverThread.submit(() -> game.run("quit")).get();
        serverThread.shutdownNow();
        if (deepSeek != null) {
            deepSeek.stop();
        }
        System.exit(0);
    }
}
