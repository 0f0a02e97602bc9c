/*
 * Opens the agent view for the command and fills its input box with the workspace path of the
 * selected resource. execute first shows the view, which creates it if needed, then finds it and
 * calls prefill, which puts the path before any text already typed; the user writes the request.
 */
package de.zalnonor.eclipseagent.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Menühandler "Eclipse-Agent ausführen": öffnet die {@link AgentView} bei
 * Bedarf und belegt deren Eingabebox mit dem Pfad der ausgewählten Ressource vor.
 */
public final class RunAgentHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // With no active window or page the command ends quietly, returning null.
        IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindow(event);
        if (win == null) return null;
        IWorkbenchPage page = win.getActivePage();
        if (page == null) return null;
        try {
            page.showView(AgentView.ID);
        } catch (Exception e) {
            // Wrapping lets the command framework report the failure; prefill is then skipped.
            throw new ExecutionException(
                    "Agenten-Ansicht konnte nicht geoeffnet werden: " + e.getMessage(), e);
        }
        Object view = page.findView(AgentView.ID);
        if (view instanceof AgentView av) {
            // Nur den Auswahl-Pfad vorbelegen; den Auftrag schreibt der Benutzer.
            av.prefill(selectionSummary(event));
        }
        return null;
    }

    /** Projekt bzw. Projekt/relativer Pfad der ersten ausgewählten Ressource;
     *  sonst leer. */
    private static String selectionSummary(ExecutionEvent event) {
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        if (sel instanceof IStructuredSelection ss && !ss.isEmpty()) {
            Object first = ss.getFirstElement();
            // Only the first element counts; text selections and non-resource elements give an
            // empty string, which prefill ignores.
            if (first instanceof IResource r) {
                String proj = r.getProject() == null ? ""
                        : r.getProject().getName();
                if (r.getType() == IResource.PROJECT) {
                    return proj;
                }
                // Example: src/Foo.java in project demo gives demo/src/Foo.java.
                return proj + "/" + r.getProjectRelativePath();
            }
        }
        return "";
    }
}
