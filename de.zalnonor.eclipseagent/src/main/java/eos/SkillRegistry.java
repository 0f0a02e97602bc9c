/*
 * Loads Markdown skill files from a directory tree into memory. Each file's name and description
 * are read from a front-matter block between dashed lines, and the rest is kept as the body.
 * reload clears and refills the list, catalogBlock renders name and description lines for the
 * prompt, and get finds a skill by name. Files that fail to read are skipped with a message on
 * standard error.
 */
package eos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Lightweight skill system.
 * Skills: directory tree of Markdown files with frontmatter:
 *
 * ---
 * name: web-research
 * description: How to do efficient web research
 * ---
 *
 * (body text…)
 *
 * Progressive disclosure: the prompt lists only name+description (catalog);
 * the LLM lazily loads the full body via the load_skill tool.
 */
public final class SkillRegistry {
    public record Skill(String name, String description, Path file, String body) { }

    /**
     * Front matter must start at the very first character. Group 1 is the header up to the next
     * dashed line and group 2 is everything after it; DOTALL lets both groups span lines.
     */
    private static final Pattern FRONTMATTER = Pattern.compile(
            "^---\\s*\\R(.*?)\\R---\\s*\\R(.*)$", Pattern.DOTALL);
    /**
     * Multiline anchors let the name line sit anywhere in the header, and the value is trimmed of
     * surrounding spaces.
     */
    private static final Pattern NAME = Pattern.compile("(?m)^\\s*name\\s*:\\s*(.+?)\\s*$");
    /**
     * An optional double quote around the value is dropped, so description: "Web research" yields
     * Web research.
     */
    private static final Pattern DESC = Pattern.compile(
            "(?m)^\\s*description\\s*:\\s*\"?((?:[^\"]|\\\\.)*?)\"?\\s*$");

    private final List<Skill> skills = new ArrayList<>();

    public SkillRegistry(Config config) {
        reload(config.skillsDir());
    }

    /** Re-reads the skills tree from disk. */
    public void reload(Path dir) {
        // The list is cleared before dir is checked, so a null or missing directory leaves the
        // registry empty.
        skills.clear();
        if (dir == null || !Files.isDirectory(dir)) return;
        try (Stream<Path> st = Files.walk(dir)) {
            st.filter(Files::isRegularFile)
              .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".md"))
              .sorted(Comparator.comparing(p -> p.getFileName().toString()))
              .forEach(p -> {
                  Skill s = parseOne(p);
                  if (s != null) skills.add(s);
              });
        } catch (Exception e) {
            System.err.println("Skills: Verzeichnis nicht lesbar: " + e.getMessage());
        }
    }

    private Skill parseOne(Path file) {
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            Matcher m = FRONTMATTER.matcher(text);
            String name = null, desc = null, body = text;
            if (m.find()) {
                String fm = m.group(1);
                body = m.group(2).trim();
                // NAME runs on the trimmed header while DESC uses it untrimmed; each takes only
                // the first matching line.
                Matcher nm = NAME.matcher(fm.trim());
                if (nm.find()) name = nm.group(1).trim();
                Matcher dm = DESC.matcher(fm);
                if (dm.find()) desc = dm.group(1).trim();
            }
            if (name == null) {
                // Without a name in front matter, the file name minus a case-insensitive .md
                // ending is used, so Web-Research.MD gives Web-Research.
                String fn = file.getFileName().toString();
                name = fn.replaceAll("(?i)\\.md$", "");
            }
            if (desc == null) desc = "(ohne Beschreibung)";
            return new Skill(name, desc, file, body);
        } catch (Exception e) {
            System.err.println("Skills: Datei uebersprungen (" + file + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * Callers get an unmodifiable snapshot, so a later reload does not change a list already
     * handed out.
     */
    public List<Skill> list() { return List.copyOf(skills); }

    /** Exact lookup by name (case-insensitive). */
    public Skill get(String name) {
        for (Skill s : skills) {
            // Names are not deduplicated; when two skills share a name, the first in sorted order
            // wins.
            if (s.name().equalsIgnoreCase(name)) return s;
        }
        return null;
    }

    /** Catalog block (name + description) for the system prompt. */
    public String catalogBlock() {
        if (skills.isEmpty()) return "  (keine Skills installiert)";
        StringBuilder sb = new StringBuilder();
        for (Skill s : skills) {
            sb.append("  - ").append(s.name()).append(": ").append(s.description()).append('\n');
        }
        // Trimming removes the trailing newline and also the two leading spaces of the first
        // entry.
        return sb.toString().trim();
    }
}
