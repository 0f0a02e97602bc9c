/*
 * Tests drive the agent core through its public entry points: ToolRegistry.dispatch with the tools
 * ToolBootstrap registers, OpenAiProvider.parseChatResponse on raw JSON, SessionStore on a temp
 * folder, Agent.run with scripted providers, and Session.trimTail. The static config helper builds
 * a Config whose session folder and working directory lie inside a fresh temp directory, and
 * OpenAiProviderTest reuses it. Each test creates its own directory, so the tests share no state
 * on disk.
 */
package eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eos.tools.ToolBootstrap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Agent core: tool dispatch, reply parsing, sessions on disk, the loop's limits. */
public class EosCoreTest {

    /**
     * Reads keyValues as pairs, key at i and value at i + 1; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. The pairs are set after session_dir and cwd,
     * so a caller can override either one. Only string values pass through here, so tests that
     * need a number or a boolean call set themselves.
     */
    static Config config(Path dir, String... keyValues) {
        Config c = new Config(dir.resolve("config.json"));
        c.set("session_dir", dir.resolve("sessions").toString());
        c.set("cwd", dir.toString());
        for (int i = 0; i < keyValues.length; i += 2) c.set(keyValues[i], keyValues[i + 1]);
        return c;
    }

    @Test
    public void dispatchTurnsEveryFailureIntoAnErrorBody() throws Exception {
        Path dir = Files.createTempDirectory("eos");
        ToolRegistry reg = new ToolRegistry();
        ToolBootstrap.registerAll(reg);
        AgentContext ctx = new AgentContext(config(dir), reg, "t");
        // The text a "b" holds escaped quotes; it must come back escaped the same way in
        // data.added, and pending is 1 after this first add.
        String ok = reg.dispatch(new ToolCall("1", "todo", "{\"action\":\"add\",\"text\":\"a \\\"b\\\"\"}"), ctx);
        assertEquals("{\"success\":true,\"data\":{\"added\":\"a \\\"b\\\"\",\"pending\":1}}", ok);
        // Arguments cut off mid-object give an error body that names the tool, not an exception.
        assertTrue(reg.dispatch(new ToolCall("2", "todo", "{\"action\":"), ctx)
                .startsWith("{\"success\":false,\"error\":\"Fehler in Tool todo: JSON ungueltig"));
        // Valid JSON that is not an object is also refused, and the message echoes the raw
        // arguments.
        assertTrue(reg.dispatch(new ToolCall("3", "todo", "[1]"), ctx)
                .contains("Tool-Argumente sind kein JSON-Objekt: [1]"));
        assertEquals("{\"success\":false,\"error\":\"unbekanntes Tool: nope\"}",
                reg.dispatch(new ToolCall("4", "nope", "{}"), ctx));
        // The first log line on the context comes from the first, successful dispatch.
        assertTrue(ctx.logLines().get(0).startsWith("TOOL todo {\"action\""));
    }

