/*
 * Opens the preferences dialog on a given page without blocking the agent. The pageId is first
 * checked on the UI thread against the map from IdeListPreferencePagesTool.pages(), and an unknown
 * id returns an error with a hint. The modal dialog is then opened through UiSupport.uiAsyncQuiet,
 * so execute returns at once with the page's label.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Oeffnet den Preferences-Dialog auf einer Seite (pageId). Der Dialog ist modal, deshalb wird
 * er wie bei {@code ide_show_message} asynchron geoeffnet und das Tool kehrt sofort zurueck.
 */
public final class IdeOpenPreferencePageTool implements Tool {

    @Override
    public String name() {
        return "ide_open_preference_page";
    }

    @Override
    public String description() {
        return "Oeffnet den Preferences-Dialog direkt auf der Seite 'pageId', z.B. "
                + "org.eclipse.ui.preferencePages.ColorsAndFonts (Farben und Schriftarten). "
                + "IDs liefert ide_list_preference_pages. Der Dialog bleibt offen, bis der Nutzer "
                + "ihn schliesst (oder ide_close_dialogs). Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("pageId", Map.of("type", "string", "description", "ID der Preferences-Seite"));
        return Map.of("type", "object", "properties", props, "required", List.of("pageId"));
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String pageId = WorkspaceUtil.str(args.get("pageId"));
        if (pageId == null || pageId.isBlank()) return Tool.err("pageId fehlt");
        // The page map is built on the UI thread, and a null label means the id is not among the
        // workbench's pages.
        String label = UiSupport.uiCall(() -> IdeListPreferencePagesTool.pages().get(pageId));
        if (label == null) {
            return Tool.err("unbekannte pageId: " + pageId + " — ide_list_preference_pages probieren");
        }
        // Fire-and-forget: open() blocks until the modal dialog is closed.
        UiSupport.uiAsyncQuiet(() -> PreferencesUtil.createPreferenceDialogOn(
                Display.getDefault().getActiveShell(), pageId, null, null).open());
        // async:true tells the caller the dialog is opened after this result returns and may still
        // be open.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("pageId", pageId);
        r.put("label", label);
        r.put("opened", true);
        r.put("async", true);
        return Tool.okMap(r);
    }
}
