/*
 * Boots a Game in a given directory after writing its common config, and lets tests tick, type
 * commands and look up entities. One chat-completions server is started on first boot and reused
 * by every later boot, and each config points apiUrl at its port. Game.output() is a single
 * growing log, so callers take its length as a mark and read only what follows.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import standin.DeepSeekStandIn;
import standin.Game;

/** 测试用：像启动命令那样启动替身游戏，配置指向一个随机端口上的 DeepSeek 替身。 */
final class GameHarness {
    /**
     * The key the shared server accepts, written by boot(runDir, extraToml).
     */
    static final String KEY = "sk-test";
    private static DeepSeekStandIn deepSeek;

    private GameHarness() {
    }

    static Game boot(Path runDir, String apiKey, String extraToml) throws IOException {
        if (deepSeek == null) {
            // Port 0 lets the system pick a free port, which port() reports back.
            deepSeek = DeepSeekStandIn.start(0, KEY, true);
        }
        Files.createDirectories(runDir.resolve("config"));
        // The file is overwritten on each boot, and extraToml is appended after the [DeepSeek]
        // table, so its keys need their own table header or they land in [DeepSeek].
        Files.writeString(runDir.resolve("config/spore_ai-common.toml"), "[DeepSeek]\napiKey = \"" + apiKey + "\"\n"
                + "apiUrl = \"http://127.0.0.1:" + deepSeek.port() + "/chat/completions\"\n" + extraToml);
        return Game.boot(runDir);
    }

    static Game boot(Path runDir, String extraToml) throws IOException {
        return boot(runDir, KEY, extraToml);
    }

    /** 一刻一刻地走，直到输出里出现 text（最多 15 秒），返回 mark 之后的输出。 */
    static String tickUntil(Game game, int mark, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        // After 15000 ms the output is returned even without the text, so callers must assert on
        // it themselves.
        while (!Game.output().substring(mark).contains(text) && System.currentTimeMillis() < deadline) {
            game.tick();
            // The short sleep gives asynchronous replies time to arrive between ticks.
            Thread.sleep(5);
        }
        return Game.output().substring(mark);
    }

    /** 在聊天里输入心智这一轮的决定，等到它说出 response。 */
    static String decide(Game game, String response, String decision) throws InterruptedException {
        int mark = Game.output().length();
        // response and decision are pasted into the JSON unescaped, so decision must be
        // comma-separated JSON members and response plain text without quotes.
        game.run("chat {\"respond\":true,\"response\":\"" + response + "\"," + decision + "}");
        return tickUntil(game, mark, "[心智] " + response);
    }

    /** 世界里某种 id 的全部实体，离玩家近的在前。 */
    static <T extends Entity> List<T> all(Game game, Class<T> type, String id) {
        // Only entities with x and z from -1000 to 1000 and y from -64 to 320 are found, and the
        // id is compared with the entity type's string form.
        List<T> found = game.server.overworld().getEntitiesOfClass(type, new AABB(-1000, -64, -1000, 1000, 320, 1000),
                e -> id.equals(e.getType().toString()));
        // Sorting by squared distance puts the unit nearest the player first, which tests rely on
        // when they call get(0).
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(game.player)));
        return found;
    }

    /** 执行一行控制台命令，返回它打印的内容。 */
    static String run(Game game, String command) {
        int mark = Game.output().length();
        game.run(command);
        return Game.output().substring(mark);
    }
}
