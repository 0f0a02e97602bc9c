/*
 * Implements the list_files agent tool. execute lists the direct children of one directory,
 * without recursion, each with name, type and size. It sorts them newest first by modification
 * time and returns at most max of them, together with the resolved path and the number shown. A
 * path that is not a directory yields an error result.
 */
package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.Tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** list_files — Verzeichnis-Inhalt (Dateien + Unterordner) */
public final class ListFilesTool implements Tool {

    public String name() { return "list_files"; }

    public String description() {
        return "Listet den Inhalt eines Verzeichnisses (Dateien + Ordner), sortiert nach "
            + "Aenderungszeit (neueste zuerst). path optional, Standard: Arbeitsverzeichnis. "
            + "max max. Eintraege.";
    }

    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("path", Map.of("type", "string",
                "description", "Verzeichnispfad (Standard: Arbeitsverzeichnis)"));
        props.put("max", Map.of("type", "number", "description", "Max. Eintraege (Standard 200)"));
        return Map.of("type", "object", "properties", props);
    }

    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String p = MiniJson.str(args.get("path"));
        // No path means the working directory; a given path is passed to ctx.resolve.
        Path dir = (p == null || p.isBlank()) ? ctx.workdir() : ctx.resolve(p);
        if (!Files.isDirectory(dir)) return Tool.err("Kein Verzeichnis: " + dir);
        // A zero or negative max is raised to 1.
        int max = Math.max(1, (int) MiniJson.lng(args, "max", 200));

        List<Map<String, Object>> entries = new ArrayList<>();
        // Modification time per name, read once so the sort compares fixed values.
        Map<Object, Long> modified = new HashMap<>();
        try (var st = Files.list(dir)) {
            st.forEach(pth -> {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("name", pth.getFileName().toString());
                // Keyed by name, which is unique within one directory. File.lastModified gives 0
                // when the time cannot be read, so such entries sort last.
                modified.put(e.get("name"), pth.toFile().lastModified());
                e.put("type", Files.isDirectory(pth) ? "dir" : "file");
                long sz = 0;
                // Directories, and files whose size cannot be read, report 0 bytes.
                try { if (Files.isRegularFile(pth)) sz = Files.size(pth); } catch (Exception ignored) {}
                e.put("bytes", sz);
                entries.add(e);
            });
        }
        // Orders entries by modification time, newest first, so the cut to max drops the oldest.
        entries.sort((a, b) -> {
            long ma = modified.get(a.get("name")), mb = modified.get(b.get("name"));
            return Long.compare(mb, ma);
        });
        // subList is a view on the sorted list; count reports the entries shown, not the total in
        // the directory.
        List<Map<String, Object>> shown = entries.size() > max ? entries.subList(0, max) : entries;

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", dir.toString());
        m.put("count", shown.size());
        m.put("entries", shown);
        return Tool.okMap(m);
    }
}
