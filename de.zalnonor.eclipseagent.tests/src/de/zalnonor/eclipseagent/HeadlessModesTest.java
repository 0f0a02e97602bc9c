/*
 * Runs each headless mode of EclipseAgentCore (self test, apply test, JUnit run, free task,
 * project import) against the fixture workspace and checks the results and the log lines that each
 * mode writes. A single class-level setup records the workspace location in ws and builds the
 * fixtures. Each test then makes its own core through core(), using a fresh temporary session
 * folder. The PreferenceStore handed to core() decides whether an agent endpoint is configured. An
 * empty store means no endpoint is set.
 */
package de.zalnonor.eclipseagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eos.Agent;
import eos.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The headless modes as HeadlessRunApp starts them: fixtures, then EclipseAgentCore. */
public class HeadlessModesTest {

    /**
     * Filesystem path of the workspace root, set once in fixtures(). Tests resolve fixture files
     * against it, for example demo/src/demo/Hello.java.
     */
    static Path ws;

    @BeforeClass
    public static void fixtures() throws Exception {
        ws = Path.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
        TestSupport.fixtures();
    }

    static EclipseAgentCore core(PreferenceStore store) throws Exception {
        // Each call gets its own temporary sessions folder, so cores built in different tests
        // never share session files.
        return new EclipseAgentCore(new EndpointConfig(store), Files.createTempDirectory("sessions"),
                EclipseAgentCore.defaultSystemPrompt(ws.toString()), null);
    }

    private static String log(EclipseAgentCore core) {
        // Joining the log lines with newlines lets one contains() check match a JSON fragment
        // wherever it falls in the log.
        return String.join("\n", core.logLines());
    }

    @Test
    public void selfTestIsStoppedByTheWriteGate() throws Exception {
        EclipseAgentCore core = core(new PreferenceStore());
        Agent.Result r = core.runSelfTest();
        assertEquals("Selbsttest abgeschlossen.", r.finalText());
        // The self test is expected to list exactly these four demo files, in this order.
        assertTrue(log(core).contains("\"files\":[\"src/demo/Calc.java\",\"src/demo/CalcTest.java\","
                + "\"src/demo/Hello.java\",\"src/demo/HelloFailTest.java\"]"));
        // The write attempt is reported as not written, with reason "Schreibschutz aktiv". The
        // next check confirms that Hello.java on disk still holds its class declaration.
        assertTrue(log(core).contains("\"written\":false,\"created\":false,\"reason\":\"Schreibschutz aktiv"));
        assertTrue(Files.readString(ws.resolve("demo/src/demo/Hello.java")).contains("public class Hello {"));
    }

    @Test
    public void applyTestWritesHelloJava() throws Exception {
        Path hello = ws.resolve("demo/src/demo/Hello.java");
        // Deleting Hello.java and letting ensureFixture() recreate it gives the apply test a known
        // starting file, whatever earlier tests did.
        Files.delete(hello);
        FixtureFactory.ensureFixture();
        EclipseAgentCore core = core(new PreferenceStore());
        core.runApplyTest();
        assertTrue(Files.readString(hello).contains("\"Hallo vom Eclipse-Agent-APPLY-TEST\""));
        assertTrue(log(core).contains("\"written\":true"));
        // The log shows the changed line in the numbered "5|" form. The quotes are escaped twice
        // because the line sits inside a JSON string.
        assertTrue(log(core).contains("5|    public static final String GREETING = \\\"Hallo vom Eclipse-Agent-APPLY-TEST"));
    }

    @Test
    public void junitTestCountsTheFixture() throws Exception {
        EclipseAgentCore core = core(new PreferenceStore());
        core.runJUnitTest();
        String log = log(core);
        // The fixture run is expected to cover 2 classes and 3 tests, with 1 failure and 1 ignored
        // test.
        assertTrue(log, log.contains("\"classes_run\":2,\"tests_run\":3,\"failures\":1,\"ignored\":1,"));
        assertTrue(log, log.contains("\"class\":\"demo.HelloFailTest\",\"method\":\"failsDeterministically\","
                + "\"message\":\"expected:<[erwarteter Wert]>"));
        // An unloadable class such as demo.NoSuchClass is reported in the log and does not abort
        // the run.
        assertTrue(log, log.contains("Testklasse nicht ladbar: demo.NoSuchClass"));
    }

    @Test
    public void freeTaskRunsTheLoopAgainstTheEndpoint() throws Exception {
        PreferenceStore store = new PreferenceStore();
        // Points the endpoint at the stub server with model "stub". The task below uses the
        // tool:name:args form, and the test expects exactly one tool call for it.
        store.setValue(EndpointConfig.KEY_BASE_URL, TestSupport.stubUrl());
        store.setValue(EndpointConfig.KEY_MODEL, "stub");
        EclipseAgentCore core = core(store);
        Agent.Result r = core.run("tool:workspace_list:{\"project\":\"calcapp\"}");
        assertEquals(1, r.toolCalls());
        assertTrue(r.finalText(), r.finalText().startsWith("Tool-Ergebnisse:\n- workspace_list: "
                + "{\"success\":true,\"data\":{\"projects\":[{\"name\":\"calcapp\""));
        Path out = Files.createTempFile("task", ".out");
        // The written transcript must contain the metrics block, with 1 iteration and 1 tool call
        // for this run.
        EclipseAgentCore.writeTranscript(out, r, core.logLines());
        assertTrue(Files.readString(out).contains("-- Kennzahlen --\nIterationen: 1\nTool-Aufrufe: 1\n"));
    }

    @Test
    public void missingEndpointIsRefusedBeforeAnyTool() throws Exception {
        EclipseAgentCore core = core(new PreferenceStore());
        try {
            // With an empty store the run must throw before it does anything. fail() marks the
            // case where no exception was raised.
            core.run("egal");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Kein Agent-Endpoint konfiguriert"));
        }
        // No log lines at all proves that the refusal came before any tool ran.
        assertEquals(0, core.logLines().size());
    }

    @Test
    public void projectsLyingInTheWorkspaceFolderAreImported() throws Exception {
        // Builds a project folder directly on disk with a minimal .project file. The workspace
        // does not know about this folder until importExternalProjects() registers it, and only
        // then does the resources API see notes.txt.
        Path ext = ws.resolve("extern");
        Files.createDirectories(ext.resolve("src"));
        Files.writeString(ext.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription>"
                + "<name>extern</name><comment></comment><projects></projects><buildSpec></buildSpec>"
                + "<natures></natures></projectDescription>");
        Files.writeString(ext.resolve("src/notes.txt"), "x");
        FixtureFactory.importExternalProjects();
        assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("extern").getFile("src/notes.txt").exists());
    }
}
