/*
 * Runs an Eclipse command picked by its ID for the agent, in two steps on the UI thread. execute
 * first turns the optional params map into string values. It then uses uiCall to look the command
 * up in ICommandService and reject it if it is undefined or disabled, reporting failures as text
 * prefixed "ERR ". Only if that check passes is the command looked up again and run through
 * uiAsyncQuiet, and the reply is built without waiting for that run.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Executes a registered Eclipse command (e.g. File > Save or toolbar entries)
 * from the agent, so the agent controls the IDE.

 * The Eclipse command catalogues the main menu, so this provides access to ALL
 * supported actions in the IDE.

 * Requires UI thread (uiAsyncQuiet — commands may open dialogs asynchronously).
 */
public final class IdeExecuteCommandTool implements Tool {

    @Override
    public String name() {
        return "ide_execute_command";
    }

    @Override
    public String description() {
        return "Fuehrt einen registrierten Eclipse-UI-Befehl (Command) per commandId aus, z.B. "
                + "'org.eclipse.ui.file.saveAll', 'org.eclipse.ui.file.save', "
                + "'org.eclipse.ui.navigate.showInQuickMenu', "
                + "'org.eclipse.ui.perspectives.showPerspective'. "
                + "Damit steuert der Agent die IDE-Oberflaeche. Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("commandId", Map.of("type", "string",
                "description", "Eclipse-Command-ID, z.B. org.eclipse.ui.file.saveAll"));
        props.put("params", Map.of("type", "object",
                "description", "Optionale Command-Parameter (String-Werte)"));
        return Map.of("type", "object", "properties", props, "required", List.of("commandId"));
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String commandId = WorkspaceUtil.str(args.get("commandId"));
        // A missing, null or blank commandId ends the call before any UI work is done.
        if (commandId == null || commandId.isBlank()) return Tool.err("commandId fehlt");

        // A params value that is not a Map counts as no parameters. Entries with a null key or
        // value are dropped, keys are cast to String, and values become text through
        // String.valueOf, so {"count": 3} becomes count=3.
        Map<?, ?> params = args.get("params") instanceof Map<?, ?> m ? m : Map.of();
        Map<String, String> stringParams = new HashMap<>();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                stringParams.put((String) e.getKey(), String.valueOf(e.getValue()));
            }
        }

        // 1) Synchronous lookup on the UI thread: Command existence + enabled-state check.
        String precheck = UiSupport.uiCall(() -> {
            ICommandService cs = PlatformUI.getWorkbench()
                    .getService(ICommandService.class);
            if (cs == null) return "ERR kein ICommandService";
            Command command = cs.getCommand(commandId);
            if (command == null || !command.isDefined()) {
                return "ERR Befehl nicht definiert: " + commandId;
            }
            try {
                // isEnabled is wrapped because an enablement check can throw; any Throwable
                // becomes an ERR text instead of escaping uiCall.
                if (!command.isEnabled()) {
                    return "ERR Befehl ist aktuell nicht aktiviert (fehlende Auswahl/Kontext): "
                            + commandId + " — vorher eine passende Auswahl setzen oder anderes Command waehlen";
                }
            } catch (Throwable t) {
                return "ERR Command 'enabled'-Pruefung fehlgeschlagen: " + t;
            }
            return "OK";
        });
        // substring(4) strips the four-character "ERR " prefix, so "ERR kein ICommandService" is
        // reported as the error "kein ICommandService".
        if (precheck != null && precheck.startsWith("ERR ")) {
            return Tool.err(precheck.substring(4));
        }

        // 2) Asynchronous execute (command may open dialogs)
        UiSupport.uiAsyncQuiet(() -> {
            ICommandService cs = PlatformUI.getWorkbench()
                    .getService(ICommandService.class);
            if (cs == null) return null;
            // The command is fetched again here instead of reusing the one checked above, and it
            // is skipped without a message if it is no longer defined; the enabled check is not
            // repeated.
            Command command = cs.getCommand(commandId);
            if (command != null && command.isDefined()) {
                // Without parameters the no-argument ExecutionEvent is used; otherwise the event
                // carries the command and the string map, with no trigger and no application
                // context.
                ExecutionEvent event = stringParams.isEmpty()
                        ? new ExecutionEvent()
                        : new ExecutionEvent(command, stringParams, null, null);
                command.execute(event);
            }
            return null;
        });

        // handled and async are set to true whatever the command later does, so they only say that
        // the precheck passed and the run was handed to uiAsyncQuiet.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("commandId", commandId);
        out.put("handled", true);
        out.put("async", true);
        out.put("hint", "Command asynchron gestartet; Verlauf/Dialog erscheint in der IDE. Wirkung ggf. mit ide_editor_snapshot pruefen.");
        return Tool.okMap(out);
    }
}
