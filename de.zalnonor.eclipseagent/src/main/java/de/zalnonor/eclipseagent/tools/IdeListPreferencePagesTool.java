/*
 * Exposes the workbench preference pages to the agent as a filterable id-to-label catalog. execute
 * trims and lowercases the filter, passing an empty string when none is given. It then builds the
 * page map on the UI thread through UiSupport.uiCall and formats it with the catalog helper shared
 * with the perspectives tool. pages() is also used by ide_open_preference_page to check a pageId
 * before opening it.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;

/**
 * Listet die Seiten des Preferences-Dialogs (Page-ID + Label) aus dem Preference-Manager der
 * Workbench auf, optional gefiltert; oeffnen mit {@code ide_open_preference_page}.
 */
public final class IdeListPreferencePagesTool implements Tool {

    @Override
    public String name() {
        return "ide_list_preference_pages";
    }

    @Override
    public String description() {
        return "Listet die Preferences-Seiten der IDE (pageId + Label) auf, optional gefiltert, "
                + "z.B. 'Farben', 'Colors', 'Java'. Oeffnen mit ide_open_preference_page.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("filter", Map.of("type", "string", "description", "Optionaler Filter (Substring)"));
        // The filter is the only property, and none is required.
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String filter = WorkspaceUtil.str(args.get("filter"));
        // Locale.ROOT keeps the lowercasing independent of the user's locale.
        String f = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // "pageId" and "pages" are the key names catalog uses in the result.
        return UiSupport.uiCall(() -> IdeListPerspectivesTool.catalog(f, pages(), "pageId", "pages"));
    }

    /** Alle Seiten (auch Unterseiten) des Preference-Managers: ID -> Label. */
    static Map<String, String> pages() {
        // PRE_ORDER lists each parent page before its subpages, and LinkedHashMap keeps that
        // order. A repeated id keeps its first position but takes the later label.
        Map<String, String> labels = new LinkedHashMap<>();
        for (IPreferenceNode n : PlatformUI.getWorkbench().getPreferenceManager()
                .getElements(PreferenceManager.PRE_ORDER)) {
            labels.put(n.getId(), n.getLabelText());
        }
        return labels;
    }
}
