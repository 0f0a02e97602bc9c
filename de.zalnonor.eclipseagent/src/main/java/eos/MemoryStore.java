package eos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistent fact store, one JSON file on disk.
 *
 * Entries are kept in insertion order. The {@code target} field is informational
 * so the model knows where it came from; the file itself is the only backing store.
 */
public final class MemoryStore {
    private final Path path;

    public record Entry(String id, String text, String target, String updatedAt) {}

    private List<Map<String, Object>> entries = new ArrayList<>();

    public MemoryStore(Config config) {
        this.path = config.memoryPath();
        load();
    }

    public Path path() { return path; }

    private void load() {
        if (!Files.isRegularFile(path)) return;
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            Object parsed = MiniJson.parse(text);
            if (parsed instanceof List<?> l) {
                for (Object o : l) if (o instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> cast = (Map<String, Object>) m;
                    entries.add(cast);
                }
            }
        } catch (Exception e) {
            // The unreadable file is moved aside, so the next persist does not overwrite it.
            Path aside = path.resolveSibling(path.getFileName() + ".unlesbar");
            try { Files.move(path, aside, StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
            System.err.println("Memory: Datei nicht lesbar -> beiseitegelegt als " + aside
                    + ", leer starten (" + e.getMessage() + ")");
        }
    }

    private void persist() {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(path, MiniJson.writePretty(entries), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("Memory: persistieren fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Returns all stored entries in insertion order. */
    public List<Map<String, Object>> all() { return entries; }

    /** Returns just the non-blank texts. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : entries) {
            String t = MiniJson.str(e, "text");
            if (t != null && !t.isBlank()) out.add(t);
        }
        return out;
    }

    /** Append a new entry. Returns the entry id. */
    public String add(String text, String target) {
        String id = "mem_" + Instant.now().toEpochMilli() + "_" + (entries.size() + 1);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("text", text);
        entry.put("target", target == null ? "memory" : target);
        entry.put("updated_at", Instant.now().toString());
        entries.add(entry);
        persist();
        return id;
    }

    /** Replace the text of the first entry whose text contains {@code search}. */
    public boolean replace(String search, String replacement) {
        for (int i = 0; i < entries.size(); i++) {
            String t = MiniJson.str(entries.get(i), "text");
            if (t != null && t.contains(search)) {
                entries.get(i).put("text", replacement);
                entries.get(i).put("updated_at", Instant.now().toString());
                persist();
                return true;
            }
        }
        return false;
    }

    /** Remove every entry whose text contains {@code needle} OR whose id matches. */
    public boolean remove(String needle) {
        boolean removed = entries.removeIf(e -> {
            String t = MiniJson.str(e, "text");
            String id = MiniJson.str(e, "id");
            return (t != null && t.contains(needle))
                    || (id != null && id.equals(needle));
        });
        if (removed) persist();
        return removed;
    }

    /** Approximate character count of all entries (for diagnostics). */
    public long chars() {
        long n = 0;
        for (String t : texts()) n += t.length();
        return n;
    }
}
