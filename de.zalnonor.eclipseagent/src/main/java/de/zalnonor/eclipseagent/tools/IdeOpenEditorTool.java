/*
 * Opens a workspace file in the active page's editor on the UI thread. Path and line are checked
 * first, and the file is resolved outside the UI thread. With a positive line, a temporary text
 * marker carries the line number to IDE.openEditor and is deleted afterwards. The result reports
 * the path, the editor id and the line that was jumped to.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Oeffnet eine Workspace-Datei in ihrem Editor der aktiven Seite und springt optional zu einer
 * Zeile (ueber einen kurzlebigen Text-Marker, wie ihn {@code IDE.openEditor} anspringt).
 */
public final class IdeOpenEditorTool implements Tool {

    @Override
    public String name() {
        return "ide_open_editor";
    }

    @Override
    public String description() {
        return "Oeffnet eine Datei im Editor der IDE und springt optional zu einer Zeile. "
                + "path = workspace-relativer Pfad (wie bei file_read, z.B. 'demo/src/demo/Hello.java'), "
                + "line = 1-basierte Zeile (optional). Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("path", Map.of("type", "string", "description", "Workspace-relativer Dateipfad"));
        props.put("line", Map.of("type", "number", "description", "Zeile (1-basiert, optional)"));
        return Map.of("type", "object", "properties", props, "required", List.of("path"));
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String path = WorkspaceUtil.str(args.get("path"));
        if (path == null || path.isBlank()) return Tool.err("Parameter 'path' fehlt");
        // A default of -1 means no jump, and 0 or negative values also open the file at its
        // default position.
        long line = WorkspaceUtil.argLong(args, "line", -1);
        IFile file = WorkspaceUtil.file(path);
        // A null or nonexistent file is rejected before any UI work.
        if (file == null || !file.exists()) return Tool.err("Workspace-Datei nicht gefunden: " + path);
        return UiSupport.uiCall(() -> {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Without an active window or page there is nowhere to open the editor, so an error is
            // returned.
            if (window == null || window.getActivePage() == null) {
                return Tool.err("kein aktives Workbench-Fenster");
            }
            IEditorPart editor;
            if (line > 0) {
                // The marker exists only to carry the line into openEditor, which moves the editor
                // to it. Deleting it straight after leaves no marker on the file. The line is cast
                // to int because marker attributes take int.
                IMarker marker = file.createMarker(IMarker.TEXT);
                marker.setAttribute(IMarker.LINE_NUMBER, (int) line);
                editor = IDE.openEditor(window.getActivePage(), marker);
                marker.delete();
            } else {
                editor = IDE.openEditor(window.getActivePage(), file);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("opened", path);
            // editor_id is null when openEditor returns no editor part.
            r.put("editor_id", editor == null ? null : editor.getSite().getId());
            // line is null when no jump was asked for.
            r.put("line", line > 0 ? line : null);
            return Tool.okMap(r);
        });
    }
}
