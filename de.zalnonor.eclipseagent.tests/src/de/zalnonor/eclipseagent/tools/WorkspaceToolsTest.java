/*
 * Tests the rules of the workspace tools: file patches, the write gate, listing, reading, build
 * and problem markers, and run_junit. Every call goes through one ToolRegistry built by
 * EclipseAgentCore.buildRegistry(). call() dispatches a tool with a per-call allow_auto_apply flag
 * and returns the raw JSON answer. data() additionally requires success and returns the data map.
 * IdeToolsTest imports these two helpers. The file tests write into a sandbox project that is
 * created once and read back from disk.
 */
package de.zalnonor.eclipseagent.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalnonor.eclipseagent.EclipseAgentCore;
import de.zalnonor.eclipseagent.FixtureFactory;

import eos.AgentContext;
import eos.Config;
import eos.MiniJson;
import eos.TestSupport;
import eos.ToolCall;
import eos.ToolRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the workspace tools, dispatched through EclipseAgentCore.buildRegistry(). */
public class WorkspaceToolsTest {

    /**
     * A single registry is shared by all tests here and by IdeToolsTest. The core behind it gets a
     * null config, "." as its sessions folder and an empty prompt.
     */
    private static final ToolRegistry REG = new EclipseAgentCore(null, Path.of("."), "", null).buildRegistry();
    private static IProject sandbox;

    @BeforeClass
    public static void fixtures() throws Exception {
        TestSupport.fixtures();
        sandbox = ResourcesPlugin.getWorkspace().getRoot().getProject("sandbox");
        // A project that exists may stay from an earlier run, so it is created only when it is
        // missing. open() is still needed because IProject.create leaves a new project closed.
        if (!sandbox.exists()) sandbox.create(new NullProgressMonitor());
        sandbox.open(new NullProgressMonitor());
    }

    static String call(String tool, String args, boolean autoApply) {
        // The config points at a file path that does not exist. Only allow_auto_apply is set on
        // it, so each call picks its own write-gate setting.
        Config c = new Config(Path.of("/nonexistent/c.json"));
        c.set("allow_auto_apply", autoApply);
        return REG.dispatch(new ToolCall("1", tool, args), new AgentContext(c, REG, "t"));
    }

    static Map<String, Object> data(String tool, String args) {
        // data() always runs with auto-apply on. If success is not true, the raw body becomes the
        // assertion message.
        String body = call(tool, args, true);
        Map<String, Object> m = MiniJson.asMap(MiniJson.parse(body));
        assertEquals(body, true, m.get("success"));
        return MiniJson.asMap(m.get("data"));
    }

    private static String disk(String rel) throws Exception {
        // The refresh keeps the workspace in step with the file that the tool just changed. The
        // content itself is read straight from the filesystem.
        sandbox.refreshLocal(IResource.DEPTH_INFINITE, null);
        return Files.readString(Path.of(sandbox.getLocation().toOSString()).resolve(rel));
    }

    private static String patch(String file, String ops) {
        // Every patch targets a path under sandbox/ and asks for apply:true, with auto-apply on.
        return call("file_apply_patch", "{\"path\":\"sandbox/" + file + "\",\"operations\":" + ops + ",\"apply\":true}", true);
    }

    @Test
    public void patchOperationsRewriteTheFile() throws Exception {
        // The create text has no trailing newline, but the file is stored with one.
        assertTrue(patch("p/ops.txt", "[{\"op\":\"create\",\"text\":\"a\\nb\\nc\"}]").contains("\"created\":true"));
        assertEquals("a\nb\nc\n", disk("p/ops.txt"));
        patch("p/ops.txt", "[{\"op\":\"replace\",\"find\":\"b\",\"replace\":\"B\"},"
                + "{\"op\":\"insert_after_line\",\"line\":1,\"text\":\"a2\"},"
                + "{\"op\":\"delete_lines\",\"from\":4,\"to\":4},{\"op\":\"append\",\"text\":\"z\"}]");
        assertEquals("a\na2\nB\nz\n", disk("p/ops.txt"));
    }

