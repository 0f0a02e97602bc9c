/*
 * Returns a window of a UTF-8 text file as numbered lines, together with its total line count. The
 * path is resolved through the context and rejected unless it names a regular file of at most 10
 * MB. The file is then read whole before offset and limit pick the slice.
 */
package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.Tool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Text-Datei lesen, optional mit Zeilen-Offset und -Limit. */
public final class ReadFileTool implements Tool {

    @Override
    public String name() {
        return "read_file";
    }

    @Override
    public String description() {
        return "Liest eine Textdatei. path (absolut oder relativ zum Arbeitsverzeichnis), "
                + "optional offset (Startzeile, 1-basiert) und limit (max. Zeilen).";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("path", Map.of("type", "string", "description", "Dateipfad"));
        props.put("offset", Map.of("type", "number", "description", "Startzeile (1-basiert, Standard 1)"));
        props.put("limit", Map.of("type", "number", "description", "Max. Zeilen (Standard 500)"));
        return Map.of("type", "object", "properties", props, "required", List.of("path"));
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String pathArg = MiniJson.str(args.get("path"));
        if (pathArg == null || pathArg.isBlank()) {
            return Tool.err("Parameter 'path' fehlt");
        }
        Path file = ctx.resolve(pathArg);
        if (!Files.isRegularFile(file)) {
            return Tool.err("Datei nicht gefunden: " + file);
        }
        // 10 * 1024 * 1024 is 10,485,760 bytes. The check comes before readAllLines, which holds
        // the whole file in memory.
        if (Files.size(file) > 10 * 1024 * 1024) {
            return Tool.err("Datei zu gross fuer read_file (>10 MB): " + file);
        }
        // Bytes that are not valid UTF-8 make readAllLines throw, and the exception leaves
        // execute.
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // Both values are clamped to at least 1, so an offset of 0 or a negative limit acts as 1.
        int offset = Math.max(1, (int) MiniJson.lng(args, "offset", 1));
        int limit = Math.max(1, (int) MiniJson.lng(args, "limit", 500));
        int from = Math.min(offset - 1, lines.size());
        int to = Math.min(from + limit, lines.size());
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (int i = from; i < to; i++) {
            out.append(i + 1).append('|').append(lines.get(i)).append('\n');
            shown++;
        }
        if (shown == 0) {
            out.append("(leere Datei oder Bereich ausserhalb der Zeilen)\n");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("path", file.toString());
        result.put("total_lines", lines.size());
        result.put("shown", shown);
        result.put("content", out.toString());
        return Tool.okMap(result);
    }
}
