package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.PlatformUI;

/**
 * Listet alle registrierten Eclipse-Perspektiven (Perspective-ID + Label) auf.
 * Nuetzlich, damit {@code ide_show_perspective} mit einer gueltigen ID
 * aufgerufen wird (z.B. {@code org.eclipse.jdt.ui.JavaPerspective}).
 */
public final class IdeListPerspectivesTool implements Tool {

    @Override
    public String name() {
        return "ide_list_perspectives";
    }

    @Override
    public String description() {
        return "Listet alle registrierten Eclipse-Perspektiven (perspectiveId + Label) auf, "
                + "optional gefiltert. Beispiel: 'Java', 'Debug', 'Git'. Ausfuehren mit "
                + "ide_show_perspective.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("filter", Map.of("type", "string", "description", "Optionaler Filter (Substring)"));
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String filter = WorkspaceUtil.str(args.get("filter"));
        // Lowercased once so that only the candidate side needs lowercasing in the loop.
        String f = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return UiSupport.uiCall(() -> {
            IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
            Map<String, String> labels = new LinkedHashMap<>();
            for (IPerspectiveDescriptor d : reg.getPerspectives()) labels.put(d.getId(), d.getLabel());
            return catalog(f, labels, "perspectiveId", "perspectives");
        });
    }

    /**
     * Filtered, label-sorted catalog of id/label pairs, shared by the ide_list_* tools. f is the
     * lowercased filter ("" = all); idKey names the id field, listKey the list.
     */
    static String catalog(String f, Map<String, String> labels, String idKey, String listKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Every registered entry is checked, and the filter may match either the ID or
        // the label.
        for (Map.Entry<String, String> d : labels.entrySet()) {
            String id = d.getKey();
            String label = d.getValue();
            if (f.isEmpty()
                    || id.toLowerCase(Locale.ROOT).contains(f)
                    || (label != null && label.toLowerCase(Locale.ROOT).contains(f))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put(idKey, id);
                row.put("label", label);
                out.add(row);
            }
        }
        // Sorted case-insensitively by label; a null label compares as the text "null".
        out.sort((a, b) -> String.valueOf(a.get("label")).compareToIgnoreCase(String.valueOf(b.get("label"))));
        Map<String, Object> res = new LinkedHashMap<>();
        res.put(listKey, out);
        // No limit is applied, so total always equals the number of rows returned.
        res.put("total", out.size());
        return Tool.okMap(res);
    }
}
