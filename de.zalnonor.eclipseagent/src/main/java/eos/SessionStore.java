/*
 * Stores each Session as a pretty-printed JSON file in the configured session directory, named
 * after its id. save, load and delete turn an id into a file name by replacing disallowed
 * characters. list scans the directory for session files while excluding known non-session JSON
 * files, and latest returns the first id of that list. save and list create the directory on
 * demand.
 */
package eos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Session-Persistierung: JSON-Datei pro Sitzung.
 */
public final class SessionStore {
    private final Path dir;
    private final Path memoryFile;

    public SessionStore(Config config) {
        this.dir = config.sessionDir();
        this.memoryFile = config.memoryPath();
    }

    public Path dir() { return dir; }

    /** Nur a-zA-Z0-9_.- erlaubt. */
    private Path fileFor(String id) {
        // Every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, so a/b:c maps to a_b_c.json; different ids such as a/b and a:b map to the
        // same file.
        String safe = id.replaceAll("[^a-zA-Z0-9_.-]", "_");
        return dir.resolve(safe + ".json");
    }

    public void ensureDir() throws IOException {
        Files.createDirectories(dir);
    }

    public void save(Session session) throws IOException {
        ensureDir();
        Files.writeString(fileFor(session.id()),
                MiniJson.writePretty(session.toJson()), StandardCharsets.UTF_8);
    }

    public Session load(String id) throws IOException {
        Path f = fileFor(id);
        // A missing file gives null rather than an exception.
        if (!Files.isRegularFile(f)) return null;
        Map<String, Object> obj = MiniJson.asMap(
                MiniJson.parse(Files.readString(f, StandardCharsets.UTF_8)));
        return Session.fromJson(obj);
    }

    public void delete(String id) throws IOException {
        Files.deleteIfExists(fileFor(id));
    }

    /** Alle Sitzungs-IDs (ohne .json), lexikographisch absteigend. */
    public List<String> list() throws IOException {
        // Creating the directory first means an empty or new store lists as empty instead of
        // failing.
        ensureDir();
        List<String> ids = new ArrayList<>();
        try (Stream<Path> st = Files.list(dir)) {
            // index.json, cron.json and the memory file live in the same directory but are not
            // sessions.
            st.filter(p -> p.toString().endsWith(".json")
                         && !p.getFileName().toString().equals("index.json"))
              .filter(p -> !p.getFileName().toString().equals("cron.json") && !p.equals(memoryFile))
              .forEach(p -> {
                  String name = p.getFileName().toString();
                  // The .json suffix is cut off, so the returned id is the sanitised file name,
                  // which may differ from the id stored inside the file.
                  ids.add(name.substring(0, name.length() - ".json".length()));
              });
        }
        // Reverse lexicographic order puts the highest-sorting id first, which latest relies on.
        ids.sort(Comparator.reverseOrder());
        return ids;
    }

    /** Erste Sitzungs-ID aus list(), sonst null. */
    public String latest() throws IOException {
        List<String> all = list();
        return all.isEmpty() ? null : all.get(0);
    }
}
