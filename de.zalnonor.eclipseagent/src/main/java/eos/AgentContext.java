package eos;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Per-run runtime context, passed to every tool handler.
 *
 * <p>Holds the current settings, the registry, the in-memory TODO list, a log
 * of status lines, and a pointer back to the user-facing session id.
 */
public final class AgentContext {
    private final Config config;
    private final ToolRegistry registry;
    private final String sessionId;
    private final String homeDir;
    private final List<String> log = new ArrayList<>();
    private final List<String> todos = new ArrayList<>();
    private MemoryStore memory;
    private SkillRegistry skills;
    /** Wohin Aktivitaetsmeldungen gehen (Standard: verwirft sie). */
    private Consumer<String> logSink = line -> {};

    public AgentContext(Config config, ToolRegistry registry, String sessionId) {
        this.config = config;
        this.registry = registry;
        this.sessionId = sessionId;
        this.homeDir = System.getProperty("user.home", ".");
    }

    /** Setzt den Empfaenger fuer log(); null wird ignoriert. */
    public void setLogSink(Consumer<String> logSink) {
        if (logSink != null) this.logSink = logSink;
    }

    public Config config() { return config; }
    public ToolRegistry registry() { return registry; }
    public String sessionId() { return sessionId; }
    public List<String> todos() { return todos; }

    /** Lazily-loaded memory store; first call creates the object. */
    public MemoryStore memory() {
        if (memory == null) memory = new MemoryStore(config);
        return memory;
    }

    /** Lazily-scanned skill registry. */
    public SkillRegistry skills() {
        if (skills == null) skills = new SkillRegistry(config);
        return skills;
    }

    /**
     * Working directory for tool operations. Configurable via config key
     * 'cwd'. Falls back to the absolute current working directory.
     */
    public Path workdir() {
        String raw = config.getString("cwd", null);
        if (raw == null || raw.isBlank()) {
            return Paths.get(".").toAbsolutePath().normalize();
        }
        return Paths.get(raw);
    }

    /** Resolve a path: absolute paths stay absolute; relative ones resolve against workdir(). */
    public Path resolve(String p) {
        Path candidate = Paths.get(p);
        if (candidate.isAbsolute()) return candidate.normalize();
        return workdir().resolve(candidate).normalize();
    }

    public void log(String line) {
        log.add(line);
        logSink.accept(line); // leitet die Meldung an den gesetzten Empfaenger weiter
    }

    public List<String> logLines() {
        return List.copyOf(log);
    }
}