    @Test
    public void invalidPatchesChangeNothing() throws Exception {
        // The text already ends in a newline, so the file is exactly "x\nx\n". The errors below
        // count this content as 3 lines.
        patch("bad.txt", "[{\"op\":\"create\",\"text\":\"x\\nx\\n\"}]");
        assertTrue(patch("bad.txt", "[{\"op\":\"create\",\"text\":\"neu\"}]").contains("create: Datei existiert bereits"));
        // The replace is refused because "x" occurs twice. A find text must match exactly once.
        assertTrue(patch("bad.txt", "[{\"op\":\"replace\",\"find\":\"x\",\"replace\":\"y\"}]").contains("2x vorhanden (nicht eindeutig)"));
        assertTrue(patch("bad.txt", "[{\"op\":\"replace\",\"find\":\"q\",\"replace\":\"y\"}]").contains("find-Text nicht vorhanden"));
        assertTrue(patch("bad.txt", "[{\"op\":\"insert_after_line\",\"line\":9,\"text\":\"y\"}]").contains("Zeile 9 > Dateizeilen 3"));
        assertTrue(patch("bad.txt", "[{\"op\":\"delete_lines\",\"from\":2,\"to\":7}]").contains("bis 7 > Dateizeilen 3"));
        // A valid append is followed by an unknown op, and the whole patch is rejected. The final
        // disk check shows that the append was not written either.
        assertTrue(patch("bad.txt", "[{\"op\":\"append\",\"text\":\"y\"},{\"op\":\"rename\"}]").contains("Unbekannte op: rename"));
        assertTrue(patch("fehlt.txt", "[{\"op\":\"append\",\"text\":\"y\"}]").contains("Workspace-Datei nicht gefunden"));
        // After all the failed patches, the file still holds its original content.
        assertEquals("x\nx\n", disk("bad.txt"));
    }

    @Test
    public void writeGateDecidesBetweenDiffAndWrite() throws Exception {
        patch("gate.txt", "[{\"op\":\"create\",\"text\":\"alt\"}]");
        String args = "{\"path\":\"sandbox/gate.txt\",\"operations\":[{\"op\":\"replace\",\"find\":\"alt\",\"replace\":\"neu\"}],\"apply\":true}";
        // With auto-apply off, apply:true only returns a diff of the change and leaves the file
        // untouched.
        String gated = call("file_apply_patch", args, false);
        assertTrue(gated, gated.contains("\"written\":false") && gated.contains("\"diff\":\"-alt\\n+neu\""));
        assertEquals("alt\n", disk("gate.txt"));
        // With auto-apply on but apply:false, the result is a preview that is also not written.
        // Only both flags set, as in the next call, write the file.
        String preview = call("file_apply_patch", args.replace("\"apply\":true", "\"apply\":false"), true);
        assertTrue(preview.contains("\"written\":false,\"created\":false,\"file\""));
        assertTrue(call("file_apply_patch", args, true).contains("\"written\":true"));
        assertEquals("neu\n", disk("gate.txt"));
    }

    @Test
    public void workspaceListFilterAndCapAndFileReadRange() {
        // max_files set to 2 keeps only the first two of the four demo files, in the same order
        // the self test lists them.
        List<Object> projects = MiniJson.asList(data("workspace_list", "{\"project\":\"demo\",\"max_files\":2}").get("projects"));
        assertEquals(1, projects.size());
        assertEquals(List.of("src/demo/Calc.java", "src/demo/CalcTest.java"), MiniJson.asMap(projects.get(0)).get("files"));
        // A filter that matches no project still succeeds and explains the empty result in a hint.
        assertEquals("keine Projekte im Workspace (Filter: gibtsnicht)",
                data("workspace_list", "{\"project\":\"gibtsnicht\"}").get("hint"));
        Map<String, Object> read = data("file_read", "{\"path\":\"/demo/src/demo/Calc.java\",\"offset\":5,\"limit\":1}");
        assertEquals("5|    public static int add(int a, int b) { return a + b; }\n", read.get("content"));
        assertEquals(9L, read.get("total_lines"));
        assertTrue(call("file_read", "{\"path\":\"demo/nix.java\"}", true).contains("Workspace-Datei nicht gefunden"));
    }

