/*
 * Sends a conversation and tool schemas to a chat-completions HTTP endpoint and turns the reply
 * into a ProviderResponse holding text and tool calls. chat uses streaming when the config flag
 * "stream" is set, and falls back to a plain request if the streamed attempt throws. Both paths
 * build the same JSON body and send it through buildRequest. The streaming path reads server-sent
 * "data:" lines, passes each text fragment to the current token sink and builds tool calls from
 * fragments keyed by index. parseChatResponse handles a complete non-streamed body.
 */
package eos;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** OpenAI-kompatibler Provider mit Token-Streaming. */
public final class OpenAiProvider implements ModelProvider {
    private final Config config;
    private final HttpClient http;
    /**
     * Defaults to a no-op, so streaming works without a sink; volatile, so a sink set from another
     * thread is seen by the thread reading the stream.
     */
    private volatile Consumer<String> tokenSink = t -> { };

    public OpenAiProvider(Config config) {
        this.config = config;
        // One client per provider, reused for every request. Only connecting is limited to 15
        // seconds here; the overall request timeout comes from config in buildRequest.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /** Laufender Token-Strom aus dem letzten stream=true-Request. */
    public void setTokenSink(Consumer<String> sink) {
        // A null sink is ignored, so the previous sink (initially the no-op) stays in place.
        if (sink != null) this.tokenSink = sink;
    }

    @Override public String name() {
        // The label includes the configured model, with the same default the request bodies use.
        return "openai-compatible(" + config.getString("model", "deepseek-chat") + ")";
    }

    @Override
    public ProviderResponse chat(List<ChatMessage> messages, List<Map<String, Object>> toolSchemas)
            throws Exception {
        // Streaming is opt-in; with the flag absent or false, every call goes straight to a single
        // non-streamed request.
        if (config.getBool("stream", false)) {
            try {
                return chatStreaming(messages, toolSchemas);
            } catch (Exception e) {
                // If streaming fails, fall back once to non-streaming.
                System.err.println("[eos] Stream fehlgeschlagen (" + e
                        + "), Fallback auf non-stream");
                // Any exception from the streamed attempt, including HTTP errors and server error
                // events, leads to exactly one plain retry; an exception from that retry reaches
                // the caller.
                return chatNonStreaming(messages, toolSchemas);
            }
        }
        return chatNonStreaming(messages, toolSchemas);
    }

    private HttpRequest buildRequest(Map<String, Object> body) {
        String json = MiniJson.write(body);
        // The endpoint URL and timeout are read from config on every call, so config changes take
        // effect on the next request.
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(config.chatCompletionsUrl()))
                .timeout(Duration.ofSeconds(config.getLong("timeout_seconds", 120)))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "eos-java/1.0");
        String apiKey = config.getString("api_key", "");
        // A blank or absent key sends no Authorization header.
        if (!apiKey.isBlank()) b.header("Authorization", "Bearer " + apiKey);
        b.header("X-Title", "eos-java");
        return b.POST(HttpRequest.BodyPublishers.ofString(json)).build();
    }

    @SuppressWarnings("unchecked")
    private ProviderResponse chatNonStreaming(List<ChatMessage> messages,
                                              List<Map<String, Object>> toolSchemas) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.getString("model", "deepseek-chat"));
        body.put("messages", messages.stream().map(ChatMessage::toApiObject).toList());
        // For a null or empty schema list, tools and tool_choice are left out entirely rather than
        // sent as an empty array.
        if (toolSchemas != null && !toolSchemas.isEmpty()) {
            body.put("tools", toolSchemas);
            body.put("tool_choice", "auto");
        }
        body.put("temperature", config.getDouble("temperature", 0.3));
        // toIntExact throws ArithmeticException if the configured max_tokens exceeds the int
        // range, so an oversized value fails before any request is sent.
        body.put("max_tokens", Math.toIntExact(config.getLong("max_tokens", 2048)));
        body.put("stream", false);

        HttpResponse<String> resp = http.send(buildRequest(body), HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or above, including redirects the client did not follow, becomes an
        // exception carrying the raw body.
        if (resp.statusCode() >= 300)
            throw new RuntimeException("HTTP " + resp.statusCode()
                    + " von " + config.chatCompletionsUrl() + " (" + resp.body() + ")");
        return parseChatResponse(resp.body());
    }

    @SuppressWarnings("unchecked")
    private ProviderResponse chatStreaming(List<ChatMessage> messages,
                                           List<Map<String, Object>> toolSchemas) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.getString("model", "deepseek-chat"));
        body.put("messages", messages.stream().map(ChatMessage::toApiObject).toList());
        if (toolSchemas != null && !toolSchemas.isEmpty()) {
            body.put("tools", toolSchemas);
            body.put("tool_choice", "auto");
        }
        body.put("temperature", config.getDouble("temperature", 0.3));
        body.put("max_tokens", Math.toIntExact(config.getLong("max_tokens", 2048)));
        body.put("stream", true);

        // The body is requested as a stream so lines can be handled as they arrive, not after the
        // whole response.
        HttpResponse<InputStream> resp = http.send(buildRequest(body),
                HttpResponse.BodyHandlers.ofInputStream());

        if (resp.statusCode() >= 300) {
            // On error the whole body is read at once, since an error response is not read as an
            // event stream.
            String err = new String(resp.body().readAllBytes(), StandardCharsets.UTF_8);
            throw new RuntimeException("HTTP " + resp.statusCode()
                    + " von " + config.chatCompletionsUrl() + " (" + err + ")");
        }

        StringBuilder content = new StringBuilder();
        List<ToolBuilder> builders = new ArrayList<>();

        // Closing the reader closes the response stream, also when the loop exits early through
        // break or an exception.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(resp.body(),
                StandardCharsets.UTF_8))) {
            String raw;
            while ((raw = r.readLine()) != null) {
                // Only data lines matter; other lines of the event stream, including blank
                // separators, are skipped.
                if (!raw.startsWith("data:")) continue;
                String dataStr = raw.substring(5).trim();
                // Both the [DONE] marker and a data line with nothing after the prefix end
                // reading.
                if (dataStr.isEmpty() || "[DONE]".equals(dataStr)) break;

                Object root;
                try {
                    root = MiniJson.parse(dataStr);
                } catch (Exception e) {
                    continue; // ignorieren, aber nicht sterben
                }
                Map<String, Object> rm = MiniJson.asMap(root);
                if (rm == null) continue;

                // An error object in the stream aborts with an exception, which chat turns into
                // the non-streamed fallback.
                if (rm.containsKey("error")) {
                    throw new RuntimeException("Stream-Fehler vom Server: " + MiniJson.write(rm));
                }

                List<Object> choices = MiniJson.asList(rm.get("choices"));
                if (choices == null || choices.isEmpty()) continue;
                // Only the first choice is followed; any further choices in the same chunk are
                // ignored.
                Map<String, Object> first = MiniJson.asMap(choices.get(0));
                if (first == null) continue;

                Map<String, Object> delta = MiniJson.asMap(first.get("delta"));
                if (delta != null) {
                    String token = MiniJson.str(delta.get("content"));
                    if (token != null && !token.isEmpty()) {
                        content.append(token);
                        // Each fragment is kept for the final response and also pushed to the sink
                        // at once, so the sink sees text before the call returns.
                        tokenSink.accept(token);
                    }
                    List<Object> tcs = MiniJson.asList(delta.get("tool_calls"));
                    if (tcs != null) {
                        for (Object o : tcs) {
                            Map<String, Object> tc = MiniJson.asMap(o);
                            if (tc == null) continue;
                            // Tool-call fragments arrive piecemeal and are matched by their index,
                            // default 0. The list grows with empty builders until that index
                            // exists; for example, a first fragment with index 1 creates builders
                            // 0 and 1.
                            int idx = (int) MiniJson.lng(tc, "index", 0);
                            while (builders.size() <= idx) builders.add(new ToolBuilder());
                            ToolBuilder tb = builders.get(idx);
                            // id and name are overwritten whenever a fragment carries them, while
                            // argument pieces are appended in arrival order to form one JSON
                            // string: {"pa followed by th":"x"} gives {"path":"x"}.
                            if (MiniJson.str(tc.get("id")) != null)
                                tb.id = MiniJson.str(tc.get("id"));
                            Map<String, Object> fn = MiniJson.asMap(tc.get("function"));
                            if (fn != null) {
                                if (MiniJson.str(fn.get("name")) != null)
                                    tb.name = MiniJson.str(fn.get("name"));
                                if (MiniJson.str(fn.get("arguments")) != null)
                                    tb.args.append(MiniJson.str(fn.get("arguments")));
                            }
                        }
                    }
                }

                String finish = MiniJson.str(first.get("finish_reason"));
                // A non-blank finish_reason ends reading even before [DONE].
                if (finish != null && !finish.isBlank()) break;
            }
        }

        List<ToolCall> calls = new ArrayList<>();
        int anon = 0;
        for (ToolBuilder tb : builders) {
            // Builders without a name, such as gaps created for a skipped index, produce no call.
            if (tb.name == null) continue;
            // Without a server id, one is made from the name's hash plus the count of calls
            // emitted so far; a name hash of 42 as the second call gives call_421.
            String id = tb.id != null ? tb.id : "call_" + Math.abs(tb.name.hashCode()) + anon;
            calls.add(new ToolCall(id, tb.name, tb.args.toString()));
            anon++;
        }
        return new ProviderResponse(content.toString(), calls);
    }

    /** Mutabler Builder fuer einen Tool-Call. */
    private static final class ToolBuilder {
        /**
         * Both stay null until a fragment supplies them.
         */
        String id, name;
        final StringBuilder args = new StringBuilder();
    }

    @SuppressWarnings("unchecked")
    static ProviderResponse parseChatResponse(String body) {
        // The body must parse to a JSON object with a non-empty choices list; otherwise an
        // exception is thrown.
        Map<String, Object> root = MiniJson.asMap(MiniJson.parse(body));
        List<Object> choices = MiniJson.asList(root.get("choices"));
        if (choices == null || choices.isEmpty())
            throw new RuntimeException("API-Antwort ohne choices: " + body);
        Map<String, Object> msg = MiniJson.asMap(MiniJson.asMap(choices.get(0)).get("message"));
        // A choice without a message object yields null content and no calls instead of failing.
        if (msg == null) msg = new LinkedHashMap<>();

        String content = MiniJson.str(msg.get("content"));
        List<ToolCall> calls = new ArrayList<>();
        List<Object> tcs = MiniJson.asList(msg.get("tool_calls"));
        if (tcs != null) {
            for (Object o : tcs) {
                Map<String, Object> tc = MiniJson.asMap(o);
                Map<String, Object> fn = MiniJson.asMap(tc.get("function"));
                // Entries lacking a function object are skipped.
                if (fn == null) continue;
                String id = MiniJson.str(tc.get("id"));
                // A missing id is replaced by one derived from the function map's hash, so equal
                // function maps get equal ids.
                if (id == null) id = "call_" + Math.abs(fn.hashCode());
                calls.add(new ToolCall(id,
                        MiniJson.str(fn.get("name")),
                        MiniJson.str(fn.get("arguments"))));
            }
        }
        return new ProviderResponse(content, calls);
    }
}
