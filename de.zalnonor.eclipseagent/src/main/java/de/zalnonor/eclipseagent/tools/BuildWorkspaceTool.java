/*
 * Runs an incremental Eclipse build, either of one named project or of the whole workspace, and
 * answers with a summary of the problem markers that are present afterwards. execute reads the
 * optional arguments and runs the build with a no-op progress monitor. It then passes every
 * project of the workspace root to markerReport, which counts markers by severity and collects a
 * capped list of entries. markerReport is static and package-visible and takes a file and a
 * severity filter as arguments; execute passes null for both.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Baut den Workspace (oder ein Projekt) inkrementell und liefert die
 * Problem-Marker.
 */
public final class BuildWorkspaceTool implements Tool {

    @Override public String name() { return "build_workspace"; }

    @Override
    public String description() {
        return "Baut den Workspace (oder nur das Projekt 'project') inkrementell "
               + "und liefert die Problem-Marker (Fehler/Warnungen/Infos) mit Pfad+Zeile+Text.";
    }

    @Override
    public Map<String, Object> parameters() {
        var properties = new LinkedHashMap<String, Object>();
        properties.put("project", Map.of("type", "string",
                "description", "Projektname (optional, sonst ganzer Workspace)"));
        // max_markers limits only the list of entries returned, not the counts, and its documented
        // default of 100 matches the fallback used in execute.
        properties.put("max_markers", Map.of("type", "number",
                "description", "Max. gemeldete Marker (Standard 100)"));
        // The empty required list makes both arguments optional; without a project name the whole
        // workspace is built.
        return Map.of("type", "object",
            "properties", properties,
            "required", List.of());
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String projectName = WorkspaceUtil.str(args.get("project"));
        long maxMarkers = WorkspaceUtil.argLong(args, "max_markers", 100L);
        var monitor = new NullProgressMonitor();
        var workspace = WorkspaceUtil.ws();

        // A blank name is treated like a missing one, so "  " builds the whole workspace instead
        // of failing a project lookup.
        if (projectName != null && !projectName.isBlank()) {
            var project = WorkspaceUtil.project(projectName);
            // The existence check runs before build(), so an unknown project name returns an error
            // and nothing is built.
            if (!project.exists()) return Tool.err("Projekt existiert nicht: " + projectName);
            project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
        } else {
            workspace.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
        }

        // The report spans every project in the workspace root, also when only one project was
        // built, and applies no file or severity filter.
        return Tool.okMap(markerReport(workspace.getRoot().getProjects(), null, null, maxMarkers));
    }

    /**
     * Counts and lists the problem markers of the given projects. A file (project-relative or
     * "project/path") and a severity narrow both the counts and the list.
     */
    static Map<String, Object> markerReport(IProject[] projects, String file, Integer severityFilter,
                                            long maxMarkers) {
        // The counters rise for every marker that passes the filters, before the list-size check,
        // so they stay exact when the list is capped: 150 errors with maxMarkers 100 give errors
        // 150, total_markers 150 and 100 listed entries.
        int errors = 0, warnings = 0, infos = 0;
        List<Map<String, String>> markers = new ArrayList<>();
        for (var project : projects) {
            // Closed projects are skipped.
            if (!project.isOpen()) continue;
            // If reading the markers of one project throws CoreException, that project adds
            // nothing and the loop continues with the next project.
            try {
                // Passing true includes problem-marker subtypes, and DEPTH_INFINITE collects
                // markers on the project itself and on all of its folders and files.
                for (var m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
                    // A marker without a severity attribute is counted and listed as info.
                    int severity = m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
                    if (severityFilter != null && severity != severityFilter) continue;
                    String path = "";
                    // Markers on a project or folder rather than a file keep an empty path.
                    if (m.getResource() instanceof IFile f) {
                        path = f.getProjectRelativePath().toString();
                    }
                    // The file filter accepts both forms: for project "demo" and a marker on
                    // src/A.java, both "src/A.java" and "demo/src/A.java" match.
                    if (file != null && !file.equals(path)
                            && !file.equals(project.getName() + "/" + path)) continue;
                    // Every severity other than error or warning lands in infos, so total_markers
                    // is always the sum of the three counters.
                    if (severity == IMarker.SEVERITY_ERROR) errors++;
                    else if (severity == IMarker.SEVERITY_WARNING) warnings++;
                    else infos++;
                    // The -1 default stands for a missing line attribute; only positive values
                    // produce a "line" key, and other entries omit it.
                    String line = m.getAttribute(IMarker.LINE_NUMBER, -1) > 0
                            ? String.valueOf(m.getAttribute(IMarker.LINE_NUMBER, -1)) : null;
                    String message = m.getAttribute(IMarker.MESSAGE, "");
                    if (markers.size() < maxMarkers) {
                        var entry = new LinkedHashMap<String, String>();
                        entry.put("severity", severity == IMarker.SEVERITY_ERROR ? "error"
                                : severity == IMarker.SEVERITY_WARNING ? "warning" : "info");
                        entry.put("project", project.getName());
                        entry.put("file", path);
                        if (line != null) entry.put("line", line);
                        entry.put("message", message);
                        markers.add(entry);
                    }
                }
            } catch (CoreException ignored) { }
        }

        // LinkedHashMap keeps the keys in the order in which they were inserted.
        var result = new LinkedHashMap<String, Object>();
        result.put("errors", errors);
        result.put("warnings", warnings);
        result.put("infos", infos);
        result.put("total_markers", errors + warnings + infos);
        result.put("shown_markers", markers);
        return result;
    }
}
