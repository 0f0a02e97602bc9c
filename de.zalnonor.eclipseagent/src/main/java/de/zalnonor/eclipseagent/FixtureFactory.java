/*
 * Sets up the Eclipse workspace projects that a headless agent run works against. These are a Java
 * project "demo" filled from the text-block sources below, a plain project "calcapp", and any
 * project folders already lying in the workspace directory. ensureFixture first creates and opens
 * "demo" through the resources API. It then writes missing files straight to disk under the
 * workspace location, and finally refreshes so the workspace model sees those writes. The
 * .classpath comes from fixtureClasspathXml, which points at JUnit and Hamcrest JARs from the
 * running installation or falls back to the JUnit 4 container. Each public entry point only
 * creates what is absent.
 */
package de.zalnonor.eclipseagent;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Fixture-Anlage fuer den Agent-Selbsttest: Projekt {@code demo} mit
 * Quell- und JUnit-Testklassen, Projekt {@code calcapp} sowie der Import
 * bereits im Workspace-Verzeichnis liegender Projekte.
 */
public final class FixtureFactory {

    /**
     * Fallback classpath, used when the installation's JUnit or Hamcrest JAR is not found: it
     * relies on the JUnit 4 classpath container instead of direct library entries.
     */
    private static final String CLASSPATH_XML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <classpath>
            	<classpathentry kind="src" path="src"/>
            	<classpathentry kind="con" path="org.eclipse.jdt.launching.JRE_CONTAINER">
            		<attributes>
            			<attribute name="module" value="true"/>
            		</attributes>
            	</classpathentry>
            	<classpathentry kind="con" path="org.eclipse.jdt.junit.JUNIT4_CONTAINER"/>
            	<classpathentry kind="output" path="bin"/>
            </classpath>
            """;

    /**
     * HelloFailTest compares GREETING against a different string, so that test fails with
     * "erwarteter Wert" in its message, which printJUnitTestVerdict in HeadlessRunApp looks for.
     */
    private static final String HELLO_JAVA = """
            package demo;

            /** Fixture-Klasse fuer den Eclipse-Agent (nur zum Testen). */
            public class Hello {
                public static final String GREETING = "Hallo vom Eclipse-Agent-Fixture";

                public static void main(String[] args) {
                    System.out.println(GREETING);
                }
            }
            """;

    private static final String CALC_JAVA = """
            package demo;

            /** Kleine Rechen-Basisklasse der JUnit-Fixture. */
            public final class Calc {
                public static int add(int a, int b) { return a + b; }
                public static int subtract(int a, int b) { return a - b; }
                private Calc() {}
            }
            """;

    private static final String CALC_TEST_JAVA = """
            package demo;

            import static org.junit.Assert.assertEquals;

            import org.junit.Ignore;
            import org.junit.Test;

            public class CalcTest {

                @Test
                public void testAdd() {
                    assertEquals(4, Calc.add(2, 2));
                }

                @Test
                public void testSubtract() {
                    assertEquals(1, Calc.subtract(2, 1));
                }

                @Ignore("noch nicht fertig")
                @Test
                public void notReadyYet() {
                    assertEquals(0, Calc.add(0, 0));
                }
            }
            """;

    private static final String HELLO_FAIL_TEST_JAVA = """
            package demo;

            import static org.junit.Assert.assertEquals;

            import org.junit.Test;

            /** Fixture mit einem deterministisch fehlschlagenden Test. */
            public class HelloFailTest {

