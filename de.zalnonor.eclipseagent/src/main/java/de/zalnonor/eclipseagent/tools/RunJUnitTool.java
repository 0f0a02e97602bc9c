package de.zalnonor.eclipseagent.tools;

import de.zalnonor.eclipseagent.EclipseAgentCore;

import eos.AgentContext;
import eos.Tool;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Run a project's JUnit 4 tests inside the agent's own JVM: all tests run in
 * ONE fresh child {@link java.net.URLClassLoader} parented to the platform
 * classloader, so bundle classes from the Eclipse runtime are not on the
 * test path.
 *
 * <p>Classpath source: the target project's classpath resolved via JDT
 * ({@link IJavaProject#getResolvedClasspath(boolean)}): existing binary
 * libraries/JARs, referenced projects (their output locations) and — for
 * source folder entries — the entry-specific output location (or the
 * project's default) are translated to URLs. JUnit/Hamcrest jars from the
 * Eclipse installation's plugins directory are added as well.</p>
 *
 * <p>Class discovery: the output roots are walked recursively with
 * {@link Files#walk(Path)}, collecting every {@code *Test.class}. Inner-class
 * files ({@code $} in name) are excluded.</p>
 *
 * <p>Execution: {@code JUnitCore.run(Class...)} via reflection against the
 * child loader, on a single daemon thread with a configurable timeout. There
 * is no hard kill: a test that never returns is interrupted, but its thread
 * may keep running.</p>
 *
 * <p>Failure details (from {@code JUnitCore.run}'s {@code Result}):
 * class, method, exception message, stack trace (truncated to
 * {@code max_stack_lines}). Summary: runs/failures/ignored/time, plus an
 * explicit {@code success} boolean.</p>
 */
public final class RunJUnitTool implements Tool {

    /**
     * Checked both when picking the default project and before running; a project without this
     * nature is rejected.
     */
    public static final String JAVA_NATURE = "org.eclipse.jdt.core.javanature";

    /**
     * urls is the child loader's search path in order; outputRoots are the directories scanned for
     * *Test classes. Both are deduplicated, insertion-ordered copies.
     */
    private record ClasspathSet(List<URL> urls, List<Path> outputRoots) {
    }

    @Override
    public String name() {
        return "run_junit";
    }

    @Override
    public String description() {
        return "Baut das Projekt und fuehrt dessen JUnit-4-Tests aus (JDT-Klassenpfad, echte Testausfuehrung). "
                + "Liefert Klassen/Test/Fehler/Ignoriert-Zaehler plus Fehlerdetails (Klasse, Methode, Meldung, "
                + "Stacktrace gekuerzt). Ohne 'class' werden alle *Test-Klassen aus dem Output-Verzeichnis gefunden.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("project", Map.of("type", "string", "description",
                "Projektname (Standard: erstes offenes Java-Projekt)"));
        props.put("class", Map.of("type", "string", "description",
                "Einzelne Testklasse als FQCN (Standard: alle *Test-Klassen)"));
        props.put("timeout_seconds", Map.of("type", "number", "description",
                "Max. Laufzeit je Tool-Call (Standard 120)"));
        props.put("max_stack_lines", Map.of("type", "number", "description",
                "Stacktrace-Zeilen je Fehler (Standard 15)"));
        return Map.of("type", "object", "properties", props, "required", List.of());
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String projectName = WorkspaceUtil.str(args.get("project"));
        String singleClass = WorkspaceUtil.str(args.get("class"));
        // Defaults are 120 s and 15 lines; values below 1 are raised to 1 before use.
        long timeoutSec = WorkspaceUtil.argLong(args, "timeout_seconds", 120);
        long maxStackLines = WorkspaceUtil.argLong(args, "max_stack_lines", 15);

        // A named project comes back from chooseProject unchecked, so existence and open state are
        // verified here for both paths.
        IProject project = chooseProject(projectName);
        if (project == null || !project.exists() || !project.isOpen()) {
            return Tool.err("Kein offenes Projekt zum Testen (project=" + projectName + ")");
        }
        if (!WorkspaceUtil.natures(project).contains(JAVA_NATURE)) {
            return Tool.err("Projekt '" + project.getName() + "' hat keine Java-Nature ("
                    + JAVA_NATURE + ") — run_junit braucht ein Java-Projekt.");
        }

        // JDT must be started BEFORE IJavaProject/resolveClasspath is touched.
        EclipseAgentCore.ensureJdtBundles();

        // Build phase: NullProgressMonitor = no progress dialog.
        try {
            // A full build runs first so the output folders hold classes for the current sources;
            // a build that throws ends the call before any class is loaded.
            project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
        } catch (Exception e) {
            return Tool.err("Build fehlgeschlagen: " + e);
        }

        ClasspathSet cp;
        try {
            cp = resolveClasspath(project);
        } catch (Exception e) {
            return Tool.err("Klassenpfad konnte nicht aufgeloest werden: " + e);
        }

        // classpath_entries counts the deduplicated URLs, including the JUnit and Hamcrest jars
        // from the installation.
        RunOutcome out = new RunOutcome(project.getName(), cp.urls.size());
        // The child loader delegates to the platform classloader only — never
        // to the Eclipse application/bundle classloaders — so bundle classes
        // (org.eclipse.core.resources.*) stay off the test path.
        URLClassLoader child = new URLClassLoader(
                cp.urls.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader());
        // The finally closes the child loader on every exit, including the early error return for
        // an unloadable class.
        try {
            List<Class<?>> tests;
            if (singleClass != null && !singleClass.isBlank()) {
                Class<?> cls;
                try {
                    // initialize=false loads the named class without running its static
                    // initializers; a bad name or missing dependency is returned as an error and
                    // nothing runs.
                    cls = Class.forName(singleClass.trim(), false, child);
                } catch (Throwable t) {
                    return Tool.err("Testklasse nicht ladbar: " + singleClass + " (" + t + ")");
                }
                tests = List.of(cls);
            } else {
                tests = discoverTests(cp, child, out);
            }

            // An empty test set is returned as a normal result with a message; since nothing
            // failed, success is then true.
            if (tests.isEmpty()) {
                out.message = "Keine *Test-Klassen im Output-Verzeichnis von '" + project.getName()
                        + "' gefunden.";
                return Tool.okMap(out.toMap());
            }
            out.classesRun = tests.size();

            int timeoutSeconds = (int) Math.max(1, timeoutSec);
            int stackCap = (int) Math.max(1, maxStackLines);
            runWithTimeout(child, tests, out, timeoutSeconds, stackCap);
            return Tool.okMap(out.toMap());
        } finally {
            child.close();
        }
    }

    /**
     * Without a name, the first open project with the Java nature, in getProjects() order, is
     * chosen.
     */
    private IProject chooseProject(String name) {
        if (name != null && !name.isBlank()) {
            return WorkspaceUtil.project(name);
        }
        for (IProject p : WorkspaceUtil.ws().getRoot().getProjects()) {
            if (p.isOpen() && WorkspaceUtil.natures(p).contains(JAVA_NATURE)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Resolves a project's classpath to URL entries via JDT:
     * libraries (binary entries) → their path, if it exists; projects
     * (referenced projects) → their output location; source folders
     * → the entry's output location or the project's default output location.
     * All entries are deduplicated.
     */
    private ClasspathSet resolveClasspath(IProject project) throws Exception {
        IJavaProject jp = JavaCore.create(project);
        // Preserve insertion order while deduping (test ordering is deterministic).
        Set<URL> urls = new LinkedHashSet<>();
        // Directories worth walking for test classes: project output
        // + all source-entry and referenced-project output locations.
        Set<Path> roots = new LinkedHashSet<>();

        // The project's default output location.
        Path defaultOut = toFsPath(jp.getOutputLocation());
        // With true, entries JDT cannot resolve are skipped instead of throwing.
        IClasspathEntry[] resolved = jp.getResolvedClasspath(true);
        for (IClasspathEntry e : resolved) {
            switch (e.getEntryKind()) {
                case IClasspathEntry.CPE_LIBRARY -> {
                    // A jar inside the workspace has a workspace-relative path, an external jar
                    // an absolute one. Library paths that do not exist on disk are dropped silently.
                    IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(e.getPath());
                    File f = res != null && res.getLocation() != null
                            ? res.getLocation().toFile() : e.getPath().toFile();
                    if (f.exists()) {
                        urls.add(f.toURI().toURL());
                    }
                }
                // Referenced project: its output location belongs on the classpath
                // (that's where the compiled classes end up).
                case IClasspathEntry.CPE_PROJECT -> {
                    IJavaProject dep = JavaCore.create(
                            ResourcesPlugin.getWorkspace().getRoot()
                                    .getProject(e.getPath().segment(0)));
                    if (dep != null && dep.exists()) {
                        Path out = toFsPath(dep.getOutputLocation());
                        // Referenced projects' outputs are also scanned, so their *Test classes
                        // run alongside this project's.
                        roots.add(out);
                        urls.add(out.toUri().toURL());
                    }
                }
                // Source entry: its own output location or the project's default output location.
                case IClasspathEntry.CPE_SOURCE -> {
                    Path out = toFsPath(e.getOutputLocation() != null
                            ? e.getOutputLocation() : jp.getOutputLocation());
                    roots.add(out);
                    urls.add(out.toUri().toURL());
                }
                default -> {
                    // other entry kinds are ignored
                }
            }
        }

        // JUnit/Hamcrest jars are not necessarily on the project classpath;
        // without them the isolated child loader cannot find org.junit.*.
        addInstallJUnitJars(urls);

        // The default output is added last, after the libraries and JUnit jars in search order; if
        // a source entry already added the same URL, the set keeps that earlier position.
        if (defaultOut != null) {
            roots.add(defaultOut);
            urls.add(defaultOut.toUri().toURL());
        }
        return new ClasspathSet(List.copyOf(urls), List.copyOf(roots));
    }

    /**
     * Adds the org.junit / org.hamcrest / org.hamcrest.core jars from
     * {@code eclipse.home.location/plugins} to the URL set.
     */
    private void addInstallJUnitJars(Set<URL> urls) {
        try {
            // The property holds the install location as a URI string, not a plugins path; a value
            // that is not a valid file URI throws and leaves the set unchanged.
            String home = System.getProperty("eclipse.home.location");
            if (home == null || home.isBlank()) {
                return;
            }
            File pluginsDir = new File(new URI(home));
            // eclipse.home.location is the install root: the bundle jars live in {install}/plugins.
            pluginsDir = new File(pluginsDir, "plugins");
            if (!pluginsDir.isDirectory()) {
                return;
            }
            // The underscore after each prefix separates bundle name from version, so
            // "org.hamcrest_" and "org.hamcrest.core_" match different bundles. Every matching
            // version is added, in listFiles order.
            File[] hits = pluginsDir.listFiles((dir, n) ->
                    (n.startsWith("org.junit_") && n.endsWith(".jar"))
                            || (n.startsWith("org.hamcrest_") && n.endsWith(".jar"))
                            || (n.startsWith("org.hamcrest.core_") && n.endsWith(".jar")));
            // listFiles returns null when the directory cannot be read.
            if (hits == null) {
                return;
            }
            for (File f : hits) {
                urls.add(f.toURI().toURL());
            }
        } catch (Exception ignored) {
            // No JUnit jars found → runJUnitCore reports that JUnitCore is not loadable.
        }
    }

    /**
     * eclPath must be workspace-relative: /proj/bin under a workspace at /ws gives /ws/proj/bin.
     */
    private Path toFsPath(IPath eclPath) {
        // workspace root location + workspace-relative path = filesystem path
        return Path.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().append(eclPath).toOSString())
                .normalize();
    }

    /**
     * Scans the given output roots for {@code *Test.class} and loads the
     * results via the child classloader without initializing them.
     * Inner-class files (name contains {@code $}) are skipped; classes that
     * fail to load are recorded in {@code loadErrors}.
     */
    private List<Class<?>> discoverTests(ClasspathSet cp, ClassLoader child, RunOutcome out) {
        List<Class<?>> found = new ArrayList<>();
        for (Path root : cp.outputRoots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                // Only names ending in "Test.class" qualify, so FooTests.class is skipped and
                // FooTest$1.class is kept until the $ check below. Sorting by path gives a stable
                // order within each root.
                List<Path> candidates = walk.filter(Files::isRegularFile)
                        .filter(p -> p.toString().endsWith(".class"))
                        .filter(p -> {
                            String n = p.getFileName().toString();
                            // "MyTest.class" — the naming convention
                            return n.endsWith("Test.class");
                        })
                        .sorted()
                        .toList();
                for (Path p : candidates) {
                    // Path relative to the root, separators → ".", ".class" chopped off:
                    // e.g. de/zalnonor/eclipseagent/FooTest.class → de.zalnonor.eclipseagent.FooTest.
                    String rel = root.relativize(p).toString()
                            .replace(File.separatorChar, '.');
                    // Strips the six characters of ".class".
                    String fqcn = rel.substring(0, rel.length() - ".class".length());
                    if (fqcn.contains("$")) {
                        continue; // inner class file - not the public test class
                    }
                    try {
                        // initialize=false — JUnitCore initializes the classes on its own.
                        Class<?> cls = Class.forName(fqcn, false, child);
                        found.add(cls);
                    } catch (Throwable t) {
                        // not loadable (e.g. dependency missing) — report, not crash
                        out.loadErrors.add(fqcn + ": " + t);
                    }
                }
            } catch (Exception ignored) {
                // root not walkable → skip
            }
        }
        return found;
    }

    /**
     * Runs the tests on a single daemon thread with a timeout, so a stuck
     * test cannot block the caller. On timeout the thread is interrupted
     * but may keep running.
     */
    private void runWithTimeout(ClassLoader child, List<Class<?>> tests,
            RunOutcome out, int timeoutSec, int stackCap) {
        // A fresh executor per call; its one thread carries the test classpath as context loader.
        ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "runjunit-" + System.nanoTime());
            t.setDaemon(true); // daemon: a dangling timeout thread must not block JVM shutdown
            t.setContextClassLoader(child); // test code using the context classloader sees the test classpath
            return t;
        });
        try {
            exec.submit(() -> runJUnitCore(child, tests, out, stackCap))
                    .get(timeoutSec, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            out.timedOut = true;
            out.message = "Timeout nach " + timeoutSec
                    + " s — Testlauf abgebrochen (haengender Test?).";
        } catch (Exception e) {
            out.runnerError = e.toString();
        } finally {
            // shutdownNow(): interrupts the running thread; JUnitCore may ignore it.
            exec.shutdownNow();
        }
    }

    private void runJUnitCore(ClassLoader child, List<Class<?>> tests,
            RunOutcome out, int stackCap) {
        // No compile-time access to org.junit.* (it lives only in the child
        // classloader) — everything goes through reflection.
        Class<?> coreCls;
        try {
            // JUnitCore is loaded from the child loader so runner and test classes share the same
            // org.junit classes; annotations from a different loader would not be recognised.
            coreCls = Class.forName("org.junit.runner.JUnitCore", true, child);
        } catch (Throwable t) {
            out.runnerError = "JUnit ist nicht im Projekt-Klassenpfad "
                    + "(org.junit.runner.JUnitCore nicht ladbar): " + t;
            return;
        }
        Object core;
        Method runMethod;
        try {
            core = coreCls.getDeclaredConstructor().newInstance();
            // run(Class...) is a varargs method, which reflection exposes with a single Class[]
            // parameter.
            runMethod = coreCls.getMethod("run", Class[].class);
        } catch (Throwable t) {
            out.runnerError = "JUnitCore API unerwartet: " + t;
            return;
        }

        Object result;
        try {
            Class<?>[] arr = tests.toArray(new Class<?>[0]);
            // The cast to Object passes the array as the one argument; without it, invoke would
            // spread it into separate arguments.
            result = runMethod.invoke(core, (Object) arr);
        } catch (Throwable t) {
            // Method.invoke wraps exceptions thrown by run in InvocationTargetException; its cause
            // is the real error.
            Throwable reported = t.getCause() != null ? t.getCause() : t;
            out.runnerError = "JUnit-Lauf abgebrochen: " + reported;
            return;
        }
        try {
            Class<?> resultCls = result.getClass();
            Method runCount = resultCls.getMethod("getRunCount");
            Method ignoreCount = resultCls.getMethod("getIgnoreCount");
            Method failCount = resultCls.getMethod("getFailureCount");
            Method runTime = resultCls.getMethod("getRunTime");
            Method failures = resultCls.getMethod("getFailures");

            out.testsRun = ((Number) runCount.invoke(result)).longValue();
            out.ignoreCount = ((Number) ignoreCount.invoke(result)).longValue();
            out.runTimeMillis = ((Number) runTime.invoke(result)).longValue();
            Object failList = failures.invoke(result);
            out.failureCount = ((Number) failCount.invoke(result)).longValue();

            // If getFailures does not return a List, failed_tests stays empty while the failure
            // count is still reported.
            if (failList instanceof List<?> fl) {
                for (Object f : fl) {
                    FailureInfo fi = new FailureInfo();
                    // Each accessor is read in its own try, so one missing value leaves only that
                    // field null; null fields are left out of the result map.
                    try {
                        Object d = f.getClass().getMethod("getDescription").invoke(f);
                        if (d != null) {
                            Object clz = d.getClass().getMethod("getClassName").invoke(d);
                            Object meth = d.getClass().getMethod("getMethodName").invoke(d);
                            fi.className = clz == null ? null : String.valueOf(clz);
                            fi.methodName = meth == null ? null : String.valueOf(meth);
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        Object msg = f.getClass().getMethod("getMessage").invoke(f);
                        fi.message = msg == null ? null : String.valueOf(msg);
                    } catch (Throwable ignored) {
                    }
                    try {
                        Object trace = f.getClass().getMethod("getTrace").invoke(f);
                        // A null trace becomes an empty string.
                        fi.trace = capLines(trace == null ? "" : String.valueOf(trace), stackCap);
                    } catch (Throwable ignored) {
                    }
                    out.failures.add(fi);
                }
            }
        } catch (Throwable t) {
            // Run executed, result not introspectable — report instead of "success".
            out.runnerError = "JUnit-Ergebnis nicht lesbar: " + t;
        }
    }

    /**
     * Keeps at most maxLines lines and appends a count of the rest. Example: a 20-line trace with
     * maxLines 15 yields 15 lines plus "... (5 weitere Zeilen gekuerzt)". With limit -1, a
     * trailing newline counts as one extra empty line.
     */
    private static String capLines(String stack, int maxLines) {
        if (stack == null) {
            return "";
        }
        String[] lines = stack.split("\n", -1);
        if (lines.length <= maxLines) {
            return stack;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLines && i < lines.length; i++) {
            sb.append(lines[i]).append('\n');
        }
        sb.append("... (").append(lines.length - maxLines).append(" weitere Zeilen gekuerzt)");
        return sb.toString();
    }

    private static final class FailureInfo {
        String className;
        String methodName;
        String message;
        String trace;
    }

    /**
     * Mutable accumulator filled in phases: discovery load errors, the runner's counts and
     * failures, timeout and error flags; toMap turns it into the tool result.
     */
    private static final class RunOutcome {
        final String project;
        final long classpathEntries;
        long classesRun;
        long testsRun;
        long failureCount;
        long ignoreCount;
        long runTimeMillis;
        boolean timedOut;
        String runnerError;
        String message;
        final List<FailureInfo> failures = new ArrayList<>();
        final List<String> loadErrors = new ArrayList<>();

        RunOutcome(String project, long classpathEntries) {
            this.project = project;
            this.classpathEntries = classpathEntries;
        }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("project", project);
            m.put("classes_run", classesRun);
            m.put("tests_run", testsRun);
            m.put("failures", failureCount);
            m.put("ignored", ignoreCount);
            m.put("time_millis", runTimeMillis);
            // success: no failures, no runner error, no timeout.
            m.put("success", failureCount == 0 && runnerError == null && !timedOut);
            m.put("classpath_entries", classpathEntries);
            if (timedOut) {
                m.put("timeout", true);
            }
            if (message != null) {
                m.put("message", message);
            }
            if (runnerError != null) {
                m.put("runner_error", runnerError);
            }
            List<Map<String, Object>> failedTests = new ArrayList<>();
            for (FailureInfo fi : failures) {
                Map<String, Object> fm = new LinkedHashMap<>();
                if (fi.className != null) {
                    fm.put("class", fi.className);
                }
                if (fi.methodName != null) {
                    fm.put("method", fi.methodName);
                }
                if (fi.message != null) {
                    fm.put("message", fi.message);
                }
                if (fi.trace != null) {
                    fm.put("stacktrace", fi.trace);
                }
                failedTests.add(fm);
            }
            m.put("failed_tests", failedTests);
            // Load errors are reported but do not affect success.
            m.put("load_errors", loadErrors);
            return m;
        }
    }

}
