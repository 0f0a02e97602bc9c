/*
 * Reports workspace problem markers without building, so results reflect the last build. Project,
 * file, severity and a marker limit are optional filters. Severity text is mapped to IMarker
 * constants, a named project replaces the full project list, and a file filter goes through
 * WorkspaceUtil.stripSlash. The report itself comes from BuildWorkspaceTool.markerReport, so it
 * has the same shape as build_workspace output. Only resources are read, and no UI call is made.
 */
package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;

/**
 * Listet die Problem-Marker des Workspace (wie build_workspace sie meldet), ohne zu bauen;
 * optional gefiltert nach Projekt, Datei und Severity. Liest nur Ressourcen, braucht kein UI.
 */
public final class IdeProblemsTool implements Tool {

    @Override public String name() { return "ide_problems"; }

    @Override
    public String description() {
        return "Listet Problem-Marker (Fehler/Warnungen/Infos) mit Projekt, Datei, Zeile und Text, "
               + "OHNE zu bauen (nach build_workspace aufrufen). Optional 'project', 'file' "
               + "(projektrelativ oder 'projekt/pfad'), 'severity' (error|warning|info) und "
               + "'max_markers' (Standard 100).";
    }

    @Override
    public Map<String, Object> parameters() {
        var properties = new LinkedHashMap<String, Object>();
        properties.put("project", Map.of("type", "string", "description", "Projektname (optional)"));
        properties.put("file", Map.of("type", "string", "description", "Datei (optional)"));
        properties.put("severity", Map.of("type", "string", "enum", List.of("error", "warning", "info"),
                "description", "Nur diese Severity (optional)"));
        properties.put("max_markers", Map.of("type", "number", "description", "Max. gemeldete Marker (Standard 100)"));
        return Map.of("type", "object", "properties", properties, "required", List.of());
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String projectName = WorkspaceUtil.str(args.get("project"));
        String file = WorkspaceUtil.str(args.get("file"));
        String severity = WorkspaceUtil.str(args.get("severity"));
        // With no max_markers given, at most 100 markers are reported.
        long maxMarkers = WorkspaceUtil.argLong(args, "max_markers", 100L);

        // null means every severity is included.
        Integer severityFilter = null;
        if (severity != null && !severity.isBlank()) {
            // Input is trimmed and lowercased first, so " Warning " maps to SEVERITY_WARNING.
            severityFilter = switch (severity.trim().toLowerCase()) {
                case "error" -> IMarker.SEVERITY_ERROR;
                case "warning" -> IMarker.SEVERITY_WARNING;
                case "info" -> IMarker.SEVERITY_INFO;
                default -> null;
            };
            // Any other word is rejected here instead of being silently ignored.
            if (severityFilter == null) return Tool.err("severity muss error, warning oder info sein: " + severity);
        }
        // By default every project in the workspace root is scanned.
        IProject[] projects = WorkspaceUtil.ws().getRoot().getProjects();
        if (projectName != null && !projectName.isBlank()) {
            IProject project = WorkspaceUtil.project(projectName);
            // A named project that does not exist is an error, not an empty report.
            if (!project.exists()) return Tool.err("Projekt existiert nicht: " + projectName);
            projects = new IProject[] {project};
        }
        // A blank file argument means no file filter.
        String fileFilter = file == null || file.isBlank() ? null : WorkspaceUtil.stripSlash(file);
        return Tool.okMap(BuildWorkspaceTool.markerReport(projects, fileFilter, severityFilter, maxMarkers));
    }
}
