/*
 * Authenticates, parses and routes bridge requests to three actions, and each answer is a Response
 * with an HTTP status and a Tool.ok/err JSON body. route checks the optional bearer token, turns
 * the body into a JSON object map and dispatches on method plus path. /tool builds a fresh
 * registry and context for each call and returns the tool's own result. /run first writes any
 * endpoint values from the body into the shared preference store, then blocks until the core's job
 * finishes and reads the final answer from the transcript file. /shutdown closes the workbench
 * asynchronously.
 */
package de.zalnonor.eclipseagent.bridge;

import de.zalnonor.eclipseagent.EclipseAgentCore;
import de.zalnonor.eclipseagent.EndpointConfig;
import de.zalnonor.eclipseagent.bridge.MiniHttpServer.Request;
import de.zalnonor.eclipseagent.bridge.MiniHttpServer.Response;

import eos.AgentContext;
import eos.Config;
import eos.MiniJson;
import eos.Tool;
import eos.ToolCall;
import eos.ToolRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * HTTP-Bridge in den Agenten der laufenden IDE: JSON rein, JSON raus (Tool.ok/err-Form).
 * POST /tool fuehrt ein Tool aus, POST /run einen Agent-Lauf, POST /shutdown schliesst die
 * Workbench.
 */
public final class BridgeEngine {

    /**
     * Shared with the caller; each /tool request builds its registry from it, and /run reads its
     * log lines and starts the job.
     */
    private final EclipseAgentCore core;
    private final Config engineCfg;
    private final IPreferenceStore ps;
    /**
     * A null or empty token turns the Authorization check off entirely.
     */
    private final String token;
    private final Consumer<String> shutdownLog;

    public BridgeEngine(EclipseAgentCore core, Config engineCfg, IPreferenceStore ps, String token,
                        Consumer<String> shutdownLog) {
        this.core = core;
        this.engineCfg = engineCfg;
        this.ps = ps;
        this.token = token;
        this.shutdownLog = shutdownLog;
    }

    /**
     * A request to a known path with the wrong method, such as GET /tool, falls through to 404.
     * The header lookup is case-insensitive because Request lowercases names, but the value must
     * equal "Bearer " plus the token exactly. A blank body counts as an empty object, so /shutdown
     * can be posted with no body.
     */
    public Response route(Request req) {
        if (token != null && !token.isEmpty()
                && !("Bearer " + token).equals(req.header("Authorization"))) {
            return new Response(401, Tool.err("nicht autorisiert (Authorization: Bearer <token> fehlt)"));
        }
        Map<String, Object> body;
        try {
            body = req.body().isBlank() ? new LinkedHashMap<>() : MiniJson.asMap(MiniJson.parse(req.body()));
        } catch (IllegalArgumentException e) {
            return new Response(400, Tool.err("Body ist kein JSON: " + e.getMessage()));
        }
        // A null from MiniJson.asMap is reported as valid JSON that is not an object, for example
        // a bare array.
        if (body == null) return new Response(400, Tool.err("Body ist kein JSON-Objekt"));
        return switch (req.method() + " " + req.path()) {
            case "POST /tool" -> tool(body);
            case "POST /run" -> run(body);
            case "POST /shutdown" -> shutdown();
            default -> new Response(404, Tool.err("unbekannter Pfad: " + req.method() + " " + req.path()));
        };
    }

    /** Ein Tool der Toolkette ausfuehren; der Tool-Body geht unveraendert zurueck. */
    private Response tool(Map<String, Object> body) {
        String name = MiniJson.str(body, "name");
        if (name == null || name.isBlank()) return new Response(400, Tool.err("Parameter 'name' fehlt"));
        // Args are serialized back to a JSON string because ToolCall carries them as text. Missing
        // args become an empty string rather than "{}".
        Object args = body.get("args");
        ToolRegistry registry = core.buildRegistry();
        AgentContext ctx = new AgentContext(engineCfg, registry, "bridge");
        // The millisecond timestamp makes each call id distinct. The tool's JSON goes back
        // unchanged with status 200, even when it is an error result.
        String result = registry.dispatch(
                new ToolCall("bridge-" + System.currentTimeMillis(), name, args == null ? "" : MiniJson.write(args)), ctx);
        return new Response(200, result);
    }

    /** Agent-Lauf als Eclipse-Job; Endpoint-Werte aus dem Body landen im Store des Cores. */
    private Response run(Map<String, Object> body) {
        String task = MiniJson.str(body, "task");
        if (task == null || task.isBlank()) return new Response(400, Tool.err("Parameter 'task' fehlt"));
        // Each supplied value is written into the persistent store before the job starts. It
        // therefore also applies to later runs that omit it.
        if (body.get("baseUrl") != null) ps.setValue(EndpointConfig.KEY_BASE_URL, MiniJson.str(body, "baseUrl"));
        if (body.get("model") != null) ps.setValue(EndpointConfig.KEY_MODEL, MiniJson.str(body, "model"));
        if (body.get("apiKey") != null) ps.setValue(EndpointConfig.KEY_API_KEY, MiniJson.str(body, "apiKey"));
        // The value is narrowed to int; 25 is only the fallback handed to MiniJson.lng.
        if (body.get("maxIter") != null) ps.setValue(EndpointConfig.KEY_MAX_ITER, (int) MiniJson.lng(body, "maxIter", 25));
        // The transcript is named by the current milliseconds under session_dir, which defaults to
        // the working directory.
        Path transcript = Path.of(engineCfg.getString("session_dir", "."))
                .resolve("bridge-run-" + System.currentTimeMillis() + ".txt");
        // Remembering the log size before the run limits the error scan to lines this run
        // appended.
        int logFrom = core.logLines().size();
        Job job = core.runInJob(task, transcript, null);
        try {
            // join blocks this HTTP worker thread until the job ends, so the response carries the
            // complete result.
            job.join();
            String text = Files.readString(transcript);
            List<String> lines = core.logLines();
            // Math.min keeps subList in range if the log has fewer lines than when the run
            // started.
            for (String l : lines.subList(Math.min(logFrom, lines.size()), lines.size())) {
                // The first "[FEHLER] " line wins and comes back as a tool error with status 200,
                // with its prefix removed.
                if (l.startsWith("[FEHLER] ")) {
                    return new Response(200, Tool.err(l.substring("[FEHLER] ".length())));
                }
            }
            // The final answer sits between the two markers. For example "-- Finalantwort
            // --\nDone\n\n-- Kennzahlen --" yields "Done".
            int from = text.indexOf("-- Finalantwort --\n") + "-- Finalantwort --\n".length();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("final", text.substring(from, text.indexOf("\n\n-- Kennzahlen --", from)));
            out.put("transcript_path", transcript.toString());
            out.put("transcript", text);
            return new Response(200, Tool.okMap(out));
        } catch (Exception e) {
            return new Response(500, Tool.err("Lauf fehlgeschlagen: " + e));
        }
    }

    private Response shutdown() {
        shutdownLog.accept("per HTTP angefordert, Workbench wird geschlossen");
        // asyncExec queues the close on the display thread and returns at once, so the 200
        // response is written before the workbench goes down.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
        return new Response(200, Tool.ok("{\"shutdown\":true}"));
    }
}