                @Test
                public void failsDeterministically() {
                    assertEquals("erwarteter Wert", Hello.GREETING);
                }
            }
            """;

    private FixtureFactory() {}

    // ---- JUnit-JAR-Erkennung ----

    /**
     * Absoluter {@code plugins}-Ordner der laufenden Eclipse-Installation,
     * {@code null} statt Exception.
     */
    private static File installPluginsDir() {
        // The property holds a URI string, so a malformed or non-file URI makes the URI or File
        // constructor throw; the catch turns that into null, like a missing property.
        try {
            String eu = System.getProperty("eclipse.home.location");
            if (eu == null || eu.isBlank()) return null;
            File home = new File(new URI(eu));
            File plugins = new File(home, "plugins");
            // A missing plugins folder also yields null, so callers need only a single null check.
            return plugins.isDirectory() ? plugins : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Erstes {@code prefix*.jar} im uebergebenen Plugins-Ordner, sonst {@code null}. */
    private static File findJar(File pluginsDir, String prefix) {
        if (pluginsDir == null) return null;
        // listFiles returns null if the folder cannot be read; its order is unspecified, so with
        // several matching versions the chosen JAR is not defined.
        File[] hits = pluginsDir.listFiles((dir, name) ->
                name.startsWith(prefix) && name.endsWith(".jar"));
        return (hits == null || hits.length == 0) ? null : hits[0];
    }

    /**
     * Der Classpath der JUnit-Test-Fixture: wenn {@code org.junit_*.jar} plus
     * {@code org.hamcrest_*.jar} im Installations-{@code plugins}-Ordner
     * erkannt werden, direkte {@code <classpathentry kind="lib" ...>}-
     * Eintraege mit absolutem Pfad auf beide JARs (vor dem Output-Eintrag);
     * sonst Fallback auf {@code org.eclipse.jdt.junit.JUNIT4_CONTAINER}.
     */
    public static String fixtureClasspathXml() {
        File plugins = installPluginsDir();
        File junitJar = findJar(plugins, "org.junit_");
        File hamcrestJar = findJar(plugins, "org.hamcrest_");
        // Both JARs are required: if only one is found, the container fallback is used rather than
        // a classpath with one direct entry.
        if (junitJar == null || hamcrestJar == null) {
            return CLASSPATH_XML; // Fallback: JUNIT4_CONTAINER
        }
        // Backslashes become forward slashes, so a Windows path such as C:\eclipse\plugins\a.jar
        // is written into the XML as C:/eclipse/plugins/a.jar.
        String junitPath = junitJar.getAbsolutePath().replace("\\", "/");
        String hamcrestPath = hamcrestJar.getAbsolutePath().replace("\\", "/");
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <classpath>
                	<classpathentry kind="src" path="src"/>
                	<classpathentry kind="con" path="org.eclipse.jdt.launching.JRE_CONTAINER">
                		<attributes>
                			<attribute name="module" value="true"/>
                		</attributes>
                	</classpathentry>
                	<classpathentry kind="lib" path="%s"/>
                	<classpathentry kind="lib" path="%s"/>
                	<classpathentry kind="output" path="bin"/>
                </classpath>
                """.formatted(junitPath, hamcrestPath);
    }

    // ---- demo-Fixture anlegen ----

    /**
     * Legt Projekt {@code demo} (Java-Nature und JDT-Builder, mit
     * {@code .classpath}, {@code src/demo/Hello.java}, {@code Calc.java},
     * {@code CalcTest.java}, {@code HelloFailTest.java}) idempotent an;
     * vorhandene Dateien werden nicht ueberschrieben.
     */
    public static void ensureFixture() throws Exception {
        // The disk paths below assume the project sits at workspace root/demo, the default
        // location for a project created from a description that sets no location.
        String wsRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
        Path demo = Path.of(wsRoot).resolve("demo");
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
        // Only a newly created project gets the Java nature and the Java builder here; an existing
        // "demo" keeps whatever description it already has.
        if (!p.exists()) {
            IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription("demo");
            desc.setNatureIds(new String[] {"org.eclipse.jdt.core.javanature"});
            ICommand builder = desc.newCommand();
            builder.setBuilderName("org.eclipse.jdt.core.javabuilder");
            desc.setBuildSpec(new ICommand[] {builder});
            p.create(desc, new NullProgressMonitor());
        }
        // An existing but closed project is opened as well, so the refresh at the end covers the
        // files written below.
        if (!p.isOpen()) p.open(new NullProgressMonitor());
        // Creates src/demo and any missing parents, since writeIfMissing itself creates no
        // directories.
        Files.createDirectories(demo.resolve("src/demo"));
        // Because existing files are skipped, a .classpath from an earlier run keeps its old JAR
        // paths even if the installation has changed.
        writeIfMissing(demo.resolve(".classpath"), fixtureClasspathXml());
        writeIfMissing(demo.resolve("src/demo/Hello.java"), HELLO_JAVA);
        writeIfMissing(demo.resolve("src/demo/Calc.java"), CALC_JAVA);
        writeIfMissing(demo.resolve("src/demo/CalcTest.java"), CALC_TEST_JAVA);
        writeIfMissing(demo.resolve("src/demo/HelloFailTest.java"), HELLO_FAIL_TEST_JAVA);
        // The files were written with java.nio behind the workspace's back; the deep refresh turns
        // them into workspace resources that builders and tools can see.
        p.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
    }

    /**
     * Importiert alle Unterverzeichnisse des Workspace-Ordners, die eine
     * {@code .project}-Datei enthalten (ausser versteckten), idempotent als
     * Projekte, oeffnet und aktualisiert sie.
     */
    public static void importExternalProjects() throws Exception {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        Path wsDir = Path.of(root.getLocation().toOSString());
        // Returns without error when the workspace location is not a directory.
        if (!Files.isDirectory(wsDir)) return;
        try (var stream = Files.list(wsDir)) {
            // Files.list yields only direct children; the cast lets a for loop iterate the
            // filtered stream, and try-with-resources closes the directory stream.
            for (Path dir : (Iterable<Path>) stream.filter(Files::isDirectory)::iterator) {
                String name = dir.getFileName().toString();
                // Skips hidden folders such as .metadata and blank names.
                if (name.isBlank() || name.startsWith(".")) continue;
                if (!Files.exists(dir.resolve(".project"))) continue;
                // The folder name becomes the project name, so the project's default location is
                // that same folder with its existing .project file.
                IProject p = root.getProject(name);
                if (!p.exists()) p.create(new NullProgressMonitor());
                if (!p.isOpen()) p.open(new NullProgressMonitor());
                p.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
            }
        }
    }

    private static void writeIfMissing(Path file, String content) throws Exception {
        // An existing file is never touched, even if it is empty or outdated; new content is
        // written as UTF-8.
        if (!Files.exists(file)) {
            Files.writeString(file, content, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Legt das Projekt {@code calcapp} idempotent an, oeffnet und
     * aktualisiert es.
     */
    public static void ensureCalcApp() throws Exception {
        // calcapp is created without a description, so this method gives it no nature or builder.
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("calcapp");
        if (!p.exists()) p.create(new NullProgressMonitor());
        if (!p.isOpen()) p.open(new NullProgressMonitor());
        p.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
    }
}
