/*
 * Lets the agent keep notes across sessions by wrapping the MemoryStore held in the context. name,
 * description and parameters tell the model how to call the tool. execute reads the action
 * argument and dispatches to the store's add, replace, remove or all, answering each branch with a
 * Tool.ok or Tool.err result. Only action is required in the schema, so each branch checks its own
 * arguments before it touches the store.
 */
package eos.tools;

import eos.AgentContext;
import eos.MemoryStore;
import eos.MiniJson;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dauerhafte Notizen verwalten — der Agent kann sein eigenes Wissen pflegen. */
public final class MemoryTool implements Tool {

    @Override
    public String name() {
        return "memory";
    }

    @Override
    public String description() {
        return "Pflegt dauerhafte, sitzungsuebergreifende Notizen. action: add (text[, target=memory|user]), "
                + "replace (old_text, text), remove (Teilstring), list. Speichere hier vor allem stabile Fakten, "
                + "Praeferenzen und gelernte Umgebungsdetails — kein Session-Kram.";
    }

    @Override
    public Map<String, Object> parameters() {
        // A LinkedHashMap keeps the properties in the order action, text, old_text, target in the
        // schema, which the outer Map.of would not guarantee.
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("action", Map.of("type", "string", "description", "add | replace | remove | list"));
        props.put("text", Map.of("type", "string", "description", "Neuer Text (add/replace)"));
        props.put("old_text", Map.of("type", "string", "description", "Zu findender Teilstring (replace/remove)"));
        props.put("target", Map.of("type", "string", "description", "Ziel (memory oder user), Standard memory"));
        return Map.of("type", "object", "properties", props, "required", List.of("action"));
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) {
        MemoryStore memory = ctx.memory();
        String action = MiniJson.str(args.get("action"));
        // A missing action becomes the empty string because switching on a null String throws
        // NullPointerException. It then lands in default, whose message shows 'null'.
        switch (action == null ? "" : action) {
            case "add": {
                String text = MiniJson.str(args.get("text"));
                if (text == null || text.isBlank()) {
                    return Tool.err("Parameter 'text' fehlt bei add");
                }
                // target goes to the store unchecked and is null when omitted.
                String target = MiniJson.str(args.get("target"));
                var id = memory.add(text.trim(), target);
                // count is read after the add, so a store that held 3 entries reports 4.
                return Tool.ok("{\"id\":" + MiniJson.write(id) + ",\"count\":" + memory.all().size() + "}");
            }
            case "replace": {
                String old = MiniJson.str(args.get("old_text"));
                String text = MiniJson.str(args.get("text"));
                // Only null is rejected here, so an empty or blank text is allowed as a
                // replacement. old_text is matched as given, without trimming.
                if (old == null || text == null) {
                    return Tool.err("replace braucht old_text + text");
                }
                return memory.replace(old, text.trim())
                        ? Tool.ok("{\"replaced\":true}")
                        : Tool.err("Kein Eintrag mit '" + old + "' gefunden (list zum Pruefen)");
            }
            case "remove": {
                String old = MiniJson.str(args.get("old_text"));
                if (old == null) {
                    return Tool.err("remove braucht old_text (Teilstring des Eintrags)");
                }
                return memory.remove(old)
                        ? Tool.ok("{\"removed\":true}")
                        : Tool.err("Kein Eintrag mit '" + old + "' gefunden");
            }
            case "list": {
                Map<String, Object> out = new LinkedHashMap<>();
                // Both fields come from memory.all(): count first, then the entries themselves.
                out.put("count", memory.all().size());
                out.put("entries", memory.all());
                return Tool.okMap(out);
            }
            default:
                return Tool.err("Unbekannte action '" + action + "' (erwartet add|replace|remove|list)");
        }
    }
}
