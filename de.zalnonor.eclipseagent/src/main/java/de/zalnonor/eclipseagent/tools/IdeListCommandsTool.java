/*
 * Lists the workbench's defined commands, each with ID, display name, category, description and
 * parameter names, optionally narrowed by a case-insensitive substring filter. execute walks
 * ICommandService.getDefinedCommands inside uiCall and builds each row through the static safe*
 * helpers and paramNames. These helpers turn missing or failing lookups into fallback values
 * instead of errors. IdeFindCommandTool reuses safeName and safeCategory for its scoring and
 * result rows.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.commands.Category;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.IParameter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Listet alle registrierten Eclipse-UI-Befehle (Commands) mit Name, ID,
 * Kategorie, Beschreibung und Parameter — das Fundament, damit der Agent ALLE
 * Menue-Aktionen der IDE abdeckt (das Hauptmenue speist sich genau aus diesen
 * Commands).

 * Optionaler Filter filtert case-insensitiv ueber Name + ID + Kategorie.
 * Ausfuehren eines Commands: {@code ide_execute_command} mit der {@code commandId}.

 * Achtung: Requires {@code uiCall} (UI thread); limit caps the number of returned
 * commands, total counts all matches.
 */
public final class IdeListCommandsTool implements Tool {

    @Override
    public String name() {
        return "ide_list_commands";
    }

    @Override
    public String description() {
        return "Listet die registrierten Eclipse-UI-Commands (Name, ID, Kategorie, Beschreibung, "
                + "Parameter). Das Haupt-Menue und die Toolbars speisen sich aus genau diesen "
                + "Commands — damit deckt der Agent ALLE Menueaktionen der IDE ab. Optional "
                + "filter (Substring auf Name/ID/Kategorie, case-insensitiv, z.B. 'save', "
                + "'view', 'perspective'). Ergebnis: commands[], total, limit. Ausfuehren: "
                + "ide_execute_command mit der gefundenen commandId.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("filter", Map.of("type", "string",
                "description", "Optionaler Filter (Substring auf Name/ID/Kategorie, case-insensitiv). Ohne Filter: alle."));
        props.put("limit", Map.of("type", "number",
                "description", "Optional, maximal zurückgegebene Commands (Default 200, hoch genug fuer Voll-Liste mit Filter)."));
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String filter = WorkspaceUtil.str(args.get("filter"));
        // limit defaults to 200 and is narrowed to int. A zero or negative limit yields an empty
        // commands list, while total still counts every match.
        int limit = (int) WorkspaceUtil.lng(args.get("limit"), 200L);
        // The filter is lowercased once here, so contains only has to lowercase the candidate
        // text. A null or whitespace-only filter becomes "" and matches every command.
        String f = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return UiSupport.uiCall(() -> {
            ICommandService cs = PlatformUI.getWorkbench().getService(ICommandService.class);
            if (cs == null) return Tool.err("kein ICommandService");
            List<Map<String, Object>> out = new ArrayList<>();
            int total = 0;
            for (Command c : cs.getDefinedCommands()) {
                String id = c.getId();
                String name = safeName(c);
                String cat = safeCategory(c);
                if (f.isEmpty()
                        || contains(id, f) || contains(name, f) || contains(cat, f)) {
                    total++;
                    // Rows are taken in catalogue order until limit is reached. With 300 matches
                    // and limit 200, the reply holds total 300 but only the first 200 matched
                    // commands.
                    if (out.size() < limit) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", id);
                        row.put("name", name);
                        row.put("category", cat);
                        row.put("description", safeDesc(c));
                        row.put("params", paramNames(c));
                        out.add(row);
                    }
                }
            }
            // Sorting happens after truncation, so it orders only the rows kept, by name ignoring
            // case, not the whole matching set.
            out.sort((a, b) -> String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name"))));
            Map<String, Object> res = new LinkedHashMap<>();
            res.put("commands", out);
            res.put("total", total);
            res.put("limit", limit);
            res.put("hint", "Ausfuehren mit ide_execute_command {\"commandId\":\"<id>\"}");
            return Tool.okMap(res);
        });
    }

    /**
     * Falls back to the ID when the name is null, blank or cannot be read, for example when
     * getName throws for an undefined command.
     */
    static String safeName(Command c) {
        try {
            String n = c.getName();
            return n == null || n.isBlank() ? c.getId() : n;
        } catch (Exception e) {
            return c.getId();
        }
    }

    /**
     * Prefers the category name, then the category ID, and gives "" when there is no category or
     * reading it fails.
     */
    static String safeCategory(Command c) {
        try {
            Category cat = c.getCategory();
            if (cat == null) return "";
            String n = cat.getName();
            return n == null ? (cat.getId() == null ? "" : cat.getId()) : n;
        } catch (Exception e) {
            return "";
        }
    }

    static String safeDesc(Command c) {
        try {
            String d = c.getDescription();
            return d == null ? "" : d;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each non-null parameter contributes its name, or its ID when the name is null or blank. An
     * exception while reading stops the loop and keeps the names collected so far, possibly none.
     */
    static List<String> paramNames(Command c) {
        List<String> out = new ArrayList<>();
        try {
            for (IParameter p : c.getParameters()) {
                if (p != null) {
                    String name = p.getName();
                    if (name == null || name.isBlank()) name = p.getId();
                    out.add(name);
                }
            }
        } catch (Exception ignore) {
            // ignore
        }
        return out;
    }

    /**
     * Null-safe match; f must already be lowercased by the caller.
     */
    private static boolean contains(String s, String f) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(f);
    }
}
