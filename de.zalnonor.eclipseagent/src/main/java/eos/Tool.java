package eos;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ein von LLM aufrufbares Tool (OpenAI-JSON-Schema, volle Beschreibung). */
public interface Tool {
    String name();
    String description();
    Map<String, Object> parameters();
    /** Fuehrt aus; liefert JSON-Body {"success":...}. */
    String execute(Map<String, Object> args, AgentContext ctx) throws Exception;
    /** Verfuegbarkeit; nicht verfuegbare Tools werden nicht angeboten. */
    default boolean available() { return true; }

    // ---- JSON-Body-Helfer ----

    static String ok(String dataJson) {
        // dataJson is inserted verbatim and must already be valid JSON.
        return "{\"success\":true,\"data\":" + dataJson + "}";
    }

    static String okMap(Map<String, Object> data) {
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("success", true);
        top.put("data", data);
        return MiniJson.write(top);
    }

    static String err(String message) {
        // The message is written as a JSON string, so quotes and control characters are escaped.
        return "{\"success\":false,\"error\":" + MiniJson.write(message) + "}";
    }
}
