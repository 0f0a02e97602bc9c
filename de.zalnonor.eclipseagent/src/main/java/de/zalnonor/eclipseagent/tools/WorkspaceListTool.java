/*
 * Reports workspace projects and their files as a tool result map. execute reads an optional
 * project-name filter and a per-project file cap, then walks every workspace project and builds an
 * entry with its name, open flag and nature IDs. Open projects also get up to the cap of
 * project-relative file paths from WorkspaceUtil.collectFiles. An empty result carries a hint
 * naming the filter; otherwise the workspace root location is added.
 */
package de.zalnonor.eclipseagent.tools;

import static de.zalnonor.eclipseagent.tools.WorkspaceUtil.argLong;
import static de.zalnonor.eclipseagent.tools.WorkspaceUtil.collectFiles;
import static de.zalnonor.eclipseagent.tools.WorkspaceUtil.natures;
import static de.zalnonor.eclipseagent.tools.WorkspaceUtil.str;
import static de.zalnonor.eclipseagent.tools.WorkspaceUtil.ws;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;

/** workspace_list — listet Projekte (optional nur ein Projekt) und deren Dateien. */
public final class WorkspaceListTool implements Tool {

    @Override public String name() { return "workspace_list"; }

    @Override public String description() {
        return "Listet Projekte und Dateien im Eclipse-Workspace auf. "
            + "Optional 'project' (nur dieses Projekt) und 'max_files' (Standard 300).";
    }

    @Override public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("project",   Map.of("type", "string", "description", "Projektname (optional)"));
        props.put("max_files", Map.of("type", "number", "description", "Max. Dateien pro Projekt (Standard 300)"));
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String only = str(args.get("project"));
        // A missing or unparsable value falls back to 300; a numeric string such as "50" is
        // accepted and gives 50.
        long maxFiles = argLong(args, "max_files", 300);

        List<Map<String, Object>> projects = new ArrayList<>();
        for (IProject p : ws().getRoot().getProjects()) {
            // A null or blank filter matches every project; otherwise the name must match exactly,
            // case included.
            if (only != null && !only.isBlank() && !p.getName().equals(only)) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", p.getName());
            entry.put("open", p.isOpen());
            entry.put("natures", natures(p));
            List<String> files = new ArrayList<>();
            if (p.isOpen()) {
                // The cap is raised to at least 1, so max_files 0 or -5 still lists one file.
                collectFiles(p, (int) Math.max(1, maxFiles), files);
            }
            // This counts only the collected paths, so it stops at the cap rather than giving the
            // project's real total.
            entry.put("file_count", files.size());
            entry.put("files", files);
            projects.add(entry);
        }
        if (projects.isEmpty()) {
            var r = new LinkedHashMap<String, Object>();
            r.put("projects", projects);
            // Without a filter the hint shows "-" in place of a project name.
            r.put("hint", "keine Projekte im Workspace (Filter: " + (only == null ? "-" : only) + ")");
            return Tool.okMap(r);
        }
        var r = new LinkedHashMap<String, Object>();
        r.put("projects", projects);
        // The root location is only reported when at least one project entry exists.
        r.put("workspace_root", ws().getRoot().getLocation().toOSString());
        return Tool.okMap(r);
    }
}
