/*
 * Static helpers that tools use to resolve workspace paths, convert loosely typed tool arguments,
 * read and write file contents as UTF-8, and walk project trees. Path strings go through
 * stripSlash before lookup in the workspace root. createFile and writeFile run their changes
 * inside IWorkspace.run with AVOID_UPDATE, so checks and writes happen as one workspace operation.
 * collectFiles and its recursive helper use the caller's list both as the output and as the
 * counter for the file cap.
 */
package de.zalnonor.eclipseagent.tools;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Statische Helfer für Workspace-Zugriffe.
 */
public final class WorkspaceUtil {

    private WorkspaceUtil() {}

    public static IWorkspace ws() { return ResourcesPlugin.getWorkspace(); }

    /** IFile aus "/Projekt/Ordner/Datei.java" oder "Projekt/Ordner/Datei.java". */
    public static IFile file(String path) {
        // stripSlash turns null into "", so a null, blank or "/" path returns null;
        // "/P/src/A.java" and "P/src/A.java" resolve to the same handle, which need not exist.
        String p = stripSlash(path);
        if (p.isEmpty()) return null;
        IPath ip = new Path(p);
        return ws().getRoot().getFile(ip);
    }

    /** IProject aus Projektname. */
    public static IProject project(String name) {
        String p = stripSlash(name);
        // Only a handle is returned; the project may not exist, so callers must check.
        return ws().getRoot().getProject(p);
    }

    public static String stripSlash(String p) {
        // Trimming happens first, so " //P" becomes "P"; the loop then strips every leading slash,
        // not just one.
        p = p == null ? "" : p.trim();
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    public static String readUtf8(IFile file) throws Exception {
        // The stream is closed in finally even when reading fails. The whole file is read into
        // memory and always decoded as UTF-8.
        InputStream in = null;
        try {
            in = file.getContents();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            if (in != null) in.close();
        }
    }

    /** Robuste Long-Konvertierung (Zahl oder Zahl-String, sonst Default). */
    public static long lng(Object o, long def) {
        // Non-integral numbers truncate, so 12.7 gives 12. Strings are trimmed, so " 42 " gives
        // 42, while "4.5" fails to parse and yields the default.
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s) {
            try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
        }
        return def;
    }

    /** Robuste String-Konvertierung (null-sicher). */
    public static String str(Object o) { return o == null ? null : String.valueOf(o); }

    /** Liest einen Long-Parameter aus den Tool-Argumenten (null/Fehler → Default). */
    public static long argLong(Map<String, Object> a, String key, long def) {
        // An absent key reads as null, which lng maps to the default.
        return lng(a.get(key), def);
    }

    /**
     * Legt eine Datei neu an (fehlende Ordner werden angelegt).
     * Schlägt fehl, wenn die Datei bereits existiert — bewusst kein Überschreiben.
     */
    public static String createFile(IFile file, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        IProject project = file.getProject();
        // The scheduling rule is the file's project, or the workspace root when there is none.
        // AVOID_UPDATE batches change notifications until the operation ends.
        ResourcesPlugin.getWorkspace().run(monitor -> {
            // Missing parent folders are created before the existence check runs.
            ensureFolders(file.getParent(), monitor);
            if (file.exists()) {
                throw new org.eclipse.core.runtime.CoreException(new org.eclipse.core.runtime.Status(
                    org.eclipse.core.runtime.IStatus.ERROR, "de.zalnonor.eclipseagent",
                    "Datei existiert bereits: " + file.getFullPath()));
            }
            file.create(new java.io.ByteArrayInputStream(bytes), IFile.FORCE, monitor);
        }, project != null ? project : ws().getRoot(),
           IWorkspace.AVOID_UPDATE, null);
        // The given content is returned as passed in, not read back from the file.
        return content;
    }

