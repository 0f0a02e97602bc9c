package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Show an IDE message dialog (info/warning/error) — a human-in-the-loop hook:
 * the agent asks the user a question or reports progress.
 *
 * <p>GUI-only ({@link #available()} turns false in headless mode).</p>
 *
 * <p>Uses {@link UiSupport#uiAsyncQuiet} instead of a synchronous UI call,
 * so the tool returns immediately instead of blocking on the modal dialog
 * until the user clicks.</p>
 */
public final class IdeShowMessageTool implements Tool {
    @Override
    public String name() {
        return "ide_show_message";
    }

    @Override
    public String description() {
        return "Zeigt dem Nutzer eine Meldung in der IDE (modaler Dialog): severity info|warning|error. "
                + "Nutze dies, um den Nutzer zu fragen oder ueber einen wichtigen Zwischenstand zu informieren. "
                + "Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("severity", Map.of("type", "string", "enum", List.of("info", "warning", "error"),
                "description", "Standard: info"));
        props.put("title", Map.of("type", "string", "description", "Titel (Standard: 'Eclipse-Agent')"));
        props.put("message", Map.of("type", "string", "description", "Meldungstext"));
        return Map.of("type", "object", "properties", props, "required", List.of("message"));
    }

    @Override
    public boolean available() {
        // GUI-only: headless mode never offers this tool.
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        // A missing severity defaults to "info"; an explicit null becomes "null", and any value
        // other than "error" or "warning" opens an information dialog.
        String severity = String.valueOf(args.getOrDefault("severity", "info")).toLowerCase();
        String title = WorkspaceUtil.str(args.get("title"));
        String message = WorkspaceUtil.str(args.get("message"));
        // A blank message is rejected before anything is queued on the GUI thread.
        if (message == null || message.isBlank()) {
            return Tool.err("message fehlt");
        }
        if (title == null || title.isBlank()) {
            title = "Eclipse-Agent";
        }
        // The lambda can only capture effectively final locals; title is reassigned above, so its
        // value is frozen here.
        final String fTitle = title;
        // Fire-and-forget: the tool returns immediately, the modal dialog opens
        // whenever the GUI thread gets to it. The Display is resolved on the
        // GUI thread, not on the caller's thread.
        UiSupport.uiAsyncQuiet(() -> {
            Display display = Display.getDefault();
            // Without an active shell the dialog is opened with a null parent.
            Shell shell = display == null ? null : display.getActiveShell();
            switch (severity) {
                case "error" -> MessageDialog.openError(shell, fTitle, message);
                case "warning" -> MessageDialog.openWarning(shell, fTitle, message);
                default -> MessageDialog.openInformation(shell, fTitle, message);
            }
            return null;
        });
        // "shown" is set as soon as the dialog is queued; it does not confirm that the dialog
        // appeared or was closed.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("shown", true);
        r.put("async", true); // user feedback not awaited — non-blocking
        r.put("severity", severity);
        r.put("title", fTitle);
        return Tool.okMap(r);
    }

}
