package eos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deterministic offline "model". Steps through a pre-supplied script of tool-call
 * payloads and texts, then returns a closing answer. Lets you exercise the full
 * agent loop end-to-end with no network and no API key.
 *
 * Script entries are encoded as either:
 *  - "tool:<name>:<arguments-json>"  — the agent will request that tool
 *  - "@text:<response>"              — the agent returns that final answer
 * Any other entry is returned as plain text.
 */
public final class MockProvider implements ModelProvider {
    private final List<String> script = new ArrayList<>();
    private int step = 0;

    public static MockProvider of(String... scripts) {
        MockProvider p = new MockProvider();
        for (String s : scripts) p.script.add(s);
        return p;
    }

    public MockProvider addToolCall(String name, String argumentsJson) {
        script.add("tool:" + name + ":" + argumentsJson);
        return this;
    }

    public MockProvider addText(String text) {
        script.add("@text:" + text);
        return this;
    }

    @Override
    public ProviderResponse chat(List<ChatMessage> messages, List<Map<String, Object>> tools) {
        if (script.isEmpty()) {
            // Default behaviour: list the available tools.
            List<String> names = new ArrayList<>();
            if (tools != null) {
                for (Map<String, Object> t : tools) {
                    if (t.get("function") instanceof Map<?, ?> f) {
                        String n = MiniJson.str(f.get("name"));
                        if (n != null) names.add(n);
                    }
                }
            }
            String content = "(Mock-Modus, kein Netz) Ich habe diese Tools bereit: "
                    + String.join(", ", names)
                    + ". Fuer echte Antworten ein Modell konfigurieren (config.json / EOS_API_KEY).";
            return new ProviderResponse(content, List.of());
        }
        if (step >= script.size()) {
            step++;
            return new ProviderResponse("(MockProvider: Skript zu Ende, keine weitere Aktion)", List.of());
        }
        String entry = script.get(step++);
        if (entry.startsWith("tool:")) {
            String[] parts = entry.split(":", 3);
            String toolName = parts[1];
            String args = parts.length >= 3 ? parts[2] : "{}";
            ToolCall tc = new ToolCall("mock_" + step, toolName, args);
            return new ProviderResponse(null, List.of(tc));
        }
        String text = entry.startsWith("@text:") ? entry.substring("@text:".length()) : entry;
        return new ProviderResponse(text, List.of());
    }
}
