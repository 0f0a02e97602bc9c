package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Session-interne Aufgabenliste. */
public final class TodoTool implements Tool {

    @Override
    public String name() {
        return "todo";
    }

    @Override
    public String description() {
        return "Verwaltet eine Todo-Liste fuer die aktuelle Sitzung. action: add|list|complete. "
                + "Bei add: text. Bei complete: index (1-basiert, unbestimmt: Index aus list).";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("action", Map.of("type", "string", "description", "add | list | complete"));
        props.put("text", Map.of("type", "string", "description", "Todo-Text (nur bei add)"));
        props.put("index", Map.of("type", "number", "description", "1-basierter Index (nur bei complete)"));
        return Map.of("type", "object", "properties", props, "required", List.of("action"));
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) {
        String action = MiniJson.str(args.get("action"));
        List<String> todos = ctx.todos();
        // A null action maps to the empty string, so the switch does not throw
        // NullPointerException and falls to default.
        switch (action == null ? "" : action) {
            case "add" -> {
                String text = MiniJson.str(args.get("text"));
                if (text == null || text.isBlank()) {
                    return Tool.err("Parameter 'text' fehlt bei add");
                }
                // Text is stored as given, without trimming, and duplicates are allowed.
                todos.add(text);
                return Tool.ok("{\"added\":" + MiniJson.write(text) + ",\"pending\":" + todos.size() + "}");
            }
            case "list" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("items", todos);
                return Tool.okMap(out);
            }
            case "complete" -> {
                int index = (int) MiniJson.lng(args, "index", -1);
                if (index < 1 || index > todos.size()) {
                    return Tool.err("Ungueltiger index '" + index + "' (1.." + todos.size() + ")");
                }
                // Later items move down one place, so indices from an earlier list shift after
                // each complete.
                String removed = todos.remove(index - 1);
                return Tool.ok("{\"completed\":" + MiniJson.write(removed) + ",\"remaining\":" + todos.size() + "}");
            }
            default -> {
                return Tool.err("Unbekannte action '" + action + "' (erwartet add|list|complete)");
            }
        }
    }
}