    private static void ensureFolders(IContainer folder, org.eclipse.core.runtime.IProgressMonitor monitor)
            throws org.eclipse.core.runtime.CoreException {
        // Recursion stops at the first existing ancestor. For /P/a/b with only /P present, a is
        // created before b, because each folder's parent must exist first.
        if (folder == null || folder.exists()) return;
        if (folder.getType() == IResource.FOLDER) {
            ensureFolders(folder.getParent(), monitor);
            ((IFolder) folder).create(false, true, monitor);
        } else {
            // A missing container that is not a folder, such as a project, is reported as an error
            // instead of being created.
            throw new org.eclipse.core.runtime.CoreException(new org.eclipse.core.runtime.Status(
                org.eclipse.core.runtime.IStatus.ERROR, "de.zalnonor.eclipseagent",
                "Projekt nicht gefunden: " + folder.getFullPath()));
        }
    }

    /** Schreibt neuen Inhalt in eine bestehende Datei (überschreibt). */
    public static String writeFile(IFile file, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The scheduling rule covers only the target file.
        ws().run(monitor -> {
            if (file.isReadOnly()) {
                throw new org.eclipse.core.runtime.CoreException(new org.eclipse.core.runtime.Status(
                    org.eclipse.core.runtime.IStatus.ERROR, "de.zalnonor.eclipseagent",
                    "Datei ist read-only: " + file.getFullPath()));
            }
            // KEEP_HISTORY saves the previous contents to local history before they are replaced.
            file.setContents(new java.io.ByteArrayInputStream(bytes), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
        }, file, IWorkspace.AVOID_UPDATE, null);
        return content;
    }

    /**
     * Durchsucht ein Projekt rekursiv nach Dateien.
     * Ignoriert Einträge mit Punkt-Präfix sowie die Ordner bin, target, out, build, node_modules und dist.
     * @param maxFiles Höchstzahl gesammelter Dateien
     */
    public static List<String> collectFiles(IProject project, int maxFiles, List<String> out) {
        // Entries already in out count toward maxFiles, and the same list is returned.
        collect(project, project, maxFiles, out);
        return out;
    }

    private static void collect(IContainer root, IProject project, int max, List<String> out) {
        // The cap is checked on entry and before each member, so it holds across recursion levels.
        // With max 1, the first file is added and the next iteration returns.
        if (out.size() >= max) return;
        // If members() fails, for example on a closed container, listing of that container ends
        // silently and paths already collected are kept.
        try {
            for (IResource r : root.members()) {
                if (out.size() >= max) return;
                String name = r.getName();
                // Any dot-prefixed file or folder is skipped, at every depth.
                if (name.startsWith(".")) continue; // .git, .metadata, .classpath…
                if (r.getType() == IResource.FOLDER) {
                    // Only folders are tested, so a file named "build" is still listed.
                    if (isSkipDir(name)) continue;
                    collect((IContainer) r, project, max, out);
                } else if (r.getType() == IResource.FILE) {
                    // Paths are project-relative, for example "src/A.java".
                    out.add(r.getProjectRelativePath().toString());
                }
            }
        } catch (Exception ignored) {}
    }

    private static boolean isSkipDir(String name) {
        // The match is exact and case-sensitive, so "Build" is not skipped.
        return name.equals("bin") || name.equals("target") || name.equals("out")
            || name.equals("build") || name.equals("node_modules") || name.equals("dist");
    }

    /** Liefert die Nature-IDs eines offenen Projekts (z. B. org.eclipse.jdt.core.javanature). */
    public static List<String> natures(IProject project) {
        List<String> out = new ArrayList<>();
        try {
            // A closed project, or a failure reading its description, yields an empty list.
            if (project.isOpen()) {
                for (String n : project.getDescription().getNatureIds()) out.add(n);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Absoluter Pfad im Dateisystem für eine Projektdatei ("?" wenn unbekannt). */
    public static String location(IProject project, String relPath) {
        try {
            IPath loc = project.getLocation();
            // A project without a local file-system location gives "?".
            if (loc == null) return "?";
            return loc.append(relPath).toOSString();
        } catch (Exception e) {
            return "?";
        }
    }

    /** Einfache Plain-Text-Heuristik: enthält der Inhalt kein NUL-Zeichen? */
    public static boolean isProbablyText(String s) {
        // Only NUL counts as binary; other control characters still pass as text.
        return !s.contains("\0");
    }

    /** Kürzt {@code s} auf höchstens {@code max} Zeichen (null → ""). */
    public static String cap(String s, int max) {
        if (s == null) return "";
        // For example, cap("abcdef", 3) returns "abc"; a negative max makes substring throw.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
