/*
 * Reads one preference value as a string from Eclipse's instance scope for a given node path and
 * key. Both arguments are required. The value comes back in the reply together with the echoed
 * node and key. Availability depends on UiSupport.uiAvailable, but the read itself does not go
 * through uiCall.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Liest einen Eclipse-Preference-Wert (InstanceScope, Preferences-Node).

 * Beispiel: {@code {"node":"org.eclipse.ui.editors","key":"AbstractTextEditor.Color.Background"}}
 * oder Thema: {@code {"node":"org.eclipse.e4.ui.css.swt.theme","key":"themeid"}}.

 * Gibt value (String) oder null (nicht gesetzt) zurueck.
 */
public final class IdeGetPreferenceTool implements Tool {

    @Override
    public String name() {
        return "ide_get_preference";
    }

    @Override
    public String description() {
        return "Liest einen Eclipse-Preferences-Wert (InstanceScope) aus einem Node, z.B. "
                + "{\"node\":\"org.eclipse.ui.editors\",\"key\":\"AbstractTextEditor.Color.Background\"} "
                + "oder Thema: node 'org.eclipse.e4.ui.css.swt.theme', key 'themeid'. Liefert "
                + "value (oder null wenn nicht gesetzt). Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("node", Map.of("type", "string",
                "description", "Preference-Node, z.B. org.eclipse.ui.editors"));
        props.put("key", Map.of("type", "string",
                "description", "Preference-Key, z.B. AbstractTextEditor.Color.Background"));
        return Map.of("type", "object", "properties", props, "required", List.of("node", "key"));
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String node = WorkspaceUtil.str(args.get("node"));
        String key = WorkspaceUtil.str(args.get("key"));
        // Node and key are checked together, so missing either one gives the same single error.
        if (node == null || node.isBlank() || key == null || key.isBlank()) {
            return Tool.err("node und key fehlen");
        }
        // get returns the supplied null default when the key has no value, which is how an unset
        // preference shows up as value null in the reply.
        String value = InstanceScope.INSTANCE.getNode(node).get(key, null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("node", node);
        out.put("key", key);
        out.put("value", value);
        return Tool.okMap(out);
    }
}
