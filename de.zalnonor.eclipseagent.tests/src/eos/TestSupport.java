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

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;

/** Test helper: the plug-in's class path, the LLM stand-in process and eos.Main runs. */
public final class TestSupport {

    private static String stubUrl;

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
