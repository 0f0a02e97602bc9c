package eos;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.zalnonor.eclipseagent.EclipseAgentCore;
import de.zalnonor.eclipseagent.FixtureFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/** Test helper: the plug-in's class path, the LLM stand-in process and eos.Main runs. */
public final class TestSupport {

    private static String stubUrl;
    private static boolean installLayout;

    private TestSupport() {
    }

    /** Class path of the plug-in bundle (jar or class folder), as a user passes it to java -cp. */
    public static String bundleClassPath() {
        File f = FileLocator.getBundleFileLocation(Platform.getBundle("de.zalnonor.eclipseagent")).orElseThrow();
        File classes = new File(f, "target/classes");
        return classes.isDirectory() ? classes.getPath() : f.getPath();
    }

    private static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * Fixtures as HeadlessRunApp creates them. The test runtime has no installation folder, so
     * eclipse.home.location is pointed at one laid out like the product's: plugins/ holds the
     * org.junit_ and org.hamcrest_ jars that FixtureFactory and RunJUnitTool look for.
     */
    public static synchronized void fixtures() throws Exception {
        if (!installLayout) {
            Path home = Files.createTempDirectory("eclipse-home");
            Files.createDirectories(home.resolve("plugins"));
            for (String id : new String[] {"org.junit", "org.hamcrest"}) {
                Bundle b = Platform.getBundle(id);
                Files.copy(FileLocator.getBundleFileLocation(b).orElseThrow().toPath(),
                        home.resolve("plugins/" + id + "_" + b.getVersion() + ".jar"));
            }
            System.setProperty("eclipse.home.location", home.toUri().toString());
            installLayout = true;
        }
        EclipseAgentCore.ensureJdtBundles();
        FixtureFactory.ensureFixture();
        FixtureFactory.ensureCalcApp();
    }

    /** Base URL (…/v1) of stubs/OpenAiStub.java, started once on a free port. */
    public static synchronized String stubUrl() throws Exception {
        if (stubUrl == null) {
            Process p = new ProcessBuilder(java(), "-cp", bundleClassPath(),
                    System.getProperty("stub.source"), "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            if (line == null || !line.contains("http://")) throw new IllegalStateException("stub: " + line);
            stubUrl = line.substring(line.indexOf("http://"));
        }
        return stubUrl;
    }

    /** Runs eos.Main in dir with the given stdin; returns exit code + stdout + stderr. */
    public static String eos(Path dir, String stdin, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(java(), "-cp", bundleClassPath(), "eos.Main"));
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile("eos", ".out");
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return "exit=" + p.exitValue() + "\n" + Files.readString(out);
    }
}
