package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.views.IViewRegistry;

/**
 * Show (open and activate) a view by view ID or by its label.
 *
 * <p>Accepts either the exact view ID ({@code org.eclipse.ui.views.ProblemView}) or the label
 * ({@code "Problems"}): the label lookup goes through the
 * {@link org.eclipse.ui.views.IViewRegistry}; an exact (case-insensitive)
 * match wins, otherwise the last label containing the text is used.</p>
 *
 * <p>Activation: {@link IWorkbenchPage#showView} is called with
 * {@code VIEW_ACTIVATE}, i.e. the view is visible afterwards AND gets focus —
 * the agent wants to show something to the human.</p>
 */
public final class IdeShowViewTool implements Tool {

    @Override
    public String name() {
        return "ide_show_view";
    }

    @Override
    public String description() {
        return "Oeffnet und aktiviert eine Eclipse-View. Parameter 'viewId' (z.B. org.eclipse.ui.views.ProblemView) "
                + "ODER 'label' (z.B. 'Problems' — wird eindeutig aufgeloest). Beispiele: Problems, Outline, "
                + "Package Explorer, Project Explorer, Console.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("viewId", Map.of("type", "string", "description", "Exakte View-ID (optional, wenn 'label' fehlt)"));
        props.put("label", Map.of("type", "string", "description", "View-Label zum Nachschlagen (optional)"));
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String viewId = WorkspaceUtil.str(args.get("viewId"));
        String label = WorkspaceUtil.str(args.get("label"));
        // At least one of viewId and label is required; a non-blank viewId takes precedence and
        // label is then only echoed back.
        if ((viewId == null || viewId.isBlank()) && (label == null || label.isBlank())) {
            return Tool.err("viewId oder label fehlt");
        }
        // Everything touching the workbench runs inside uiCall; the lambda's string, success or
        // error, is the tool's result.
        return UiSupport.uiCall(() -> {
            String id = viewId;
            if (id == null || id.isBlank()) {
                // Only a missing viewId is resolved through the registry; a given ID reaches
                // showView unchecked.
                id = resolveByLabel(label);
                if (id == null) {
                    return Tool.err("keine View zum Label '" + label + "' gefunden — ide_list_views probieren");
                }
            }
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // showView needs an active page, so a window without one is reported like a missing
            // window.
            if (window == null || window.getActivePage() == null) {
                return Tool.err("kein aktives Workbench-Fenster");
            }
            // VIEW_ACTIVATE = show + focus
            window.getActivePage().showView(id, null, IWorkbenchPage.VIEW_ACTIVATE);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("showed", id);
            r.put("requested_label", label);
            return Tool.okMap(r);
        });
    }

    /** Label lookup: exact match (ignore case) wins; otherwise the last label containing the text, or null. */
    private static String resolveByLabel(String label) {
        IViewRegistry reg = PlatformUI.getWorkbench().getViewRegistry();
        // label is never null here, because execute only resolves by label after verifying it is
        // non-blank.
        String needle = label == null ? "" : label.trim().toLowerCase(Locale.ROOT);
        IViewDescriptor containsHit = null;
        for (IViewDescriptor d : reg.getViews()) {
            String l = d.getLabel();
            if (l == null) {
                continue;
            }
            if (l.equalsIgnoreCase(label.trim())) {
                return d.getId(); // exact match wins immediately
            }
            // Example: "outl" contains-matches a label "Outline", while "outline " is trimmed and
            // matches it exactly.
            if (l.toLowerCase(Locale.ROOT).contains(needle)) {
                containsHit = d; // a later contains hit replaces an earlier one
            }
        }
        return containsHit == null ? null : containsHit.getId();
    }
}
