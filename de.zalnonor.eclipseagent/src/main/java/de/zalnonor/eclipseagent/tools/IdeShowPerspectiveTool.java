package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Switch the active Eclipse perspective by ID or by its display label —
 * lets the agent put the IDE into the context of a task (e.g. Debug
 * perspective before a debug session, Java perspective for code work).
 *
 * <p>Accepts either the full perspective ID ({@code org.eclipse.jdt.ui.JavaPerspective}) or the label
 * ({@code "Java"}): the label lookup goes through the
 * {@link org.eclipse.ui.IPerspectiveRegistry}; an exact (case-insensitive)
 * match wins, otherwise the last label containing the text is used.</p>
 *
 * <p>GUI-only: {@link #available()} turns false in headless mode.</p>
 */
public final class IdeShowPerspectiveTool implements Tool {
    @Override
    public String name() {
        return "ide_show_perspective";
    }

    @Override
    public String description() {
        return "Wechselt die Eclipse-Perspektive. Parameter 'perspectiveId' (z.B. org.eclipse.debug.ui.DebugPerspective) "
                + "ODER 'label' (z.B. 'Debug' — wird eindeutig aufgeloest). Beispiele: Java, Debug, Git, Resource.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("perspectiveId", Map.of("type", "string", "description", "Exakte Perspektiven-ID (optional)"));
        props.put("label", Map.of("type", "string", "description", "Perspektiven-Label zum Nachschlagen (optional)"));
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String perspectiveId = WorkspaceUtil.str(args.get("perspectiveId"));
        String label = WorkspaceUtil.str(args.get("label"));
        // At least one of the two must be non-blank; when both are given, perspectiveId is used
        // and label is only echoed back.
        if ((perspectiveId == null || perspectiveId.isBlank()) && (label == null || label.isBlank())) {
            return Tool.err("perspectiveId oder label fehlt");
        }
        // Lookup and switch both run inside uiCall, whose return value, success or error string,
        // becomes the tool result.
        return UiSupport.uiCall(() -> {
            String id = perspectiveId;
            if (id == null || id.isBlank()) {
                // A given perspectiveId reaches showPerspective unchecked; only a missing ID goes
                // through the registry.
                id = resolveByLabel(label);
                if (id == null) {
                    return Tool.err("keine Perspektive zum Label '" + label + "' gefunden");
                }
            }
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window == null) {
                return Tool.err("kein aktives Workbench-Fenster");
            }
            PlatformUI.getWorkbench().showPerspective(id, window);
            Map<String, Object> r = new LinkedHashMap<>();
            // requested_label is null when the perspective was chosen by ID.
            r.put("showed", id);
            r.put("requested_label", label);
            return Tool.okMap(r);
        });
    }

    /** Label lookup: exact match (ignore case) wins; otherwise the last label containing the text, or null. */
    private static String resolveByLabel(String label) {
        IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
        // execute only calls this with a non-blank label, so label.trim() below never sees null.
        String needle = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        IPerspectiveDescriptor containsHit = null;
        for (IPerspectiveDescriptor d : reg.getPerspectives()) {
            String l = d.getLabel();
            if (l == null) {
                continue;
            }
            if (l.equalsIgnoreCase(label.trim())) {
                return d.getId(); // exact match wins immediately
            }
            // Example: for "deb", labels "Debug" and "Remote Debug" both contain it and whichever
            // getPerspectives() lists later is returned; "debug" would match "Debug" exactly and
            // return at once.
            if (l.toLowerCase(Locale.ROOT).contains(needle)) {
                containsHit = d; // a later contains hit replaces an earlier one
            }
        }
        return containsHit == null ? null : containsHit.getId();
    }
}
