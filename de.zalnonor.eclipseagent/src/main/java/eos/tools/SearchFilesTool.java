/*
 * Greps a directory tree for a regular expression. execute compiles the pattern and walks from the
 * requested path or the context's workdir. It keeps regular files whose name matches the optional
 * glob and reads each as UTF-8. Every matching line is recorded as relative path, line number and
 * trimmed text, and the walk stops once limit hits are collected.
 */
package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.Tool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Rekursive Volltextsuche (grep-artig) mit Regex in Dateiinhalten. */
public final class SearchFilesTool implements Tool {

    @Override
    public String name() {
        return "search_files";
    }

    @Override
    public String description() {
        return "Durchsucht Dateien rekursiv nach einem Regex-Muster (Inhaltssuche). "
                + "pattern (Regex), path (Standard: Arbeitsverzeichnis), file_glob (optional, z.B. *.java), "
                + "limit (max. Treffer). Liefert Datei:Zeile:Treffer.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("pattern", Map.of("type", "string", "description", "Regex-Muster"));
        props.put("path", Map.of("type", "string", "description", "Startverzeichnis (Standard: Arbeitsverzeichnis)"));
        props.put("file_glob", Map.of("type", "string", "description", "Datei-Filter, z.B. *.java"));
        props.put("limit", Map.of("type", "number", "description", "Max. Treffer (Standard 50)"));
        return Map.of("type", "object", "properties", props, "required", List.of("pattern"));
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String patternArg = MiniJson.str(args.get("pattern"));
        if (patternArg == null || patternArg.isBlank()) {
            return Tool.err("Parameter 'pattern' fehlt");
        }
        // An invalid regex throws PatternSyntaxException here, which leaves execute as an
        // exception rather than a Tool.err result.
        Pattern pattern = Pattern.compile(patternArg);
        String pathArg = MiniJson.str(args.get("path"));
        Path root = (pathArg == null || pathArg.isBlank()) ? ctx.workdir() : ctx.resolve(pathArg);
        String glob = MiniJson.str(args.get("file_glob"));
        // The glob is applied to the file name alone, as the matcher call below shows. So *.java
        // matches at any depth, while a glob with a directory part never matches.
        PathMatcher matcher = glob == null ? null
                : root.getFileSystem().getPathMatcher("glob:" + glob);
        int limit = Math.max(1, (int) MiniJson.lng(args, "limit", 50));

        List<String> hits = new ArrayList<>();
        // Files.walk is lazy and does not follow symbolic links by default. Stopping at the limit
        // ends the walk early, and try-with-resources closes the stream.
        try (Stream<Path> walk = Files.walk(root)) {
            var it = walk.iterator();
            while (it.hasNext() && hits.size() < limit) {
                Path entry = it.next();
                if (!Files.isRegularFile(entry)) {
                    continue;
                }
                if (matcher != null && !matcher.matches(entry.getFileName())) {
                    continue;
                }
                // readAllLines fails before any line is tested, so an undecodable file adds no
                // hits at all.
                try {
                    List<String> lines = Files.readAllLines(entry, StandardCharsets.UTF_8);
                    for (int i = 0; i < lines.size() && hits.size() < limit; i++) {
                        if (pattern.matcher(lines.get(i)).find()) {
                            hits.add(root.relativize(entry) + ":" + (i + 1) + ":" + lines.get(i).trim());
                        }
                    }
                } catch (Exception ignored) {
                    // Binaere/nicht lesbare Dateien ueberspringen
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pattern", patternArg);
        result.put("root", root.toString());
        result.put("hits", hits);
        return Tool.okMap(result);
    }
}