    @Test
    public void parseChatResponseReadsToolCallsAndRejectsMissingChoices() {
        // The arguments are a JSON string inside JSON, hence the double escaping; content is
        // explicitly null next to the tool call.
        ProviderResponse r = OpenAiProvider.parseChatResponse("{\"choices\":[{\"message\":{\"content\":null,"
                + "\"tool_calls\":[{\"id\":\"c1\",\"type\":\"function\",\"function\":{\"name\":\"clock\","
                + "\"arguments\":\"{\\\"x\\\":1.5}\"}}]}}]}");
        assertTrue(r.hasToolCalls());
        assertNull(r.content());
        assertEquals(new ToolCall("c1", "clock", "{\"x\":1.5}"), r.toolCalls().get(0));
        // The arguments stay a raw string, and parsing them yields 1.5 as a Double, which
        // assertEquals compares against the boxed literal.
        assertEquals(1.5, MiniJson.asMap(MiniJson.parse(r.toolCalls().get(0).arguments())).get("x"));
        ProviderResponse text = OpenAiProvider.parseChatResponse("{\"choices\":[{\"message\":{\"content\":\"Hallo\\nWelt \\u00e4\"}}]}");
        assertFalse(text.hasToolCalls());
        assertEquals("Hallo\nWelt \u00e4", text.content());
        try {
            // An empty choices array must throw a RuntimeException instead of returning an empty
            // response.
            OpenAiProvider.parseChatResponse("{\"choices\":[]}");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("API-Antwort ohne choices"));
        }
    }

    @Test
    public void sessionStoreSavesListsLoadsAndDeletes() throws Exception {
        Path dir = Files.createTempDirectory("eos");
        SessionStore store = new SessionStore(config(dir));
        // Ids have the form yyyyMMdd-HHmmss, so sorting them by text also sorts them by time.
        Session older = new Session("20260101-120000");
        older.add(ChatMessage.user("Uhrzeit?"));
        // An assistant message with a null body and one tool call, followed by the tool result for
        // the same id c1, checks that toolCalls and toolCallId survive the round trip to disk.
        older.add(ChatMessage.assistantWithTools(null, List.of(new ToolCall("c1", "clock", "{}"))));
        older.add(ChatMessage.toolResult("c1", "clock", "{\"success\":true}"));
        older.add(ChatMessage.assistant("Mittag"));
        store.save(older);
        store.save(new Session("20260102-090000"));
        // A stray JSON file in the store folder must not show up in list.
        Files.writeString(store.dir().resolve("index.json"), "{}");

        // list puts the newest id first, and latest returns that same id.
        assertEquals(List.of("20260102-090000", "20260101-120000"), store.list());
        assertEquals("20260102-090000", store.latest());
        Session loaded = store.load("20260101-120000");
        assertEquals(4, loaded.messages().size());
        assertEquals(List.of(new ToolCall("c1", "clock", "{}")), loaded.messages().get(1).toolCalls());
        assertEquals("c1", loaded.messages().get(2).toolCallId());
        assertEquals("Mittag", loaded.messages().get(3).content());
        // After the delete, latest falls back to the older session, and loading the deleted id
        // returns null instead of throwing.
        store.delete("20260102-090000");
        assertEquals("20260101-120000", store.latest());
        assertNull(store.load("20260102-090000"));
    }

    @Test
    public void agentStopsAtMaxIterationsAndOnCancel() throws Exception {
        Path dir = Files.createTempDirectory("eos");
        ToolRegistry reg = new ToolRegistry();
        ToolBootstrap.registerAll(reg);
        Config cfg = config(dir);
        // With a limit of 2 and a mock provider that asks for three tool calls, the loop runs two
        // rounds, each with one clock call, and then returns the limit message instead of a reply.
        cfg.set("max_iterations", 2L);
        Agent looping = new Agent(cfg, MockProvider.of("tool:clock:{}", "tool:clock:{}", "tool:clock:{}"), reg);
        Agent.Result r = looping.run(new Session("s1"), "los", false);
        assertEquals("(Agent: Iterationslimit von 2 erreicht, ohne finale Antwort.)", r.finalText());
        assertEquals(2, r.toolCalls());

        // The one-element array lets the lambdas below reach an Agent that is created after them.
        Agent[] self = new Agent[1];
        // The provider cancels the agent during the model call and still returns a tool call; the
        // run must stop before it executes it, so toolCalls is 0.
        ModelProvider cancelling = (messages, tools) -> {
            self[0].cancel();
            return new ProviderResponse(null, List.of(new ToolCall("c", "clock", "{}")));
        };
        self[0] = new Agent(cfg, cancelling, reg);
        // Even when the run is cancelled, it leaves its session saved as sessions/s2.json.
        Agent.Result c = self[0].run(new Session("s2"), "los", true);
        assertEquals("(Agent: Lauf durch Nutzer abgebrochen.)", c.finalText());
        assertEquals(0, c.toolCalls());
        assertTrue(Files.isRegularFile(dir.resolve("sessions/s2.json")));

        // Cancelled after the first of two tool calls: the second still gets a result.
        reg.register(new Tool() {
            public String name() { return "stopp"; }
            public String description() { return "bricht ab"; }
            public Map<String, Object> parameters() { return java.util.Map.of("type", "object"); }
            // Cancels the agent from inside tool execution, then reports success.
            public String execute(Map<String, Object> args, AgentContext ctx) { self[0].cancel(); return Tool.ok("{}"); }
        });
        // The provider returns stopp first and clock second, so the cancel lands between the two
        // calls of one round.
        self[0] = new Agent(cfg, (messages, tools) -> new ProviderResponse(null,
                List.of(new ToolCall("c1", "stopp", "{}"), new ToolCall("c2", "clock", "{}"))), reg);
        Session s3 = new Session("s3");
        self[0].run(s3, "los", false);
        // One tool message per call id follows the assistant message, so no call remains without
        // an answer.
        assertEquals(List.of("user", "assistant", "tool", "tool"), s3.messages().stream().map(ChatMessage::role).toList());
        assertEquals("c2", s3.messages().get(3).toolCallId());
        assertTrue(s3.messages().get(3).content().contains("abgebrochen"));
    }

    @Test
    public void trimmingDropsEveryToolResultOfARemovedAssistant() {
        // The first tool result has 100 characters against a limit of 10. Trimming drops its
        // assistant message and both of that message's tool results, including the short "y", and
        // leaves only the two user messages.
        Session s = new Session("t");
        s.add(ChatMessage.user("a"));
        s.add(ChatMessage.assistantWithTools(null, List.of(new ToolCall("c1", "clock", "{}"), new ToolCall("c2", "clock", "{}"))));
        s.add(ChatMessage.toolResult("c1", "clock", "x".repeat(100)));
        s.add(ChatMessage.toolResult("c2", "clock", "y"));
        s.add(ChatMessage.user("z"));
        s.trimTail(10);
        assertEquals(List.of("user", "user"), s.messages().stream().map(ChatMessage::role).toList());
    }
}
