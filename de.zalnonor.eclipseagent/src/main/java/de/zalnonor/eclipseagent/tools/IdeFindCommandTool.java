package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Resolves a *menu label / human name* (e.g. "Preferences", "Alle speichern",
 * "Neue Perspektive") to the best matching registered Eclipse command via
 * {@link org.eclipse.ui.commands.ICommandService#getDefinedCommands()} and —
 * if {@code execute=true} — executes it directly.

 * This makes "do what the menu says" robust without the agent needing to know
 * Command IDs.
 *
 * Scoring (case-insensitive):
 *  - exact match of the command name: 5
 *  - name contains the search term: 3
 *  - search term contains the name: 1 (only if name length >= 3)
 *  - search term starts with a word of the name (length >= 3): +2
 *  - substring in the ID (after a dot or anywhere): 4 / 2
 *  - match in the category: 1
 *
 * Requires UI thread (uiCall for collection, uiAsyncQuiet for execution).
 */
public final class IdeFindCommandTool implements Tool {

    @Override
    public String name() {
        return "ide_find_command";
    }

    @Override
    public String description() {
        return "Findet einen Eclipse-UI-Befehl ueber den MENU-LABEL (Name), z.B. 'Preferences', "
                + "'Alle speichern', 'Neue Perspektive'. Loest den Namen gegen den Command-Katalog "
                + "auf und fuehrt den besten Treffer direkt aus (execute=true) ODER liefert nur "
                + "Kandidaten (execute=false). Wenn execute und der beste Treffer eindeutig "
                + "genug ist (Score>=2), wird er ausgefuehrt und das Ergebnis zurueckgegeben; "
                + "sonst Kandidatenliste. Damit funktioniert 'mach was das Menue sagt', ohne dass "
                + "der Agent Command-IDs kennen muss.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("label", Map.of("type", "string",
                "description", "Menu-Label / Name des Befehls, z.B. 'Preferences', 'Alle speichern'"));
        props.put("execute", Map.of("type", "boolean",
                "description", "Besten Treffer ausfuehren (Default true). false = nur Kandidatenliste"));
        return Map.of("type", "object", "properties", props, "required", List.of("label"));
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String label = WorkspaceUtil.str(args.get("label"));
        if (label == null || label.isBlank()) return Tool.err("label fehlt");
        // Execution is on unless the value reads "false" in any case; Boolean false works, but
        // "no" or "0" still execute.
        boolean execute = !"false".equalsIgnoreCase(String.valueOf(args.getOrDefault("execute", "true")));

        // Catalogue lookup + matching on the UI thread
        Object result = UiSupport.uiCall(() -> {
            ICommandService cs = PlatformUI.getWorkbench()
                    .getService(ICommandService.class);
            if (cs == null) return "ERR kein ICommandService";

            // Each entry holds {score, command}; commands scoring 0 are left out.
            List<Object[]> scored = new ArrayList<>();
            for (Command c : cs.getDefinedCommands()) {
                String name = IdeListCommandsTool.safeName(c);
                int s = score(label, name, c.getId(), IdeListCommandsTool.safeCategory(c));
                if (s > 0) scored.add(new Object[]{s, c});
            }
            // Highest score first; ties are ordered by name with case-sensitive string comparison.
            scored.sort(Comparator
                    .comparingInt((Object[] a) -> (Integer) a[0]).reversed()
                    .thenComparing(a -> IdeListCommandsTool.safeName((Command) a[1])));

            // With execute=true and a best score >= 2, hand the best match back for execution.
            if (execute && !scored.isEmpty() && (Integer) scored.get(0)[0] >= 2) {
                Command best = (Command) scored.get(0)[1];
                // As in ide_execute_command, a command without an active handler or not enabled
                // is reported instead of being started.
                if (!best.isHandled() || !best.isEnabled()) {
                    return "ERR Befehl '" + IdeListCommandsTool.safeName(best) + "' (" + best.getId()
                            + ") ist aktuell nicht ausfuehrbar (kein aktiver Handler oder nicht aktiviert)";
                }
                // An Object[] starting with "RUN" tells the caller to execute, while a List means
                // candidates.
                return new Object[]{"RUN", best}; // marker
            }
            return scored;
        });
        if (result == null) return Tool.err("Aufloesung fehlgeschlagen");
        if (result instanceof String s && s.startsWith("ERR ")) return Tool.err(s.substring(4));
        if (result instanceof Object[] a && "RUN".equals(a[0])) {
            Command best = (Command) a[1];
            String id = best.getId();
            String name = IdeListCommandsTool.safeName(best);
            // Scheduled without waiting, so the reply reports the start rather than the outcome,
            // and no parameters are passed to the command.
            UiSupport.uiAsyncQuiet(() -> { best.execute(new ExecutionEvent()); return null; });
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("commandId", id);
            out.put("name", name);
            out.put("matched_label", label);
            out.put("executed", true);
            out.put("handled", true);
            out.put("async", true);
            out.put("hint", "Command asynchron gestartet; Dialog/Verlauf erscheint in der IDE.");
            return Tool.okMap(out);
        }
        @SuppressWarnings("unchecked")
        List<Object[]> scored = (List<Object[]>) result;
        return candidates(scored, label);
    }

    /** Executes the given command synchronously and reports its result. */
    static String executeCommand(ICommandService cs, Command c, String label) throws Exception {
        Object r = c.execute(new ExecutionEvent());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("commandId", c.getId());
        out.put("name", IdeListCommandsTool.safeName(c));
        out.put("matched_label", label);
        out.put("handled", true);
        // A null result is reported as the string "null".
        out.put("result", r == null ? "null" : String.valueOf(r));
        return Tool.okMap(out);
    }

    private static String candidates(List<Object[]> scored, String label) {
        List<Map<String, Object>> cand = new ArrayList<>();
        int n = 0;
        for (Object[] a : scored) {
            // At most the ten best candidates are returned.
            if (n >= 10) break;
            Command c = (Command) a[1];
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("score", a[0]);
            row.put("id", c.getId());
            row.put("name", IdeListCommandsTool.safeName(c));
            row.put("category", IdeListCommandsTool.safeCategory(c));
            cand.add(row);
            n++;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("label", label);
        out.put("executed", false);
        out.put("candidates", cand);
        out.put("hint", "Weiter mit ide_execute_command {\"commandId\":\"<id>\"} oder ide_find_command mit anderem Label");
        return Tool.okMap(out);
    }

    /**
     * Example: label "Save All" against name "Save All" with id "org.eclipse.ui.file.saveAll"
     * scores 5 for the exact name plus 2 for the word prefix "save", which is 7; the ID adds
     * nothing because the normalized query contains a space.
     */
    static int score(String q, String name, String id, String category) {
        String qn = norm(q);
        String nn = norm(name);
        String in = norm(id);
        String cn = norm(category);
        // With neither a name nor an ID to compare, the command never qualifies.
        if (nn.isEmpty() && in.isEmpty()) return 0;
        int s = 0;
        if (!nn.isEmpty()) {
            // Only one of the exact, contains or contained checks applies per name.
            if (nn.equals(qn)) s += 5;
            else if (nn.contains(qn)) s += 3;
            else if (qn.contains(nn) && nn.length() >= 3) s += 1;
            // word prefix
            for (String w : nn.split("\\s+")) {
                if (w.length() >= 3 && qn.startsWith(w)) { s += 2; break; }
            }
        }
        if (!in.isEmpty()) {
            // A match right after a dot means the query starts an ID segment.
            if (in.endsWith("." + qn) || in.contains("." + qn)) s += 4;
            else if (in.contains(qn)) s += 2;
        }
        if (!cn.isEmpty() && cn.equals(qn)) s += 1;
        return s;
    }

    static String norm(String s) {
        if (s == null) return "";
        // Locale.ROOT keeps lowercasing independent of the default locale; runs of whitespace
        // collapse to one space, so " Save   All " becomes "save all".
        return s.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
