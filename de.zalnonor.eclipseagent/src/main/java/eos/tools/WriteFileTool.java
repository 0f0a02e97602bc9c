/*
 * Replaces a text file's content with the given string as UTF-8, creating missing parent
 * directories first. It reports the resolved path and the resulting size in bytes.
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

/** Text-Datei schreiben oder ueberschreiben. */
public final class WriteFileTool implements Tool {

    @Override
    public String name() {
        return "write_file";
    }

    @Override
    public String description() {
        return "Schreibt/content einer Textdatei (ersetzt den Inhalt vollstaendig), legt fehlende Verzeichnisse an. "
                + "Achtung: ueberschreibt ohne Rueckfrage.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("path", Map.of("type", "string", "description", "Dateipfad"));
        props.put("content", Map.of("type", "string", "description", "Vollstaendiger neuer Inhalt"));
        return Map.of("type", "object", "properties", props, "required", List.of("path", "content"));
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String pathArg = MiniJson.str(args.get("path"));
        String content = MiniJson.str(args.get("content"));
        if (pathArg == null || pathArg.isBlank()) {
            return Tool.err("Parameter 'path' fehlt");
        }
        // Missing content writes an empty file rather than failing, which truncates any existing
        // content.
        if (content == null) {
            content = "";
        }
        Path file = ctx.resolve(pathArg);
        // toAbsolutePath gives a bare name such as notes.txt a parent. createDirectories does
        // nothing when that parent already exists.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The default options create the file, or truncate an existing one, before writing.
        Files.writeString(file, content, StandardCharsets.UTF_8);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("path", file.toString());
        // The size is read back from disk, so it counts encoded bytes: "ä" is 1 character but 2
        // bytes.
        result.put("bytes", Files.size(file));
        return Tool.okMap(result);
    }
}
