/*
 * Keeps cron jobs in memory as a list of insertion-ordered maps and writes the whole list to
 * cron.json in the given directory after each change. The list returned by all and the maps
 * returned by get are the live objects, so keys the scheduler puts on them reach every later
 * reader. Keys starting with "_" stay in memory only, since save strips them.
 */
package eos.cron;

import eos.MiniJson;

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
 * Cron-Jobs persistiert in cron.json (Feld-Reihenfolge bleibt erhalten)
 */
public final class JobStore {

    private final Path file;
    private final List<Map<String, Object>> jobs = new ArrayList<>();

    public JobStore(Path dir) {
        this.file = dir.resolve("cron.json");
        load();
    }

    public Path file() { return file; }

    /**
     * A missing file leaves the store empty. Only a top-level JSON array is read, and its elements
     * that are not objects are skipped.
     */
    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            Object o = MiniJson.parse(Files.readString(file, StandardCharsets.UTF_8));
            if (o instanceof List<?> list)
                for (Object x : list) if (x instanceof Map<?, ?> m) jobs.add((Map<String, Object>) m);
        } catch (Exception e) {
            // On a parse error the store starts empty. The file is moved aside first, so the next
            // save does not overwrite it.
            Path aside = file.resolveSibling(file.getFileName() + ".unlesbar");
            try { Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
            System.err.println("Cron: jobs-Datei nicht lesbar -> beiseitegelegt als " + aside
                    + ", leer starten (" + e.getMessage() + ")");
        }
    }

    /** Synchronized: the job threads of one tick save at the same moment. */
    private synchronized void save() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> j : jobs) {
            // Each job is copied so that stripping the underscore keys leaves the in-memory map
            // untouched.
            Map<String, Object> c = new LinkedHashMap<>(j);
            c.keySet().removeIf(k -> k.startsWith("_")); // _running nicht persistieren
            out.add(c);
        }
        try {
            // The full list is rewritten each time, so after a successful save the file mirrors
            // memory; a failed write is only logged.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, MiniJson.writePretty(out), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("Cron: persistieren fehlgeschlagen: " + e.getMessage());
        }
    }

    public List<Map<String, Object>> all() { return jobs; }

    public Map<String, Object> get(String id) {
        // A linear search that returns the first job with that id, or null.
        for (Map<String, Object> j : jobs) if (id.equals(MiniJson.str(j, "id"))) return j;
        return null;
    }

    public Map<String, Object> create(String name, String schedule, String prompt) {
        Map<String, Object> j = new LinkedHashMap<>();
        // The id is the creation time in epoch milliseconds, moved on while another job has it.
        long ms = Instant.now().toEpochMilli();
        while (get("job_" + ms) != null) ms++;
        // For example, if job_5000 already exists, the new job gets job_5001.
        j.put("id", "job_" + ms);
        // A blank or missing name becomes "Job N", where N counts the new job as well.
        j.put("name", name == null || name.isBlank() ? "Job " + (jobs.size() + 1) : name);
        j.put("schedule", schedule);
        j.put("prompt", prompt);
        j.put("enabled", true);
        jobs.add(j);
        save();
        return j;
    }

    public void remove(String id) {
        jobs.removeIf(j -> id.equals(MiniJson.str(j, "id")));
        save();
    }

    /**
     * Unknown ids are ignored and nothing is saved; touch below behaves the same way.
     */
    public synchronized void setEnabled(String id, boolean enabled) {
        Map<String, Object> j = get(id);
        if (j != null) { j.put("enabled", enabled); save(); }
    }

    public synchronized void touch(String id, String instant) {
        Map<String, Object> j = get(id);
        if (j != null) { j.put("last_run", instant); save(); }
    }
}
