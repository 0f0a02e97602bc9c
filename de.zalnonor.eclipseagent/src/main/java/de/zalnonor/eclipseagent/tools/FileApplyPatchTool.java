/*
 * Applies a list of text edits to a workspace file in memory, returns a diff of the changes, and
 * writes the result only when the caller asked for it and the configuration allows it. execute
 * checks the path and the operations, decides whether the call creates a new file and reads the
 * current text. It passes that text to applyEdits, which runs the operations in order on a running
 * copy and returns the new text, the diff lines and a change count as an EditResult. Any invalid
 * operation throws IllegalArgumentException, which execute turns into an error, so nothing is
 * written from a partly applied list.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Wendet Edit-Operationen auf den AKTUELLEN Dateiinhalt an. Operationen:
 *   {"op":"create","text":"..."}                                     (nur als ERSTE op, nur fuer noch nicht existente Datei -> Datei wird angelegt)
 *   {"op":"replace","find":"...","replace":"..."}
 *   {"op":"insert_after_line","line":N,"text":"..."}
 *   {"op":"delete_lines","from":N,"to":M}
 *   {"op":"append","text":"..."}
 * apply=true wird NUR ausgefuehrt, wenn die Konfiguration 'allow_auto_apply' an ist.
 * Ohne apply=true liefert das Tool NUR einen Dry-Run-Diff (nicht schreibend).
 */
public final class FileApplyPatchTool implements Tool {

    @Override public String name() { return "file_apply_patch"; }

    @Override
    public String description() {
        return "Aendert oder ERZEUGT Textdateien im Workspace (vorsichtig, mit Schreibschutz-Gate). "
               + "path = workspace-relativer Pfad, operations = Liste von Edits "
               + "(replace/insert_after_line/delete_lines/append auf bestehende Datei, "
               + "ODER als ERSTE Operation {\"op\":\"create\",\"text\":\"...\"} um eine NEUE Datei "
               + "anzulegen, Eltern-Ordner werden automatisch erstellt), "
               + "apply = true/false (ohne apply nur Diff-Vorschau, mit apply nur wenn der Nutzer den Schreibschutz aktiviert hat). "
               + "Liefert immer einen Diff zur Kontrolle.";
    }

