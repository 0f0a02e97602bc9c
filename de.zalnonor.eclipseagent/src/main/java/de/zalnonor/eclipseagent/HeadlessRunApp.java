/*
 * Runs the agent without a UI as an Equinox application, driven entirely by system properties.
 * start reads the flags and prepares the session directory and workspace fixtures. It then builds
 * an in-memory preference store that receives the property overrides, passes that store to an
 * EclipseAgentCore, and runs one of three self-tests or a free-form task. The transcript goes to
 * the output file; for each self-test flag, a verdict method reads that file back and prints
 * OK/FAIL lines based on substring checks. Diagnostic mode only prints OSGi bundle and
 * class-loading status, and it returns before any fixture is created.
 */
package de.zalnonor.eclipseagent;

import eos.Agent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Headless-Einstieg: legt die Fixtures an, fuehrt eine Agent-Aufgabe oder
 * einen der Selbsttests aus und schreibt das Transkript in eine Datei.
 */
public final class HeadlessRunApp implements org.eclipse.equinox.app.IApplication {

    @Override
    public Object start(org.eclipse.equinox.app.IApplicationContext context) throws Exception {
        String task = prop("agent.task",
                "Beschreibe das Projekt 'demo': liste zuerst die Dateien im Workspace auf, "
                        + "lies dann src/demo/Hello.java und fasse den Inhalt in 2-3 Saetzen zusammen.");
        // Flags are compared case-insensitively with "true"; any other value, such as "yes" or
        // "1", counts as false.
        boolean selfTest = "true".equalsIgnoreCase(prop("agent.selftest", "false"));
        boolean applyTest = "true".equalsIgnoreCase(prop("agent.applytest", "false"));
        boolean junitTest = "true".equalsIgnoreCase(prop("agent.junittest", "false"));
        boolean diag = "true".equalsIgnoreCase(prop("agent.diag", "false"));
        Path out = Path.of(prop("agent.out", "/tmp/eclipse-agent-headless.out"));
        Path sessionDir = Path.of(prop("agent.sessionDir",
                System.getProperty("java.io.tmpdir") + "/eclipse-agent-sessions"));
        // The baseUrl shows "(default)" when the property is unset or blank, since prop then
        // returns the given default.
        System.out.println("[HEADLESS] selftest=" + selfTest + " applytest=" + applyTest
                + " junittest=" + junitTest + " diag=" + diag + " out=" + out
                + " baseUrl=" + prop("agent.baseUrl", "(default)"));
        try {
            // The session directory is created before the diag check, so it exists even in
            // diagnostic mode.
            Files.createDirectories(sessionDir);
            if (diag) {
                printDiag();
                return org.eclipse.equinox.app.IApplication.EXIT_OK;
            }
            // Runs before the fixtures, which give "demo" the JDT Java nature and builder.
            EclipseAgentCore.ensureJdtBundles();
            FixtureFactory.ensureFixture();
            FixtureFactory.ensureCalcApp();
            FixtureFactory.importExternalProjects();
            // A PreferenceStore without a file lives only in memory, so the overrides below last
            // for this run only; the config is built on this store before they are set.
            org.eclipse.jface.preference.PreferenceStore store = new org.eclipse.jface.preference.PreferenceStore();
            EndpointConfig config = new EndpointConfig(store);
            if (prop("agent.baseUrl", null) != null) {
                store.setValue("eclipseagent.baseUrl", prop("agent.baseUrl", null));
            }
            if (prop("agent.model", null) != null) {
                store.setValue("eclipseagent.model", prop("agent.model", null));
            }
            if ("true".equalsIgnoreCase(prop("agent.allowAutoApply", "false"))) {
                store.setValue("eclipseagent.allowAutoApply", true);
            }
            if (prop("agent.maxIter", null) != null) {
                // A non-numeric value such as "ten" makes parseInt throw; the catch below then
                // writes the error to the output file and returns exit code 1.
                store.setValue("eclipseagent.maxIter", Integer.parseInt(prop("agent.maxIter", null)));
            }
            String wsPath = org.eclipse.core.resources.ResourcesPlugin.getWorkspace()
                    .getRoot().getLocation().toOSString();
            EclipseAgentCore core = new EclipseAgentCore(config, sessionDir,
                    EclipseAgentCore.defaultSystemPrompt(wsPath),
                    line -> System.out.println("[agent] " + line));
            Agent.Result result;
            // Only one run happens, with precedence selftest, then applytest, then junittest, then
            // the free-form task.
            if (selfTest) {
                result = core.runSelfTest();
            } else if (applyTest) {
                result = core.runApplyTest();
            } else if (junitTest) {
                result = core.runJUnitTest();
            } else {
                result = core.run(task);
            }
            // The transcript must be written before the verdicts, because each verdict reads it
            // back from out.
            EclipseAgentCore.writeTranscript(out, result, core.logLines());
            System.out.println("[HEADLESS] fertig: " + result.iterations() + " Iteration(en), "
                    + result.toolCalls() + " Tool-Call(s), " + result.finalText().length()
                    + " Zeichen Finalantwort");
            // Each verdict is chosen by its own flag, independently of which branch ran above.
            if (selfTest) {
                printSelftestVerdict(out);
            }
            if (applyTest) {
                printApplyTestVerdict(out);
            }
            if (junitTest) {
                printJUnitTestVerdict(out);
            }
            return org.eclipse.equinox.app.IApplication.EXIT_OK;
        } catch (Throwable e) {
            System.err.println("[HEADLESS] FEHLER: " + e);
            e.printStackTrace();
            try {
                Files.writeString(out, "HEADLESS-FEHLER: " + e);
            } catch (Exception ignored) {
            }
            return 1;
        }
    }

