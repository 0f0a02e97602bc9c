/*
 * STAND-IN: OpenAI-compatible chat-completions server for local runs and tests, because no real
 * LLM endpoint can be reached here. Not a model: every reply is computed from the request.
 *
 *   java -cp <plug-in jar> stubs/OpenAiStub.java <port>      (port 0 = any free port)
 *
 * POST <any prefix>/chat/completions on 127.0.0.1:
 *  - newest message from the user with lines "tool:<name>:<arguments-json>" (MockProvider's
 *    script form) naming offered tools -> those tool calls;
 *  - newest messages are tool results -> text naming each tool with the start of its result;
 *  - otherwise -> text quoting the user message and listing the offered tools.
 * "stream":true answers as server-sent events (content in pieces, tool calls in fragments).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eos.MiniJson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OpenAiStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OpenAiStub::handle);
        server.start();
        System.out.println("OpenAiStub listening on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    /**
     * No Authorization header is checked here, unlike OpenAI's service, which rejects requests
     * that lack a valid key.
     */
    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(ex, 404, "application/json", error("not found: " + ex.getRequestURI().getPath()));
                return;
            }
            Map<String, Object> req;
            try {
                req = MiniJson.asMap(MiniJson.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                req = null;
            }
            if (req == null || MiniJson.asList(req.get("messages")) == null) {
                send(ex, 400, "application/json", error("request body is not a chat-completions JSON object"));
                return;
            }
            List<Object> messages = MiniJson.asList(req.get("messages"));
            List<String> offered = new ArrayList<>();
            List<Object> tools = MiniJson.asList(req.get("tools"));
            for (Object t : tools == null ? List.of() : tools) {
                offered.add(MiniJson.str(MiniJson.asMap(MiniJson.asMap(t).get("function")), "name"));
            }
            List<Map<String, Object>> calls = toolCalls(messages, offered);
            String content = calls.isEmpty() ? reply(messages, offered) : null;
            // Any model name, or none, is accepted and echoed back, whereas OpenAI's service
            // answers an unknown model with an error.
            String model = MiniJson.str(req, "model");
            if (MiniJson.bool(req, "stream", false)) {
                send(ex, 200, "text/event-stream", stream(model, content, calls));
            } else {
                Map<String, Object> msg = new LinkedHashMap<>();
                msg.put("role", "assistant");
                msg.put("content", content);
                if (!calls.isEmpty()) msg.put("tool_calls", calls);
                Map<String, Object> choice = new LinkedHashMap<>();
                choice.put("index", 0);
                choice.put("message", msg);
                choice.put("finish_reason", calls.isEmpty() ? "stop" : "tool_calls");
                // OpenAI's completion object also carries created and usage fields; this stub
                // sends neither, and the id is only a nanoTime-based string.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", "chatcmpl-stub-" + System.nanoTime());
                out.put("object", "chat.completion");
                out.put("model", model);
                out.put("choices", List.of(choice));
                send(ex, 200, "application/json", MiniJson.write(out));
            }
        }
    }

    /** Tool calls from "tool:<name>:<json>" lines of the newest message, if it is the user's. */
    private static List<Map<String, Object>> toolCalls(List<Object> messages, List<String> offered) {
        List<Map<String, Object>> calls = new ArrayList<>();
        Map<String, Object> last = MiniJson.asMap(messages.get(messages.size() - 1));
        if (!"user".equals(MiniJson.str(last, "role"))) return calls;
        String text = MiniJson.str(last, "content");
        for (String line : text == null ? new String[0] : text.split("\n")) {
            String[] parts = line.trim().split(":", 3);
            if (parts.length < 2 || !parts[0].equals("tool") || !offered.contains(parts[1])) continue;
            Map<String, Object> fn = new LinkedHashMap<>();
            fn.put("name", parts[1]);
            fn.put("arguments", parts.length == 3 ? parts[2] : "{}");
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("id", "call_stub_" + calls.size());
            call.put("type", "function");
            call.put("function", fn);
            calls.add(call);
        }
        return calls;
    }

    /** Text answer: a summary of trailing tool results, else the quoted user message. */
    private static String reply(List<Object> messages, List<String> offered) {
        StringBuilder sb = new StringBuilder();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = MiniJson.asMap(messages.get(i));
            if (!"tool".equals(MiniJson.str(m, "role"))) break;
            String result = String.valueOf(MiniJson.str(m, "content"));
            sb.insert(0, "- " + MiniJson.str(m, "name") + ": "
                    + (result.length() > 160 ? result.substring(0, 160) + " ..." : result) + "\n");
        }
        if (sb.length() > 0) return "Tool-Ergebnisse:\n" + sb.toString().trim();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = MiniJson.asMap(messages.get(i));
            if ("user".equals(MiniJson.str(m, "role"))) {
                return "Du schreibst: \"" + MiniJson.str(m, "content") + "\". Angebotene Tools: "
                        + (offered.isEmpty() ? "(keine)" : String.join(", ", offered)) + ".";
            }
        }
        return "Keine Nutzernachricht gefunden.";
    }

    /** Server-sent events: content in pieces of 8 chars, tool calls as id/name chunk plus argument halves. */
    private static String stream(String model, String content, List<Map<String, Object>> calls) {
        StringBuilder sse = new StringBuilder();
        if (content != null) {
            for (int i = 0; i < content.length(); i += 8) {
                sse.append(chunk(model, Map.of("content", content.substring(i, Math.min(content.length(), i + 8))), null));
            }
        }
        for (int i = 0; i < calls.size(); i++) {
            Map<String, Object> fn = MiniJson.asMap(calls.get(i).get("function"));
            String arguments = MiniJson.str(fn, "arguments");
            int half = arguments.length() / 2;
            sse.append(chunk(model, Map.of("tool_calls", List.of(Map.of("index", i, "id", calls.get(i).get("id"),
                    "type", "function", "function", Map.of("name", fn.get("name"), "arguments", "")))), null));
            for (String piece : new String[] {arguments.substring(0, half), arguments.substring(half)}) {
                sse.append(chunk(model, Map.of("tool_calls", List.of(Map.of("index", i,
                        "function", Map.of("arguments", piece)))), null));
            }
        }
        sse.append(chunk(model, Map.of(), calls.isEmpty() ? "stop" : "tool_calls"));
        return sse.append("data: [DONE]\n\n").toString();
    }

    /**
     * Unlike OpenAI's streamed chunks, these carry no id or created field, only object, model and
     * choices.
     */
    private static String chunk(String model, Map<String, Object> delta, String finish) {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finish);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("object", "chat.completion.chunk");
        out.put("model", model);
        out.put("choices", List.of(choice));
        return "data: " + MiniJson.write(out) + "\n\n";
    }

    private static String error(String message) {
        return MiniJson.write(Map.of("error", Map.of("message", message, "type", "invalid_request_error")));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
