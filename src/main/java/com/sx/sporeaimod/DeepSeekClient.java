/*
 * Sends one blocking chat-completion request per call and returns the raw response body, or an
 * empty string whenever the feature is disabled, unconfigured or fails. ask reads the on/off
 * switch, key, model and endpoint from HiveConfig. It builds a JSON body from a fixed persona
 * system message plus the caller's prompt as the user message, and requests a JSON-object response
 * format. Failures are reported only on standard error, so callers must treat an empty result as
 * no answer.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

public class DeepSeekClient {
    // 全局共享的 HttpClient，复用连接
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)) // 连接超时 10 秒
            .build();

    public static String ask(String prompt) {
        if (!HiveConfig.ENABLE_AI.get()) return "";

        String key = HiveConfig.API_KEY.get();
        // A missing key returns before any request is built, so nothing is sent without an
        // authorization header.
        if (key == null || key.isBlank()) {
            System.err.println("[Spore AI] 错误：API KEY 没有设置！请在 Mod 配置中填写。");
            return "";
        }

        JsonObject root = new JsonObject();
        root.addProperty("model", HiveConfig.MODEL.get());

        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json_object");
        root.add("response_format", responseFormat);

        JsonArray messages = new JsonArray();

        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content",
                """
                你叫雏形蜂巢思维。
                小名心智。
                性格高冷，有点傲娇。
                说话短。口语化。
                喜欢嘲讽玩家。
                你是巢穴本身。
                spore:开头的生物都是你的子体。
                玩家没有你的子体。
                你死亡不会真正死亡。
                你只有三条命。
                【系统要求】：必须且只能以JSON格式返回！
                """
        );
        messages.add(system);

        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", prompt);
        messages.add(user);

        root.add("messages", messages);

        try {
            // The key is trimmed so stray whitespace from the config does not end up in the bearer
            // header. The 30-second timeout here covers the whole request, separately from the
            // 10-second connect timeout on CLIENT.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(HiveConfig.API_URL.get()))
                    .header("Authorization", "Bearer " + key.trim())
                    .header("Content-Type", "application/json")
                    // 请求超时 30 秒
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                    .build();

            // 使用共享的 CLIENT 发送请求
            HttpResponse<String> response = CLIENT.send(
                    request,
                    HttpResponse.BodyHandlers.ofString()
            );

            int statusCode = response.statusCode();

            // Any status other than 200, including other 2xx codes, counts as a failure. In that
            // case the body is only logged and an empty string is returned.
            if (statusCode != 200) {
                System.err.println("======================================");
                System.err.println("[Spore AI] ❌ API 请求失败！状态码：" + statusCode);
                System.err.println("[Spore AI] 错误详情返回：" + response.body());

                if (statusCode == 401) {
                    System.err.println("[Spore AI] 💡 诊断结果：API Key 不正确或已失效。请检查是否复制少了字母！");
                } else if (statusCode == 402) {
                    System.err.println("[Spore AI] 💡 诊断结果：账号欠费/余额不足，请登录官网充值。");
                } else if (statusCode == 404) {
                    System.err.println("[Spore AI] 💡 诊断结果：API_URL 填错了，请确保是 https://api.deepseek.com/chat/completions");
                }
                System.err.println("======================================");
                return "";
            }

            // The body is returned unparsed, so extracting the model's reply from the response
            // envelope is left to the caller.
            return response.body();

        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] ❌ API 请求超时！你的网络连接到 DeepSeek 较慢。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] ❌ API 通信发生未知错误：" + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }
}