    /**
     * Nothing to stop, because start does all of its work synchronously before it returns.
     */
    @Override
    public void stop() {
    }

    /**
     * OSGi-Diagnose-Modus: Bundle-Status der relevanten Bundles und
     * Ladbarkeit einiger UI-Klassen.
     */
    private static void printDiag() {
        System.out.println("== OSGi-Diagnose ==");
        var self = org.eclipse.core.runtime.Platform.getBundle("de.zalnonor.eclipseagent");
        diagBundle("de.zalnonor.eclipseagent");
        diagBundle("org.eclipse.ui");
        diagBundle("org.eclipse.ui.ide");
        diagBundle("org.eclipse.ui.editors");
        // States from RESOLVED upward (RESOLVED, STARTING, STOPPING, ACTIVE) use this class's own
        // loader; a missing or unresolved bundle falls back to the thread context loader.
        ClassLoader cl = self != null && self.getState() >= org.osgi.framework.Bundle.RESOLVED
                ? HeadlessRunApp.class.getClassLoader()
                : Thread.currentThread().getContextClassLoader();
        for (String cn : new String[] {
                "org.eclipse.ui.ide.IDE",
                "org.eclipse.ui.part.FileEditorInput",
                "org.eclipse.ui.texteditor.ITextEditor",
                "org.eclipse.ui.commands.ICommandService"}) {
            try {
                // With initialize set to false, the check only tests whether the class can be
                // loaded and does not run static initializers.
                Class<?> c = Class.forName(cn, false, cl);
                System.out.println("[DIAG] eigenes CL \"" + cn + "\" -> OK " + c.getName());
            } catch (Throwable t) {
                System.out.println("[DIAG] eigenes CL \"" + cn + "\" -> FEHLER " + t);
            }
        }
    }

    /**
     * Prints the bundle state, plus its Require-Bundle and Export-Package headers cut to 200
     * characters; a missing header prints as "(leer)", and a missing bundle prints no headers.
     */
    private static void diagBundle(String symbolic) {
        var b = org.eclipse.core.runtime.Platform.getBundle(symbolic);
        System.out.println("[DIAG] Bundle " + symbolic + ": "
                + (b == null ? "NICHT VORHANDEN" : "state=" + stateName(b.getState())));
        if (b == null) return;
        String exports = b.getHeaders().get("Export-Package");
        String req = b.getHeaders().get("Require-Bundle");
        System.out.println("[DIAG]   Require-Bundle=" + (req == null ? "(leer)"
                : req.length() > 200 ? req.substring(0, 200) : req));
        System.out.println("[DIAG]   Export-Package=" + (exports == null ? "(leer)"
                : exports.length() > 200 ? exports.substring(0, 200) : exports));
    }

    /**
     * Maps the OSGi bundle state constants to names; any other value is printed as its number.
     */
    private static String stateName(int s) {
        return switch (s) {
            case org.osgi.framework.Bundle.UNINSTALLED -> "UNINSTALLED";
            case org.osgi.framework.Bundle.INSTALLED -> "INSTALLED";
            case org.osgi.framework.Bundle.RESOLVED -> "RESOLVED";
            case org.osgi.framework.Bundle.STARTING -> "STARTING";
            case org.osgi.framework.Bundle.STOPPING -> "STOPPING";
            case org.osgi.framework.Bundle.ACTIVE -> "ACTIVE";
            default -> String.valueOf(s);
        };
    }

    /**
     * An unset or blank property yields the default, so for example -Dagent.model= with no value
     * leaves the model unchanged because prop returns null.
     */
    private static String prop(String key, String def) {
        String v = System.getProperty(key);
        return (v == null || v.isBlank()) ? def : v;
    }

