/*
 * Exercises BridgeEngine's HTTP routes (/tool, /run and unknown paths) through a real
 * MiniHttpServer on a loopback port, using Java's HttpClient. Each test starts its own bridge with
 * bridge(). The token and the autoApply flag passed there decide whether requests are authorized
 * and whether patches are written. post() sends a JSON body and adds a Bearer header only when a
 * token is given.
 */
package de.zalnonor.eclipseagent.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalnonor.eclipseagent.EclipseAgentCore;
import de.zalnonor.eclipseagent.EndpointConfig;

import eos.MiniJson;
import eos.TestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** BridgeEngine behind a real MiniHttpServer, wired as GuiBridgeStartup wires it. */
public class BridgeEngineTest {

    @BeforeClass
    public static void fixtures() throws Exception {
        TestSupport.fixtures();
    }

    /** Starts a bridge on a free port; returns its base URL. */
    private static String bridge(String token, boolean autoApply) throws Exception {
        // A fresh sessions folder and a fresh PreferenceStore per bridge keep the bridges in
        // different tests independent of each other.
        Path sessions = Files.createTempDirectory("bridge");
        PreferenceStore ps = new PreferenceStore();
        EndpointConfig cfg = new EndpointConfig(ps);
        String prompt = EclipseAgentCore.defaultSystemPrompt(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
        EclipseAgentCore core = new EclipseAgentCore(cfg, sessions, prompt, null);
        // autoApply reaches the engine only through the eos config built by toEosConfig(). Both
        // message sinks here are no-op lambdas.
        BridgeEngine engine = new BridgeEngine(core, cfg.toEosConfig(sessions.toString(), prompt, autoApply), ps, token, m -> { });
        // Port 0 lets the system pick a free port, and start() returns the port actually bound.
        int port = new MiniHttpServer("127.0.0.1", 0, engine::route, m -> { }).start();
        return "http://127.0.0.1:" + port;
    }

    private static HttpResponse<String> post(String url, String body, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        // A null token sends no Authorization header at all. That is how the test checks the
        // missing-header case separately from a wrong token.
        if (token != null) b.header("Authorization", "Bearer " + token);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void tokenIsRequiredWhenSet() throws Exception {
        String url = bridge("geheim", false);
        String args = "{\"name\":\"workspace_list\",\"args\":{\"project\":\"demo\"}}";
        // A missing header and a wrong token must both give 401. Only the exact token gives 200
        // and a normal tool result.
        assertEquals(401, post(url + "/tool", args, null).statusCode());
        assertEquals(401, post(url + "/tool", args, "falsch").statusCode());
        HttpResponse<String> ok = post(url + "/tool", args, "geheim");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body(), ok.body().startsWith("{\"success\":true,\"data\":{\"projects\":[{\"name\":\"demo\""));
    }

    @Test
    public void toolRouteObeysAutoApply() throws Exception {
        String patch = "{\"name\":\"file_apply_patch\",\"args\":{\"path\":\"demo/bridge.txt\","
                + "\"operations\":[{\"op\":\"create\",\"text\":\"von der Bridge\"}],\"apply\":true}}";
        // The same patch is sent to two bridges that differ only in autoApply. The false bridge
        // must refuse the write with "Schreibschutz aktiv", and the true bridge must create the
        // file.
        String gated = post(bridge("", false) + "/tool", patch, null).body();
        assertTrue(gated, gated.contains("\"written\":false") && gated.contains("Schreibschutz aktiv"));
        String written = post(bridge("", true) + "/tool", patch, null).body();
        assertTrue(written, written.contains("\"written\":true,\"created\":true"));
        Path file = Path.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), "demo/bridge.txt");
        // The created file ends in a newline even though the text sent had none.
        assertEquals("von der Bridge\n", Files.readString(file));
    }

    @Test
    public void runRouteWithoutAndWithEndpoint() throws Exception {
        String url = bridge("", false);
        String missing = post(url + "/run", "{\"task\":\"hallo\"}", null).body();
        // Without an endpoint, /run reports the IllegalStateException class and message in a
        // success:false body. The status code is not checked here.
        assertTrue(missing, missing.startsWith("{\"success\":false,\"error\":\"java.lang.IllegalStateException: Kein Agent-Endpoint konfiguriert"));
        // The request body itself supplies baseUrl, model and maxIter, so this run works although
        // the bridge's store is empty. The task text is escaped twice because it is JSON inside a
        // JSON string inside a Java string.
        HttpResponse<String> run = post(url + "/run", "{\"task\":\"tool:file_read:{\\\"path\\\":\\\"demo/src/demo/Calc.java\\\",\\\"limit\\\":1}\","
                + "\"baseUrl\":\"" + TestSupport.stubUrl() + "\",\"model\":\"stub\",\"maxIter\":3}", null);
        Map<String, Object> data = MiniJson.asMap(MiniJson.asMap(MiniJson.parse(run.body())).get("data"));
        assertTrue(run.body(), ((String) data.get("final")).startsWith("Tool-Ergebnisse:\n- file_read: {\"success\":true"));
        // transcript_path in the response points to a transcript file on disk that records one
        // tool call.
        assertTrue(Files.readString(Path.of((String) data.get("transcript_path"))).contains("Tool-Aufrufe: 1"));
    }

    @Test
    public void unknownPathAndBadBody() throws Exception {
        String url = bridge("", false);
        HttpResponse<String> r = post(url + "/status", "{}", null);
        assertEquals(404, r.statusCode());
        // An unknown path gives 404 with this exact JSON body, and malformed JSON on a known path
        // gives 400.
        assertEquals("{\"success\":false,\"error\":\"unbekannter Pfad: POST /status\"}", r.body());
        assertEquals(400, post(url + "/tool", "{kaputt", null).statusCode());
    }
}
