/*
 * Runs a command through the host shell for the agent. execute rejects commands that contain a
 * BLOCKED entry, then starts cmd.exe /c or /bin/sh -c with stderr merged into stdout. It drains
 * the output on a pool thread while waiting up to the timeout. It returns the exit code and the
 * output, capped at 20,000 characters.
 */
package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.Tool;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Shell-Befehl auf dem Host ausfuehren (Prozesse, Builds, Systeminfos). */
public final class ShellTool implements Tool {

    @Override
    public String name() {
        return "shell";
    }

    @Override
    public String description() {
        return "Fuehrt einen Shell-Befehl auf dem Host aus (stdout+stderr). "
                + "Nutze fuer Builds, Skripte, Netzwerk-Checks, Dateisystem-Aktionen, die die Datei-Tools nicht abdecken. "
                + "Destruktive Systembefehle sind gesperrt.";
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("cmd", Map.of("type", "string", "description", "Der auszufuehrende Befehl"));
        props.put("timeout", Map.of("type", "number", "description", "Timeout in Sekunden (Standard 30)"));
        return Map.of("type", "object", "properties", props, "required", List.of("cmd"));
    }

    /**
     * Entries are matched as literal text, with the word and root rules built in the loop below.
     * The trailing spaces in "dd " and "format " are part of the entry.
     */
    private static final List<String> BLOCKED = List.of("shutdown", "reboot", "halt", "poweroff", "mkfs",
            "dd ", "format ", "rm -rf /", "rm -fr /", ":(){", "fork bomb", "> /dev/sda");

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String cmd = MiniJson.str(args.get("cmd"));
        if (cmd == null || cmd.isBlank()) {
            return Tool.err("Parameter 'cmd' fehlt");
        }
        for (String b : BLOCKED) {
            // A word entry counts only where a word starts ("git add" holds no "dd "), and a
            // trailing "/" only as the root itself, not as the start of a path like "/home/x".
            String word = (Character.isLetter(b.charAt(0)) ? "(?<![\\w-])" : "") + Pattern.quote(b)
                    + (b.endsWith("/") ? "(?![\\w.-])" : "");
            // Example: the entry "rm -rf /" blocks "rm -rf /" and "rm -rf / " but not "rm -rf
            // /tmp/x", and "shutdown" is not found in "my-shutdown".
            if (Pattern.compile(word).matcher(cmd).find()) {
                return Tool.err("Befehl abgelehnt: enthaelt gesperrten Bestandteil '" + b + "'");
            }
        }
        long timeout = MiniJson.lng(args, "timeout", 30);
        // A missing timeout defaults to 30, and zero or negative values also fall back to 30.
        if (timeout < 1) {
            timeout = 30;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        List<String> cmdLine = os.contains("win")
                ? List.of("cmd.exe", "/c", cmd) : List.of("/bin/sh", "-c", cmd);

        // Merging stderr into stdout lets a single reader drain both streams.
        Process child = new ProcessBuilder(cmdLine).redirectErrorStream(true).start();
        // Ausgabe parallel lesen, damit ein voller Pipe-Puffer den Prozess nicht blockiert
        CompletableFuture<byte[]> pending = CompletableFuture.supplyAsync(() -> {
            try {
                return child.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // In the worst case execute waits twice the timeout: with the default, up to 30 s for the
        // process to exit and another 30 s for the output.
        if (!child.waitFor(timeout, TimeUnit.SECONDS)) {
            child.destroyForcibly();
            return Tool.err("Timeout nach " + timeout + "s — Prozess beendet");
        }
        // A background process can keep the output open after the shell has ended, so the read
        // is only awaited up to the timeout.
        byte[] raw = pending.completeOnTimeout(("(Ausgabe nach " + timeout
                + "s nicht abgeschlossen — ein Hintergrundprozess haelt sie offen)")
                .getBytes(StandardCharsets.UTF_8), timeout, TimeUnit.SECONDS).get();
        String output = new String(raw, StandardCharsets.UTF_8);
        if (output.length() > 20_000) {
            output = output.substring(0, 20_000) + "\n... [Ausgabe gekuerzt]";
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // exitValue returns here only because waitFor reported the process as ended. On a running
        // process it throws IllegalThreadStateException.
        result.put("exit_code", child.exitValue());
        result.put("output", output.isEmpty() ? "(keine Ausgabe)" : output);
        return Tool.okMap(result);
    }
}
