package eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalnonor.eclipseagent.bridge.MiniHttpServer;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** OpenAiProvider against the running LLM stand-in (stubs/OpenAiStub.java). */
public class OpenAiProviderTest {

    private static final List<Map<String, Object>> CLOCK = List.of(Map.of("type", "function",
            "function", Map.of("name", "clock", "description", "Uhr", "parameters", Map.of("type", "object"))));

    private static OpenAiProvider provider(String baseUrl, boolean stream) throws Exception {
        Config c = EosCoreTest.config(Files.createTempDirectory("eos"), "base_url", baseUrl, "model", "stub");
        // stream is set here and not through the pairs of config, because it needs a boolean and
        // not a string.
        c.set("stream", stream);
        return new OpenAiProvider(c);
    }

    @Test
    public void nonStreamingToolCall() throws Exception {
        ProviderResponse r = provider(TestSupport.stubUrl(), false)
                .chat(List.of(ChatMessage.user("tool:clock:{\"tz\":\"UTC\"}")), CLOCK);
        assertEquals(List.of(new ToolCall("call_stub_0", "clock", "{\"tz\":\"UTC\"}")), r.toolCalls());
    }

    @Test
    public void streamingTextReachesTheTokenSink() throws Exception {
        OpenAiProvider p = provider(TestSupport.stubUrl(), true);
        StringBuilder tokens = new StringBuilder();
        int[] pieces = {0};
        // The sink receives each streamed text piece; the counter shows that more than one chunk
        // arrived.
        p.setTokenSink(t -> { tokens.append(t); pieces[0]++; });
        ProviderResponse r = p.chat(List.of(ChatMessage.system("sys"), ChatMessage.user("Guten Morgen")), CLOCK);
        assertEquals("Du schreibst: \"Guten Morgen\". Angebotene Tools: clock.", r.content());
        // The joined pieces must equal the final content, with nothing lost or repeated.
        assertEquals(r.content(), tokens.toString());
        assertTrue(pieces[0] > 1);
    }

    @Test
    public void streamingToolCallFragmentsAreJoined() throws Exception {
        // Two tool lines in one message give two calls whose streamed fragments must be joined per
        // call, in order.
        ProviderResponse r = provider(TestSupport.stubUrl(), true).chat(List.of(
                ChatMessage.user("tool:clock:{\"tz\":\"Europe/Berlin\"}\ntool:clock:{}")), CLOCK);
        assertEquals(List.of(new ToolCall("call_stub_0", "clock", "{\"tz\":\"Europe/Berlin\"}"),
                new ToolCall("call_stub_1", "clock", "{}")), r.toolCalls());
    }

    @Test
    public void httpErrorStatusBecomesTheProvidersError() throws Exception {
        // Port 0 lets the system pick a free port, which start returns; the log sink drops every
        // line.
        MiniHttpServer down = new MiniHttpServer("127.0.0.1", 0,
                req -> new MiniHttpServer.Response(503, "{\"error\":\"ueberlastet\"}"), line -> { });
        int port = down.start();
        try {
            provider("http://127.0.0.1:" + port + "/v1", true).chat(List.of(ChatMessage.user("x")), CLOCK);
            fail();
        } catch (RuntimeException e) {
            // The message carries the status, the full URL built from base_url plus
            // /chat/completions, and the response body in parentheses.
            assertEquals("HTTP 503 von http://127.0.0.1:" + port + "/v1/chat/completions ({\"error\":\"ueberlastet\"})",
                    e.getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            down.stop();
        }
    }
}
