/*
 * Keeps settings in one insertion-ordered map that the constructor fills in three passes: built-in
 * defaults, then the top-level keys of the JSON file, then EOS_* environment variables. Each pass
 * overwrites the keys of the one before. The typed getters return the fallback when a key is
 * missing or has an unusable type. Derived accessors build URLs and absolute paths from the stored
 * strings. save writes the whole map back to the same path, environment overrides included.
 */
package eos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/** Config-Layer with merge precedence: environment overrides config.json overrides built-in defaults. */
public final class Config {
    public static final String DEFAULT_MODEL = "deepseek-chat";
    public static final String DEFAULT_BASE_URL = "https://api.deepseek.com/v1";

    private final Map<String, Object> data = new LinkedHashMap<>();
    private final Path configPath;

    public Config() {
        this(findConfigPath());
    }

    public Config(Path configPath) {
        this.configPath = configPath;
        loadDefaults();
        // A missing config file leaves only the defaults. A file that fails to read or parse
        // prints a warning and is otherwise skipped. A parsed value that is not a JSON object is
        // ignored.
        if (configPath != null && Files.isRegularFile(configPath)) {
            try {
                Object parsed = MiniJson.parse(Files.readString(configPath));
                if (parsed instanceof Map<?, ?> m) {
                    for (var e : m.entrySet()) {
                        // Values are stored as parsed, so a quoted "30" for max_iterations stays a
                        // String and getLong then returns its fallback.
                        data.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
            } catch (Exception e) {
                System.err.println("Config-Warnung: " + configPath + " nicht lesbar (" + e.getMessage() + ")");
            }
        }
        // Environment overrides take final precedence.
        String envKey = System.getenv("EOS_API_KEY");
        // An empty or blank environment variable counts as unset and does not wipe a configured
        // value.
        if (envKey != null && !envKey.isBlank()) set("api_key", envKey);
        String envModel = System.getenv("EOS_MODEL");
        if (envModel != null && !envModel.isBlank()) set("model", envModel);
        String envUrl = System.getenv("EOS_BASE_URL");
        if (envUrl != null && !envUrl.isBlank()) set("base_url", envUrl);
    }

    private static Path findConfigPath() {
        String env = System.getenv("EOS_CONFIG");
        // EOS_CONFIG is used even if no file exists there. Without it, the first existing
        // candidate wins. Otherwise config.json in the working directory is returned; the
        // constructor skips it because it is not a file, and save creates it later.
        if (env != null && !env.isBlank()) return Paths.get(env);
        // Search cwd, then $HOME/.eos-java, then default "config.json" in cwd (will be created on save).
        Path[] candidates = {
            Paths.get("config.json"),
            Paths.get(System.getProperty("user.home", "."), ".eos-java", "config.json"),
        };
        for (Path c : candidates) if (Files.isRegularFile(c)) return c;
        return Paths.get("config.json");
    }

    /**
     * The numeric defaults mix Double, Integer and Long, and every getter goes through Number, so
     * any of them can be read with any getter.
     */
    private void loadDefaults() {
        set("model", DEFAULT_MODEL);
        set("base_url", DEFAULT_BASE_URL);
        set("api_key", "");
        set("temperature", 0.3);
        set("max_tokens", 2048);
        set("max_iterations", 20L);
        set("context_max_chars", 60_000L);
        set("timeout_seconds", 120L);
        set("session_dir", "sessions");
        set("skills_dir", "skills");
        set("memory_file", "memory.json");
        // Working directory relative tool paths resolve against.
        // Default = wherever the agent was started.
        set("cwd", System.getProperty("user.dir", "."));
        set("verbose", false);
    }

    public Object get(String key) { return data.get(key); }

    public String getString(String key, String fallback) {
        Object v = data.get(key);
        return v == null ? fallback : String.valueOf(v);
    }

    public boolean getBool(String key, boolean fallback) {
        Object v = data.get(key);
        if (v instanceof Boolean b) return b;
        // Numbers count as booleans, with nonzero meaning true. A string such as "true" yields the
        // fallback.
        if (v instanceof Number n) return n.intValue() != 0;
        return fallback;
    }

    public long getLong(String key, long fallback) {
        Object v = data.get(key);
        // Fractional values are truncated, so 2.9 reads as 2.
        if (v instanceof Number n) return n.longValue();
        return fallback;
    }

    public double getDouble(String key, double fallback) {
        Object v = data.get(key);
        if (v instanceof Number n) return n.doubleValue();
        return fallback;
    }

    public void set(String key, Object value) {
        data.put(key, value);
    }

    /** Persist this config to the discovered config path (creating dirs as needed). */
    public void save() throws Exception {
        if (configPath == null) return;
        // toAbsolutePath makes sure a bare "config.json" has a parent directory; without it,
        // getParent would return null.
        Files.createDirectories(configPath.toAbsolutePath().getParent());
        Files.writeString(configPath, MiniJson.writePretty(data));
    }

    public Path configPath() { return configPath; }

    /** Strip trailing slashes from base_url for consistent path building. */
    public String apiBase() {
        String u = getString("base_url", DEFAULT_BASE_URL);
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    public String chatCompletionsUrl() {
        return apiBase() + "/chat/completions";
    }

    public Path sessionDir() {
        String v = getString("session_dir", "sessions");
        // Relative values resolve against the JVM's current directory, not against the cwd
        // setting.
        return Paths.get(v).toAbsolutePath().normalize();
    }

    public Path skillsDir() {
        String v = getString("skills_dir", "skills");
        return Paths.get(v).toAbsolutePath().normalize();
    }

    public Path memoryPath() {
        String v = getString("memory_file", "memory.json");
        Path p = Paths.get(v);
        // A relative memory_file is placed inside the session directory, so the default gives
        // <start dir>/sessions/memory.json.
        return p.isAbsolute() ? p : sessionDir().resolve(v);
    }
}
