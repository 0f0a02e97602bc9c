package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * IDE editor snapshot. Focuses on the active editor (path + editor id + dirty +
 * caret line if readable) and lists all open editors.
 *
 * API: snapshot of:
 *  - active editor: editor id (site id), dirty flag, input path, caret line
 *  - all open editors (IDs; best-effort)
 *
 * Requires UI thread (uiCall).
 */
public final class IdeEditorSnapshotTool implements Tool {

    @Override
    public String name() {
        return "ide_editor_snapshot";
    }

    @Override
    public String description() {
        return "Liefert den GUI-Zustand: aktiver Editor (Dateipfad, editor id, dirty-Flag, Cursor-Zeile) und Liste aller geoeffneten Editoren. Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        return Map.of("type", "object", "properties", Map.of(), "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        // All workbench access runs inside uiCall because these objects must be touched on the UI
        // thread; the map built there is handed back to the caller.
        Map<String, Object> result = UiSupport.uiCall(() -> {
            Map<String, Object> out = new LinkedHashMap<>();
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Without a window or active page only "window": false is reported, and the
            // active_editor and open_editors keys are then absent.
            if (window == null || window.getActivePage() == null) {
                out.put("window", false);
                return out;
            }
            IWorkbenchPage page = window.getActivePage();
            out.put("window", true);

            IEditorPart active = page.getActiveEditor();
            if (active == null) {
                out.put("active_editor", null);
            } else {
                Map<String, Object> ed = new LinkedHashMap<>();
                ed.put("editor_id", active.getSite().getId());
                // Counts as dirty when there are unsaved changes or when the editor asks to be
                // saved on close.
                ed.put("dirty", active.isDirty() || active.isSaveOnCloseNeeded());
                ed.put("path", editorPath(active.getEditorInput()));
                ed.put("caret_line", caretLine(active));
                out.put("active_editor", ed);
            }

            List<Map<String, Object>> open = new ArrayList<>();
            for (IEditorReference ref : page.getEditorReferences()) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("editor_id", ref.getId());
                // Passing false does not restore editors that were never materialized, so such
                // entries report a null path.
                IEditorPart part = ref.getEditor(false);
                e.put("path", editorPath(part != null ? part.getEditorInput() : null));
                open.add(e);
            }
            out.put("open_editors", open);
            return out;
        });
        return Tool.okMap(result);
    }

    /**
     * Workspace files give their full workspace path; other inputs fall back to their display
     * name, and a null input gives null.
     */
    private static String editorPath(IEditorInput input) {
        if (input == null) return null;
        IFile f = input.getAdapter(IFile.class);
        if (f != null) return f.getFullPath().toString();
        return input.getName();
    }

    /**
     * Reads the caret line of an IEditorPart via reflection so this works for text
     * editors without a compile-time dependency on
     * org.eclipse.ui.workbench.texteditor or org.eclipse.jface.text.
     *
     * Reflective path:
     *   ITextEditor te = part instanceof ITextEditor ? part
     *                    : (ITextEditor) part.getAdapter(ITextEditor.class);
     *   ISelectionProvider sp = te.getSelectionProvider();
     *   Object sel           = sp.getSelection();
     *   assert sel instanceof ITextSelection  -- via Class.isInstance on loaded class
     *   int start            = ts.getStartLine()
     *
     * Returns -1 if an error occurs or the type does not match.
     */
    private static int caretLine(IEditorPart part) {
        try {
            org.osgi.framework.Bundle textBundle =
                    org.eclipse.core.runtime.Platform.getBundle("org.eclipse.ui.workbench.texteditor");
            org.osgi.framework.Bundle jfaceText =
                    org.eclipse.core.runtime.Platform.getBundle("org.eclipse.jface.text");
            // Without either bundle installed the reflective classes cannot be loaded.
            if (textBundle == null || jfaceText == null) {
                return -1;
            }
            Class<?> textEditorClz =
                    textBundle.loadClass("org.eclipse.ui.texteditor.ITextEditor");
            Object textEditor;
            if (textEditorClz.isInstance(part)) {
                textEditor = part;
            } else {
                textEditor = part.getAdapter(textEditorClz);
            }
            if (textEditor == null) return -1;

            java.lang.reflect.Method getSel =
                    textEditorClz.getMethod("getSelectionProvider");
            Object sp = getSel.invoke(textEditor);
            if (sp == null) return -1;
            java.lang.reflect.Method getSelection =
                    sp.getClass().getMethod("getSelection");
            // The provider's runtime class may be non-public, so the method looked up on it needs
            // access enabled before it is invoked.
            getSelection.setAccessible(true);
            Object sel = getSelection.invoke(sp);
            if (sel == null) return -1;

            Class<?> textSelClz =
                    jfaceText.loadClass("org.eclipse.jface.text.ITextSelection");
            if (!textSelClz.isInstance(sel)) return -1;
            java.lang.reflect.Method getStartLine =
                    textSelClz.getMethod("getStartLine");
            Object v = getStartLine.invoke(sel);
            // ITextSelection lines are 0-based; adding 1 reports the first line as 1.
            return v instanceof Integer i ? i + 1 : -1; // 1-based
        } catch (Throwable t) {
            System.out.println("[ide_editor_snapshot] caretLine-Fehler: " + t);
            return -1;
        }
    }
}
