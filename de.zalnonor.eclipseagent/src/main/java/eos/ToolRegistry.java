/*
 * Holds tools by name and runs tool calls requested by the model. register keys each tool by its
 * name, and schemas turns the available tools into function descriptors for the request. dispatch
 * looks up a call's tool, parses its JSON argument string into a map and executes it. dispatch
 * does not throw for unknown or unavailable tools or for exceptions from parsing or execution;
 * these come back as an error JSON string, and each outcome is logged through the context.
 */
package eos;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Registry und Dispatch der Tools. */
public final class ToolRegistry {
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    /**
     * A tool with an already registered name replaces the earlier one but keeps the original
     * insertion position.
     */
    public void register(Tool t) { tools.put(t.name(), t); }

    /**
     * Returns a copy, so changes to the set do not affect the registry.
     */
    public Set<String> names() { return new LinkedHashSet<>(tools.keySet()); }

    public Tool get(String name) { return tools.get(name); }

    /** Fuehrt Tool aus. Fehler werden als JSON-Error-Body zurueckgegeben. */
    public String dispatch(ToolCall call, AgentContext ctx) {
        Tool t = tools.get(call.name());
        if (t == null) {
            ctx.log("TOOL " + call.name() + " FEHLER: unbekanntes Tool");
            return Tool.err("unbekanntes Tool: " + call.name());
        }
        // Availability is rechecked on each call, whether or not the tool appeared in schemas.
        if (!t.available()) {
            ctx.log("TOOL " + call.name() + " FEHLER: Tool nicht verfuegbar");
            return Tool.err("Tool nicht verfuegbar: " + call.name());
        }
        try {
            Map<String, Object> args = parseArgs(call.arguments());
            String result = t.execute(args, ctx);
            // The logged result is cut to 300 characters, while the full result is returned.
            ctx.log("TOOL " + call.name() + " " + call.arguments()
                    + " -> " + truncate(result, 300));
            return result;
        } catch (Exception e) {
            String msg = "Fehler in Tool " + call.name() + ": " + e.getMessage();
            ctx.log("TOOL " + call.name() + " ERROR: " + e);
            return Tool.err(msg);
        }
    }

    /** OpenAI-JSON-Schemata fuer API-Request. */
    public List<Map<String, Object>> schemas() {
        // Only available tools are included, in registration order.
        return tools.values().stream().filter(Tool::available).map(t -> {
            Map<String, Object> obj = new LinkedHashMap<>();
            obj.put("type", "function");
            obj.put("function", Map.of(
                    "name", t.name(),
                    "description", t.description(),
                    "parameters", t.parameters()));
            return obj;
        }).toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseArgs(String argsJson) {
        // Null or blank arguments count as an empty object.
        if (argsJson == null || argsJson.isBlank()) return new LinkedHashMap<>();
        Object v = MiniJson.parse(argsJson);
        // Valid JSON that is not an object, such as an array, raises an exception that dispatch
        // turns into an error result.
        if (v instanceof Map<?, ?>) return (Map<String, Object>) v;
        throw new IllegalArgumentException("Tool-Argumente sind kein JSON-Objekt: " + argsJson);
    }

    private static String truncate(String s, int max) {
        if (s == null) return "null";
        // A 500-character string becomes its first 300 characters followed by ... (500 Zeichen).
        return s.length() <= max ? s
                : s.substring(0, max) + "... (" + s.length() + " Zeichen)";
    }
}
