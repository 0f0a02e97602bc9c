/*
 * Writes one preference in InstanceScope and returns the previous value so the change can be
 * undone. execute checks node, key and value, reads the old value, puts the new one and flushes
 * the node, then reports node, key, old_value and value. The write itself does not go through the
 * UI thread, although the tool is offered only when UiSupport reports a UI.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Schreibt einen Eclipse-Preference-Wert (InstanceScope) und speichert den Node; Gegenstueck zu
 * {@code ide_get_preference}. Liefert den ALTEN Wert (null = nicht gesetzt), damit die
 * Aenderung rueckgaengig gemacht werden kann.
 */
public final class IdeSetPreferenceTool implements Tool {

    @Override
    public String name() {
        return "ide_set_preference";
    }

    @Override
    public String description() {
        return "Setzt einen Eclipse-Preferences-Wert (InstanceScope) in einem Node, z.B. Theme: "
                + "{\"node\":\"org.eclipse.e4.ui.css.swt.theme\",\"key\":\"themeid\","
                + "\"value\":\"org.eclipse.e4.ui.css.theme.e4_dark\"}. Liefert old_value (null wenn "
                + "vorher nicht gesetzt) zum Rueckgaengigmachen. Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("node", Map.of("type", "string", "description", "Preference-Node, z.B. org.eclipse.ui.editors"));
        props.put("key", Map.of("type", "string", "description", "Preference-Key"));
        props.put("value", Map.of("type", "string", "description", "Neuer Wert"));
        return Map.of("type", "object", "properties", props, "required", List.of("node", "key", "value"));
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String node = WorkspaceUtil.str(args.get("node"));
        String key = WorkspaceUtil.str(args.get("key"));
        String value = WorkspaceUtil.str(args.get("value"));
        // value may be an empty string but not missing; node and key must be non-blank.
        if (node == null || node.isBlank() || key == null || key.isBlank() || value == null) {
            return Tool.err("node, key und value fehlen");
        }
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(node);
        // old is null when the key had no value in this scope, so old_value in the result is null.
        String old = prefs.get(key, null);
        prefs.put(key, value);
        // flush writes the node to its backing store; a BackingStoreException propagates out of
        // execute.
        prefs.flush();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("node", node);
        out.put("key", key);
        out.put("old_value", old);
        out.put("value", value);
        return Tool.okMap(out);
    }
}
