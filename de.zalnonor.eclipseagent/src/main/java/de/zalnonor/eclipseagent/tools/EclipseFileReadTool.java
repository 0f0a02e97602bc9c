/*
 * Reads a workspace file as UTF-8 text and returns a numbered window of its lines, together with
 * its absolute location and its total line count. execute rejects files that are missing, look
 * binary or are too large before it splits the text into lines.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;

/** Liest eine Datei aus dem Workspace (workspace-relativer Pfad). */
public final class EclipseFileReadTool implements Tool {

    @Override public String name() { return "file_read"; }

    @Override
    public String description() {
        return "Liest eine Textdatei aus dem Workspace. path = workspace-relativer "
               + "Pfad (z.B. 'demo/src/demo/Hello.java'), optional offset (Startzeile "
               + "1-basiert) und limit (max. Zeilen, Standard 500).";
    }

    @Override
    public Map<String, Object> parameters() {
        var properties = new LinkedHashMap<String, Object>();
        properties.put("path", Map.of("type", "string", "description", "Workspace-relativer Dateipfad"));
        properties.put("offset", Map.of("type", "number", "description", "Startzeile (1-basiert)"));
        properties.put("limit", Map.of("type", "number", "description", "Max. Zeilen"));
        return Map.of("type", "object",
            "properties", properties,
            "required", List.of("path"));
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String path = WorkspaceUtil.str(args.get("path"));
        if (path == null || path.isBlank()) return Tool.err("Parameter 'path' fehlt");
        IFile file = WorkspaceUtil.file(path);
        // A null handle and a file that does not exist both produce the same not-found error.
        if (file == null || !file.exists()) return Tool.err("Workspace-Datei nicht gefunden: " + path);
        String text = WorkspaceUtil.readUtf8(file);
        if (!WorkspaceUtil.isProbablyText(text)) {
            return Tool.err("Datei scheint binär zu sein: " + path);
        }
        // The limit counts characters of the already decoded text, so the whole file has been read
        // before this check.
        if (text.length() > 10 * 1024 * 1024) return Tool.err("Datei zu gross (>10 MB): " + path);
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits into three elements and
        // total_lines reports 3.
        String[] lines = text.split("\n", -1);
        // Offset and limit values below 1 are raised to 1.
        int offset = (int) Math.max(1, WorkspaceUtil.argLong(args, "offset", 1L));
        int limit = (int) Math.max(1, WorkspaceUtil.argLong(args, "limit", 500L));
        int from = Math.min(offset - 1, lines.length);
        int to = Math.min(from + limit, lines.length);
        var out = new StringBuilder();
        for (int i = from; i < to; i++) {
            out.append(i + 1).append('|').append(lines[i]).append('\n');
        }
        // An offset beyond the last line gives from == to, and the content is then only this
        // marker.
        if (to - from == 0) out.append("(leerer Bereich)\n");
        var result = new LinkedHashMap<String, Object>();
        result.put("path", path);
        result.put("absolute_path", file.getLocation() == null ? "?" : file.getLocation().toOSString());
        result.put("total_lines", lines.length);
        result.put("shown", to - from);
        result.put("content", out.toString());
        return Tool.okMap(result);
    }
}