    /**
     * Prueft das Transkript des JUnit-Selbsttests: 2 Klassen, 3 Tests,
     * 1 Failure ({@code HelloFailTest} mit "erwarteter Wert"), 1 ignorierter
     * Test sowie ein lesbarer Fehler fuer eine unbekannte Testklasse.
     */
    private static void printJUnitTestVerdict(Path out) {
        try {
            String content = Files.readString(out, StandardCharsets.UTF_8);
            // Counts are matched as compact JSON substrings with no space after the colon,
            // anywhere in the whole transcript.
            boolean classesOk = content.contains("\"classes_run\":2");
            boolean testsOk = content.contains("\"tests_run\":3");
            boolean failsOk = content.contains("\"failures\":1");
            boolean ignOk = content.contains("\"ignored\":1");
            boolean failClassOk = content.contains("HelloFailTest");
            boolean msgOk = content.contains("erwarteter Wert");
            // This text is expected from the run's attempt on a test class that does not exist.
            boolean unknownClassOk = content.contains("Testklasse nicht ladbar");
            boolean all = classesOk && testsOk && failsOk && ignOk && failClassOk && msgOk && unknownClassOk;
            System.out.println("[JUNITTEST] classes_run=2 erkannt:       " + (classesOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] tests_run=3 erkannt:         " + (testsOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] failures=1 erkannt:          " + (failsOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] ignored=1 erkannt:           " + (ignOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] Fehlerklasse HelloFailTest:  " + (failClassOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] Fehlermeldung 'erwarteter Wert': " + (msgOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] unbekannte Klasse -> Fehler: " + (unknownClassOk ? "OK" : "FAIL"));
            System.out.println("[JUNITTEST] GESAMT: " + (all ? "GRUEN" : "ROT"));
        } catch (Exception e) {
            System.out.println("[JUNITTEST] Transkript nicht lesbar: " + e);
        }
    }

    /**
     * Prueft den Apply-Selbsttest: {@code file_apply_patch} meldet
     * {@code "written":true}, {@code file_read} sieht die Aenderung und die
     * Datei auf Platte enthaelt {@code APPLY-TEST}.
     */
    private static void printApplyTestVerdict(Path out) {
        try {
            List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
            // The tool name and its result must appear on the same transcript line for a match.
            boolean applyOk = lines.stream().anyMatch(l ->
                    l.contains("TOOL file_apply_patch") && l.contains("\"written\":true"));
            boolean readOk = lines.stream().anyMatch(l ->
                    l.contains("TOOL file_read") && l.contains("APPLY-TEST"));
            // Reads Hello.java directly from disk, independently of the transcript; because
            // ensureFixture never overwrites files, a marker from an earlier run is still seen
            // here.
            Path helloJava = Path.of(org.eclipse.core.resources.ResourcesPlugin.getWorkspace()
                    .getRoot().getLocation().toOSString()).resolve("demo/src/demo/Hello.java");
            boolean diskOk = Files.isRegularFile(helloJava)
                    && Files.readString(helloJava, StandardCharsets.UTF_8).contains("APPLY-TEST");
            System.out.println("[APPLYTEST] file_apply_patch schrieb (written:true): "
                    + (applyOk ? "OK" : "FAIL"));
            System.out.println("[APPLYTEST] file_read sieht APPLY-TEST: "
                    + (readOk ? "OK" : "FAIL"));
            System.out.println("[APPLYTEST] Datei auf Platte enthaelt APPLY-TEST ("
                    + helloJava + "): " + (diskOk ? "OK" : "FAIL"));
        } catch (Exception e) {
            System.out.println("[APPLYTEST] Verifikation fehlgeschlagen: " + e);
        }
    }

    /** Prueft das Transkript des Selbsttests ({@code agent.selftest}). */
    private static void printSelftestVerdict(Path out) {
        try {
            List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
            // The self-test expects the listing to mention "demo" and the patch call to be refused
            // with "Schreibschutz" on the same line, meaning no write took place.
            boolean listOk = lines.stream().anyMatch(l ->
                    l.contains("TOOL workspace_list") && l.contains("demo"));
            boolean gateOk = lines.stream().anyMatch(l ->
                    l.contains("TOOL file_apply_patch") && l.contains("Schreibschutz"));
            System.out.println("[SELFTEST] workspace_list liefert 'demo': "
                    + (listOk ? "OK" : "FAIL"));
            System.out.println("[SELFTEST] file_apply_patch -> Gate-Fehler (Schreibschutz): "
                    + (gateOk ? "OK" : "FAIL"));
        } catch (Exception e) {
            System.out.println("[SELFTEST] Transkript nicht lesbar: " + e);
        }
    }
}