    @Test
    public void brokenFileShowsUpInBuildAndProblems() throws Exception {
        Path broken = Path.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), "demo/src/demo/Broken.java");
        Files.writeString(broken, "package demo;\n\npublic class Broken {\n    int x = \"text\";\n}\n");
        try {
            ResourcesPlugin.getWorkspace().getRoot().getProject("demo").refreshLocal(IResource.DEPTH_INFINITE, null);
            Map<String, Object> build = data("build_workspace", "{\"project\":\"demo\"}");
            // The test asks for at least one error, since the whole build may report more than
            // this file alone.
            assertTrue(build.toString(), (Long) build.get("errors") >= 1);
            Map<String, Object> problems = data("ide_problems",
                    "{\"project\":\"demo\",\"file\":\"demo/src/demo/Broken.java\",\"severity\":\"error\"}");
            // Filtered to this file with severity error, exactly one marker must remain. It
            // carries a project-relative path and its line as the string "4".
            assertEquals(1L, problems.get("errors"));
            Map<String, Object> marker = MiniJson.asMap(MiniJson.asList(problems.get("shown_markers")).get(0));
            assertEquals("src/demo/Broken.java", marker.get("file"));
            assertEquals("4", marker.get("line"));
            // A project-relative file filter without a project also works, and severity warning
            // finds no markers on this file.
            assertEquals(0L, data("ide_problems", "{\"file\":\"src/demo/Broken.java\",\"severity\":\"warning\"}").get("total_markers"));
            assertTrue(call("ide_problems", "{\"severity\":\"fatal\"}", true).contains("severity muss error, warning oder info sein"));
            assertTrue(call("ide_problems", "{\"project\":\"gibtsnicht\"}", true).contains("Projekt existiert nicht"));
        } finally {
            // The broken file is deleted and the project refreshed even when an assertion fails,
            // so that demo still builds cleanly for the other tests.
            Files.delete(broken);
            ResourcesPlugin.getWorkspace().getRoot().getProject("demo").refreshLocal(IResource.DEPTH_INFINITE, null);
        }
    }

    @Test
    public void runJUnitNeedsAJavaProject() {
        assertTrue(call("run_junit", "{\"project\":\"calcapp\"}", true).contains("Projekt 'calcapp' hat keine Java-Nature"));
        assertTrue(call("run_junit", "{\"project\":\"gibtsnicht\"}", true).contains("Kein offenes Projekt zum Testen"));
    }

    @Test
    public void runJUnitLoadsALibraryJarInsideTheWorkspace() throws Exception {
        // demo.Calc as built by the demo project, packed into lib/calc.jar of the project libjar.
        data("build_workspace", "{\"project\":\"demo\"}");
        Path proj = Path.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), "libjar");
        Files.createDirectories(proj.resolve("lib"));
        Files.createDirectories(proj.resolve("src/lib"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(proj.resolve("lib/calc.jar")))) {
            jar.putNextEntry(new JarEntry("demo/Calc.class"));
            // resolveSibling steps from the libjar folder to the workspace root, so the path
            // resolves to demo/bin/demo/Calc.class.
            jar.write(Files.readAllBytes(proj.resolveSibling("demo/bin/demo/Calc.class")));
        }
        Files.writeString(proj.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription>"
                + "<name>libjar</name><comment></comment><projects></projects><buildSpec><buildCommand>"
                + "<name>org.eclipse.jdt.core.javabuilder</name><arguments></arguments></buildCommand></buildSpec>"
                + "<natures><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>");
        // The fixture classpath is reused with a lib entry for lib/calc.jar inserted before the
        // output entry.
        Files.writeString(proj.resolve(".classpath"), FixtureFactory.fixtureClasspathXml().replace(
                "<classpathentry kind=\"output\"", "<classpathentry kind=\"lib\" path=\"lib/calc.jar\"/><classpathentry kind=\"output\""));
        Files.writeString(proj.resolve("src/lib/LibTest.java"), "package lib;\n\npublic class LibTest {\n"
                + "    @org.junit.Test public void add() { org.junit.Assert.assertEquals(3, demo.Calc.add(1, 2)); }\n}\n");
        FixtureFactory.importExternalProjects();
        // LibTest compiles and passes only if demo.Calc is loaded from the jar inside the
        // workspace. That gives one test run and no failures.
        Map<String, Object> run = data("run_junit", "{\"project\":\"libjar\"}");
        assertEquals(run.toString(), 1L, run.get("tests_run"));
        assertEquals(run.toString(), 0L, run.get("failures"));
    }
}
