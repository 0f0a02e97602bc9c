/*
 * Gives the agent the registered workbench views as an id-to-label catalog so ide_show_view gets a
 * valid id. The filter is trimmed and lowercased, with an empty string when absent. The view
 * registry is read inside UiSupport.uiCall, and the map goes to the catalog helper shared with the
 * perspectives tool.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

/**
 * Listet alle registrierten Eclipse-Views (View-ID + Label) auf, optional gefiltert,
 * damit {@code ide_show_view} mit einer gueltigen ID aufgerufen wird.
 */
public final class IdeListViewTool implements Tool {

    @Override
    public String name() {
        return "ide_list_views";
    }

    @Override
    public String description() {
        return "Listet alle registrierten Eclipse-Views (viewId + Label) auf, optional gefiltert. "
                + "Beispiel: 'Problems', 'Outline', 'Console'. Oeffnen mit ide_show_view.";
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
        String f = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // Reading the registry runs on the UI thread, and uiCall hands back the catalog's JSON.
        return UiSupport.uiCall(() -> {
            Map<String, String> labels = new LinkedHashMap<>();
            // LinkedHashMap keeps registry order; a later descriptor with the same id replaces the
            // label.
            for (IViewDescriptor d : PlatformUI.getWorkbench().getViewRegistry().getViews()) {
                labels.put(d.getId(), d.getLabel());
            }
            // Key names "viewId" and "views" shape the result.
            return IdeListPerspectivesTool.catalog(f, labels, "viewId", "views");
        });
    }
}
