/*
 * Represents one chat-completion message as a record. Each static factory fills only the fields
 * its role uses and leaves the rest null. toApiObject turns the record into an ordered map for the
 * JSON writer and leaves out every null field.
 */
package eos;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A message in the OpenAI-compatible chat protocol. */
public record ChatMessage(
    String role,
    String content,
    List<ToolCall> toolCalls,
    String toolCallId,
    String name
) {
    public static ChatMessage system(String content) {
        return new ChatMessage("system", content, null, null, null);
    }

    public static ChatMessage user(String content) {
        return new ChatMessage("user", content, null, null, null);
    }

    public static ChatMessage assistant(String content) {
        return new ChatMessage("assistant", content, null, null, null);
    }

    public static ChatMessage assistantWithTools(String content, List<ToolCall> toolCalls) {
        return new ChatMessage("assistant", content, toolCalls, null, null);
    }

    /**
     * The parameter order here (id, name, content) differs from the record's component order, so
     * content goes into the second slot and the id and name go into the last two.
     */
    public static ChatMessage toolResult(String toolCallId, String name, String content) {
        return new ChatMessage("tool", content, null, toolCallId, name);
    }

    /** Render this message as a vanilla map for the JSON writer (OpenAI shape). */
    public Map<String, Object> toApiObject() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("role", role);
        if (content != null) m.put("content", content);
        // Tool calls are written only when the list is non-empty. Each call is nested as {id,
        // type:"function", function:{name, arguments}}, and the arguments string is passed through
        // unchanged. For example, ToolCall("mock_1","read","{}") becomes {id:"mock_1",
        // type:"function", function:{name:"read", arguments:"{}"}}.
        if (toolCalls != null && !toolCalls.isEmpty()) {
            m.put("tool_calls", toolCalls.stream().map(tc -> {
                Map<String, Object> tcMap = new LinkedHashMap<>();
                tcMap.put("id", tc.id());
                tcMap.put("type", "function");
                Map<String, Object> fn = new LinkedHashMap<>();
                fn.put("name", tc.name());
                fn.put("arguments", tc.arguments());
                tcMap.put("function", fn);
                return tcMap;
            }).toList());
        }
        if (toolCallId != null) m.put("tool_call_id", toolCallId);
        if (name != null) m.put("name", name);
        return m;
    }
}
