// 替身（stand-in）：DeepSeek chat completions API 的本地替代服务器，只在 127.0.0.1 上运行。
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** 按请求里的提示词计算"主宰"的决策，不含任何固定答案。 */
public final class DeepSeekStandIn {
    private static final String PATH = "/chat/completions";
    private static final String WORDS_MARK = "玩家说：“";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String key;
    private final boolean verbose;
    private final AtomicLong counter = new AtomicLong();

    private DeepSeekStandIn(HttpServer server, ExecutorService executor, String key, boolean verbose) {
        this.server = server;
        this.executor = executor;
        this.key = key;
        this.verbose = verbose;
    }

    /** 在回环地址上启动；port 为 0 时任选空闲端口。 */
    public static DeepSeekStandIn start(int port, String key, boolean verbose) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "deepseek-standin");
            t.setDaemon(true);
            return t;
        });
        DeepSeekStandIn self = new DeepSeekStandIn(server, executor, key, verbose);
        server.createContext("/", self::handle);
        server.setExecutor(executor);
        server.start();
        return self;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- 请求处理 ----

    private void handle(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        try {
            if (!PATH.equals(ex.getRequestURI().getPath())) {
                reply(ex, line, 404, error("Not Found", "invalid_request_error"), null);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                reply(ex, line, 405, error("Method Not Allowed", "invalid_request_error"), null);
            } else if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, line, 401, error("Authentication Fails, Your api key is invalid", "authentication_error"), null);
            } else {
                completion(ex, line);
            }
        } catch (RuntimeException e) {
            reply(ex, line, 500, error("Internal error: " + e, "server_error"), null);
        } finally {
            ex.close();
        }
    }

    private void completion(HttpExchange ex, String line) throws IOException {
        JsonObject req;
        try {
            JsonElement el = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!el.isJsonObject()) throw new JsonParseException("请求体不是 JSON 对象");
            req = el.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            reply(ex, line, 400, error("Invalid request body: " + e.getMessage(), "invalid_request_error"), null);
            return;
        }
        String prompt = lastUserContent(req);
        if (verbose) System.out.println(prompt);

        // Unlike the DeepSeek service, the content comes from fixed text rules applied to the last
        // user message, not from a model, and request fields such as stream and temperature are
        // never read.
        JsonObject decision = decide(prompt);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", decision.toString());
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);

        // The response carries no usage token counts, which the DeepSeek service includes.
        JsonObject resp = new JsonObject();
        resp.addProperty("id", "standin-" + counter.incrementAndGet());
        resp.addProperty("object", "chat.completion");
        resp.addProperty("created", System.currentTimeMillis() / 1000);
        JsonElement model = req.get("model");
        resp.add("model", model != null ? model : new JsonPrimitive("deepseek-chat"));
        resp.add("choices", choices);

        JsonElement action = decision.get("action");
        String act = action != null && action.isJsonPrimitive() ? action.getAsString() : "-";
        reply(ex, line, 200, resp, act);
    }

    /** 最后一条 role 为 user 的消息内容；没有则为空串。 */
    private static String lastUserContent(JsonObject req) {
        String prompt = "";
        JsonElement msgs = req.get("messages");
        if (msgs == null || !msgs.isJsonArray()) return prompt;
        for (JsonElement m : msgs.getAsJsonArray()) {
            if (!m.isJsonObject()) continue;
            JsonObject o = m.getAsJsonObject();
            JsonElement role = o.get("role"), content = o.get("content");
            if (role != null && role.isJsonPrimitive() && "user".equals(role.getAsString())
                    && content != null && content.isJsonPrimitive()) {
                prompt = content.getAsString();
            }
        }
        return prompt;
    }

    // ---- 决策计算 ----

    /** 从提示词的"本轮真实事件"段落推出决策。 */
    static JsonObject decide(String prompt) {
        List<String> section = eventSection(prompt);
        String words = null;
        List<String> events = new ArrayList<>();
        for (String l : section) {
            int i = l.indexOf(WORDS_MARK);
            if (i >= 0) {
                int from = i + WORDS_MARK.length();
                int end = l.lastIndexOf('”');
                words = end >= from ? l.substring(from, end) : l.substring(from);
            }
            if (l.stripLeading().startsWith("- ")) events.add(l);
        }

        // Rule order: player words that parse as a JSON object are returned verbatim as the
        // decision, other words are echoed back, failing that the first event's text, cut to 40
        // code points, is echoed, and otherwise OBSERVE without a reply.
        if (words != null && !words.isBlank()) {
            try {
                JsonElement el = JsonParser.parseString(words.trim());
                if (el.isJsonObject()) return el.getAsJsonObject();
            } catch (JsonParseException e) {
                // 不是 JSON，按普通话语处理
            }
            return respond("“" + words.trim() + "”……哼，我听见了。");
        }
        if (!events.isEmpty()) {
            String text = "";
            // 首个事件的第一行只有【…】标签时，取它后面第一行非空文字
            for (int i = section.indexOf(events.get(0)); text.isEmpty() && i < section.size(); i++) {
                text = section.get(i).strip();
                if (text.startsWith("- ")) text = text.substring(2).trim();
                if (text.startsWith("【") && text.indexOf('】') > 0) text = text.substring(text.indexOf('】') + 1).trim();
            }
            if (text.codePointCount(0, text.length()) > 40) text = text.substring(0, text.offsetByCodePoints(0, 40));
            return respond("……" + text + " 我都看着呢。");
        }
        JsonObject o = new JsonObject();
        o.addProperty("respond", false);
        o.addProperty("response", "");
        o.addProperty("action", "OBSERVE");
        return o;
    }

    /** 截取事件段落的各行（不含标题行）。 */
    private static List<String> eventSection(String prompt) {
        List<String> out = new ArrayList<>();
        boolean in = false;
        for (String l : prompt.split("\\R", -1)) {
            if (!in) {
                in = l.contains("========== 本轮真实事件");
            } else if (l.startsWith("==========") || l.startsWith("【最高优先级：Proto正在受伤】")) {
                break;
            } else {
                out.add(l);
            }
        }
        return out;
    }

    private static JsonObject respond(String reply) {
        JsonObject o = new JsonObject();
        o.addProperty("respond", true);
        o.addProperty("response", reply);
        o.addProperty("action", "OBSERVE");
        return o;
    }

    // ---- 输出 ----

    private static JsonObject error(String message, String type) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    private static void reply(HttpExchange ex, String line, int status, JsonObject body, String action) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        System.out.println("[DeepSeek 替身] " + line + " -> " + status + (action != null ? " " + action : ""));
    }
}