    @Override
    public Map<String, Object> parameters() {
        var properties = new LinkedHashMap<String, Object>();
        properties.put("path", Map.of("type", "string", "description", "Workspace-relativer Dateipfad"));
        properties.put("operations", Map.of("type", "array",
                "description", "Liste von Edit-Operationen, nacheinander auf den aktuellen "
                        + "Dateiinhalt angewendet. Exakte Formate je 'op' (JSON): "
                        + "{\"op\":\"replace\",\"find\":\"EXAKT VORHANDENER TEXT (eindeutig)\",\"replace\":\"NEUER TEXT\"}; "
                        + "{\"op\":\"insert_after_line\",\"line\":N,\"text\":\"...\"} (1-basiert); "
                        + "{\"op\":\"delete_lines\",\"from\":N,\"to\":M} (inklusiv, 1-basiert); "
                        + "{\"op\":\"append\",\"text\":\"...\"}; "
                        + "{\"op\":\"create\",\"text\":\"...\"} — NUR als ERSTE Operation, nur wenn die "
                        + "Datei NOCH NICHT existiert (Eltern-Ordner werden automatisch angelegt; "
                        + "text = kompletter Dateiinhalt). "
                        + "Bei replace MUSS 'find' den exakt vorhandenen Text enthalten — faellt "
                        + "'replace' weg, wird 'text' akzeptiert."));
        properties.put("apply", Map.of("type", "boolean",
                "description", "false = nur Vorschau (Standard), true = schreiben (nur mit aktivem Schreibschutz)"));
        return Map.of("type", "object",
            "properties", properties,
            "required", List.of("path", "operations"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String path = WorkspaceUtil.str(args.get("path"));
        if (path == null || path.isBlank()) return Tool.err("Parameter 'path' fehlt");
        var opsObj = args.get("operations");
        // The pattern match binds ops only for a List; any other value, or an empty list, is
        // rejected here.
        if (!(opsObj instanceof List<?> ops) || ops.isEmpty()) {
            return Tool.err("Parameter 'operations' fehlt/leer");
        }
        // Only a real Boolean true turns on writing; a missing value or the string "true" keeps
        // the call a preview.
        boolean apply = Boolean.TRUE.equals(args.get("apply"));

        IFile file = WorkspaceUtil.file(path);
        // Sonderfall: NEUE Datei anlegen mit einer 'create'-Operation als ERSTE op.
        boolean create = (file == null || !file.exists());
        // create is computed before this null check, but a null handle returns here, so the create
        // branch always has a usable file.
        if (file == null) return Tool.err("Ungültiger Pfad: " + path);
        if (create) {
            // A missing file may only proceed when the first operation is create; applyEdits later
            // enforces that create comes first and that the starting text is empty.
            boolean firstCreate = ops.get(0) instanceof Map<?, ?> first
                    && "create".equals(WorkspaceUtil.str(first.get("op")));
            if (!firstCreate) {
                return Tool.err("Workspace-Datei nicht gefunden: " + path
                        + " (neue Dateien nur via erster Operation {\"op\":\"create\",\"text\":\"...\"} anlegbar)");
            }
        }
        // A new file starts from "", which lets the create operation's empty-text check pass and
        // makes lines_before 1, because splitting "" yields one element.
        String original = create ? "" : WorkspaceUtil.readUtf8(file);
        // The binary check applies only to existing content.
        if (!create && !WorkspaceUtil.isProbablyText(original)) {
            return Tool.err("Datei scheint binär zu sein: " + path);
        }

        // in-memory anwenden
        final EditResult edit;
        // All edits work on a copy, so a failure in any operation discards the earlier ones and
        // the message names the operation and the reason.
        try {
            edit = applyEdits(original, ops);
        } catch (IllegalArgumentException e) {
            return Tool.err("Patch ungültig: " + e.getMessage());
        }
        if (edit.changed == 0) {
            return Tool.err("Patch ergab keine Aenderung (find-Text nicht gefunden o.ä.)");
        }

        // The configuration is read after the patch has been computed, so even a refused write can
        // return the full diff.
        boolean allowed = ctx.config().getBool("allow_auto_apply", false);
        // A write request while allow_auto_apply is off still returns an ok result, with
        // written=false, a reason and the diff.
        if (apply && !allowed) {
            var out = new LinkedHashMap<String, Object>();
            out.put("written", false);
            out.put("created", false);
            out.put("reason", "Schreibschutz aktiv: 'allowAutoApply' ist aus. Setze die "
                    + "Praeferenz 'Eclipse-Agent -> Schreibschutz' (oder nutze apply=false), um zu schreiben.");
            out.put("file", path);
            out.put("diff", edit.diff);
            return Tool.okMap(out);
        }

        // With apply=false no file is touched, and the code falls through to the same report with
        // written=false.
        if (apply && allowed) {
            // Workspace-Ressource schreiben bzw. anlegen
            if (create) WorkspaceUtil.createFile(file, edit.newText);
            else WorkspaceUtil.writeFile(file, edit.newText);
        }

        var out = new LinkedHashMap<String, Object>();
        out.put("written", apply && allowed);
        // created is true only when a new file was actually written.
        out.put("created", create && apply && allowed);
        out.put("file", path);
        out.put("changes", edit.changed);
        // Both counts split with -1, so a trailing newline counts as an extra line: "a\nb\n" gives
        // 3.
        out.put("lines_before", original.split("\n", -1).length);
        out.put("lines_after", edit.newText.split("\n", -1).length);
        out.put("diff", edit.diff);
        return Tool.okMap(out);
    }

    /* ===================================================================== */
    /*  Patch-Engine (in-memory)                                             */
    /* ===================================================================== */

    private record EditResult(String newText, String diff, int changed) {}

    @SuppressWarnings("unchecked")
    private EditResult applyEdits(String original, List<?> ops) {
        StringBuilder diff = new StringBuilder();
        String text = original;
        int changed = 0;
        for (Object editObj : ops) {
            if (!(editObj instanceof Map<?, ?> raw)) {
                throw new IllegalArgumentException("Edit ist kein Objekt: " + editObj);
            }
            // Keys are converted with String.valueOf, so lookups by "op", "find" or "text" work
            // whatever key type the map came with.
            Map<String, Object> edit = asStringMap(raw);
            String op = WorkspaceUtil.str(edit.get("op"));
            if (op == null) throw new IllegalArgumentException("Edit ohne 'op'");
            switch (op) {
                case "create" -> {
                    // Datei-Anlage: nur als ERSTE Operation, nur wenn der Ausgangsstand leer ist.
                    String createText = WorkspaceUtil.str(edit.get("text"));
                    if (createText == null) throw new IllegalArgumentException("create: 'text' fehlt");
                    // changed counts the operations that already succeeded, so a create anywhere
                    // but first fails.
                    if (changed > 0) throw new IllegalArgumentException("create: muss ERSTE Operation sein");
                    // An existing non-empty file makes create fail even when it is the first
                    // operation.
                    if (!text.isEmpty()) throw new IllegalArgumentException("create: Datei existiert bereits — zum Aendern replace/append nutzen");
                    // A final newline is added if missing, and the diff skips empty lines, so the
                    // empty element after that newline adds no "+" line.
                    if (!createText.endsWith("\n")) createText = createText + "\n";
                    text = createText;
                    for (String l : createText.split("\n", -1)) {
                        if (!l.isEmpty()) diff.append('+').append(l).append('\n');
                    }
                    changed++;
                }
                case "replace" -> {
                    String find = WorkspaceUtil.str(edit.get("find"));
                    if (find == null || find.isEmpty()) {
                        throw new IllegalArgumentException("replace: 'find' fehlt — siehe Tool-Beschreibung");
                    }
                    // Fehlt 'replace', wird ersatzweise 'text' akzeptiert.
                    String repl = WorkspaceUtil.str(edit.get("replace"));
                    if (repl == null) {
                        repl = WorkspaceUtil.str(edit.get("text"));
                    }
                    if (repl == null) {
                        throw new IllegalArgumentException("replace: 'replace' (oder 'text') fehlt — siehe Tool-Beschreibung");
                    }
                    // With a start index of 0 this is simply the first occurrence.
                    int at = indexOfNth(text, find, 0);
                    if (at < 0) throw new IllegalArgumentException("replace: find-Text nicht vorhanden");
                    // Existence is tested first, so a missing text and an ambiguous text get
                    // separate messages. Counting is non-overlapping: "aaa" with find "aa" counts
                    // 1.
                    if (countOccurrences(text, find) > 1) {
                        throw new IllegalArgumentException("replace: find-Text "
                                + countOccurrences(text, find) + "x vorhanden (nicht eindeutig) — mehr Kontext angeben");
                    }
                    // victim is exactly the matched text; the diff then lists its lines with "-"
                    // and the replacement lines with "+".
                    String victim = text.substring(at, at + find.length());
                    text = text.substring(0, at) + repl + text.substring(at + find.length());
                    appendDiffLines(diff, victim, repl);
                    changed++;
                }
                case "insert_after_line" -> {
                    // The default of -1 makes a missing line value fail the >=1 check below.
                    long line = WorkspaceUtil.lng(edit.get("line"), -1);
                    String insText = WorkspaceUtil.str(edit.get("text"));
                    if (line < 1 || insText == null) {
                        throw new IllegalArgumentException("insert_after_line: line>=1 und text noetig");
                    }
                    String[] lines = text.split("\n", -1);
                    if (line > lines.length) {
                        throw new IllegalArgumentException("insert_after_line: Zeile " + line
                                + " > Dateizeilen " + lines.length);
                    }
                    var rebuilt = new StringBuilder();
                    // A "\n" is appended after every element, including the trailing empty one,
                    // which produces one newline too many; the check after the loop strips it. Example: "a\nb\n"
                    // with line 1 and "x" builds "a\nx\nb\n\n", which becomes "a\nx\nb\n". Input
                    // without a final newline, "a\nb", ends up as "a\nx\nb\n".
                    for (int i = 0; i < lines.length; i++) {
                        rebuilt.append(lines[i]).append('\n');
                        // line is already checked to be in range, so this branch runs exactly once
                        // and changed rises by one.
                        if (i == line - 1) {
                            rebuilt.append(insText).append('\n');
                            changed++;
                        }
                    }
                    String t = rebuilt.toString();
                    if (t.endsWith("\n\n")) t = t.substring(0, t.length() - 1);
                    // The inserted text is prefixed with "+" once, as a whole.
                    diff.append("+").append(insText).append('\n');
                    text = t;
                }
                case "delete_lines" -> {
                    long from = WorkspaceUtil.lng(edit.get("from"), -1);
                    long to = WorkspaceUtil.lng(edit.get("to"), -1);
                    // from and to are 1-based and inclusive, and to must not be smaller than from.
                    if (from < 1 || to < from) {
                        throw new IllegalArgumentException("delete_lines: from>=1 und to>=from");
                    }
                    String[] lines = text.split("\n", -1);
                    // to may equal lines.length, which includes the empty element after a trailing
                    // newline.
                    if (to > lines.length) {
                        throw new IllegalArgumentException("delete_lines: bis " + to
                                + " > Dateizeilen " + lines.length);
                    }
                    var rebuilt = new StringBuilder();
                    // A newline is appended after each kept element and one is stripped at the
                    // end. Trace: "a\nb\nc\n" splits into a, b, c and ""; deleting 2..2 builds
                    // "a\nc\n\n", and the strip gives "a\nc\n", which keeps the trailing newline.
                    for (int i = 0; i < lines.length; i++) {
                        if (i >= from - 1 && i <= to - 1) {
                            diff.append("-").append(lines[i]).append('\n');
                        } else {
                            rebuilt.append(lines[i]).append('\n');
                        }
                    }
                    String t = rebuilt.toString();
                    if (t.endsWith("\n")) t = t.substring(0, t.length() - 1);
                    text = t;
                    changed++;
                }
                case "append" -> {
                    String appText = WorkspaceUtil.str(edit.get("text"));
                    if (appText == null) throw new IllegalArgumentException("append: 'text' fehlt");
                    // A separator is added only when one is missing: "a" plus "b" becomes
                    // "a\nb\n", while "a\n" plus "b" becomes "a\nb\n" as well.
                    if (!text.endsWith("\n")) text = text + "\n";
                    text = text + appText + "\n";
                    diff.append("+").append(appText).append('\n');
                    changed++;
                }
                default -> throw new IllegalArgumentException("Unbekannte op: " + op);
            }
        }
        // strip trims whitespace at both ends of the diff as a whole, including its last newline.
        return new EditResult(text, diff.toString().strip(), changed);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asStringMap(Map<?, ?> raw) {
        var map = new LinkedHashMap<String, Object>();
        for (var e : raw.entrySet()) map.put(String.valueOf(e.getKey()), e.getValue());
        return map;
    }

    private static int indexOfNth(String text, String find, int from) {
        return text.indexOf(find, from);
    }

    private static int countOccurrences(String text, String find) {
        int count = 0, idx = 0;
        while ((idx = text.indexOf(find, idx)) >= 0) {
            count++;
            // Advancing by the length of find makes the count non-overlapping; Math.max(1, ...)
            // keeps the loop moving for an empty find, which replace already rejects.
            idx += Math.max(1, find.length());
        }
        return count;
    }

    private static void appendDiffLines(StringBuilder diff, String removed, String added) {
        // Splitting with -1 keeps empty pieces, so a removed text that ends in a newline also adds
        // a bare "-" line.
        if (removed != null) {
            for (String l : removed.split("\n", -1)) diff.append('-').append(l).append('\n');
        }
        if (added != null) {
            for (String l : added.split("\n", -1)) diff.append('+').append(l).append('\n');
        }
    }
}
