/*
 * Tests each general tool through ToolRegistry.dispatch the way the agent calls it: a JSON
 * argument string goes in, and a JSON body with success and either data or error comes out. setUp
 * gives every test a fresh temp folder as cwd, session folder and skills folder, so relative paths
 * in arguments resolve there and the memory file lands under sessions. call returns the raw body
 * for error checks, while data asserts success and unwraps data.
 */
package eos.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalnonor.eclipseagent.bridge.MiniHttpServer;

import eos.AgentContext;
import eos.Config;
import eos.MiniJson;
import eos.ToolCall;
import eos.ToolRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The general eos tools through the registry that ToolBootstrap fills. */
public class EosToolsTest {

    private Path dir;
    private ToolRegistry reg;
    private AgentContext ctx;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("eos-tools");
        Config c = new Config(dir.resolve("config.json"));
        c.set("cwd", dir.toString());
        c.set("session_dir", dir.resolve("sessions").toString());
        c.set("skills_dir", dir.resolve("skills").toString());
        reg = new ToolRegistry();
        ToolBootstrap.registerAll(reg);
        ctx = new AgentContext(c, reg, "t");
    }

    private String call(String tool, String args) {
        return reg.dispatch(new ToolCall("1", tool, args), ctx);
    }

    /**
     * Fails with the whole body as the message if success is not true; integer results come back
     * as Long, as the assertions show.
     */
    private Map<String, Object> data(String tool, String args) {
        String body = call(tool, args);
        Map<String, Object> m = MiniJson.asMap(MiniJson.parse(body));
        assertEquals(body, true, m.get("success"));
        return MiniJson.asMap(m.get("data"));
    }

    @Test
    public void shellRunsBlocksAndTimesOut() {
        // The output keeps echo's trailing newline.
        assertEquals("hi\n", data("shell", "{\"cmd\":\"echo hi\"}").get("output"));
        // A command containing a blocked word is refused with an error naming that entry, and a
        // sleep longer than timeout, given in seconds, ends with a timeout error.
        assertTrue(call("shell", "{\"cmd\":\"sudo reboot\"}").contains("gesperrten Bestandteil 'reboot'"));
        assertTrue(call("shell", "{\"cmd\":\"sleep 5\",\"timeout\":1}").contains("Timeout nach 1s"));
        // Blocked entries count as words and the root alone: "add" and a path below / pass.
        assertEquals("add done\n", data("shell", "{\"cmd\":\"echo add done\"}").get("output"));
        // dd followed by a space is blocked, and the error quotes the entry with its space.
        assertTrue(call("shell", "{\"cmd\":\"dd if=/dev/zero of=/dev/null count=1\"}").contains("gesperrten Bestandteil 'dd '"));
        // An rm -rf on a path below the root is allowed and only clears the test's own sessions
        // folder.
        data("shell", "{\"cmd\":\"rm -rf " + dir.resolve("sessions") + "\"}");
        // A background process that keeps the output open ends the call after the timeout.
        long start = System.currentTimeMillis();
        // The background sleep 30 keeps the output pipe open; the call still returns the shell's
        // exit code 0 after the 2 s timeout, well inside 15 s.
        assertEquals(0L, data("shell", "{\"cmd\":\"sleep 30 & sleep 1; echo x\",\"timeout\":2}").get("exit_code"));
        assertTrue(System.currentTimeMillis() - start < 15_000);
    }

    @Test
    public void listFilesShowsTheNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        String[] names = {"a_neu", "m_alt", "z_mittel"};
        // a_neu is two hours ahead, z_mittel one hour ahead, and m_alt gets a far older fixed
        // time. With max 2, newest-first order gives a_neu and z_mittel, where name order would
        // have given a_neu and m_alt.
        long[] times = {now + 7_200_000, 1_000_000_000_000L, now + 3_600_000};
        for (int i = 0; i < names.length; i++) {
            Files.writeString(dir.resolve(names[i]), names[i]);
            Files.setLastModifiedTime(dir.resolve(names[i]), java.nio.file.attribute.FileTime.fromMillis(times[i]));
        }
        assertEquals(List.of("a_neu", "z_mittel"), MiniJson.asList(data("list_files", "{\"max\":2}").get("entries"))
                .stream().map(e -> MiniJson.asMap(e).get("name")).toList());
    }

    @Test
    public void readFileOffsetLimitAndSearchGlob() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "eins\nzwei\ndrei\nvier\n");
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/B.java"), "class B { // zwei\n}\n");
        Map<String, Object> r = data("read_file", "{\"path\":\"a.txt\",\"offset\":2,\"limit\":2}");
        assertEquals("2|zwei\n3|drei\n", r.get("content"));
        assertEquals(4L, r.get("total_lines"));
        // An offset past the end gives a placeholder text, not an error.
        assertEquals("(leere Datei oder Bereich ausserhalb der Zeilen)\n",
                data("read_file", "{\"path\":\"a.txt\",\"offset\":9}").get("content"));
        assertTrue(call("read_file", "{\"path\":\"fehlt.txt\"}").contains("Datei nicht gefunden"));
        // a.txt also contains zwei but is excluded by the *.java glob; each hit is path relative
        // to cwd, line number and line text, joined by colons.
        assertEquals(List.of("src/B.java:1:class B { // zwei"),
                data("search_files", "{\"pattern\":\"zwei\",\"file_glob\":\"*.java\"}").get("hits"));
    }

    @Test
    public void todoIndicesAreOneBased() {
        call("todo", "{\"action\":\"add\",\"text\":\"a\"}");
        call("todo", "{\"action\":\"add\",\"text\":\"b\"}");
        // Index 3 with two items fails and shows the valid range 1..2; completing index 2 removes
        // b and leaves a.
        assertTrue(call("todo", "{\"action\":\"complete\",\"index\":3}").contains("Ungueltiger index '3' (1..2)"));
        assertEquals("b", data("todo", "{\"action\":\"complete\",\"index\":2}").get("completed"));
        assertEquals(List.of("a"), data("todo", "{\"action\":\"list\"}").get("items"));
        assertTrue(call("todo", "{\"action\":\"fly\"}").contains("Unbekannte action 'fly'"));
    }

    @Test
    public void memoryAddReplaceRemovePersist() throws Exception {
        // An unreadable memory file is moved aside, not overwritten by the first add.
        Files.createDirectories(dir.resolve("sessions"));
        // The memory array is cut off mid-object, so it is unreadable JSON.
        Files.writeString(dir.resolve("sessions/memory.json"), "[{\"text\":\"alt\"");
        data("memory", "{\"action\":\"add\",\"text\":\"Nutzer mag Tee\"}");
        assertEquals("[{\"text\":\"alt\"", Files.readString(dir.resolve("sessions/memory.json.unlesbar")));
        // replace finds the entry by the substring Tee and swaps in the new text.
        data("memory", "{\"action\":\"replace\",\"old_text\":\"Tee\",\"text\":\"Nutzer mag Kaffee\"}");
        assertTrue(Files.readString(dir.resolve("sessions/memory.json")).contains("Nutzer mag Kaffee"));
        // After the replace, no entry contains Tee, so a second replace fails.
        assertTrue(call("memory", "{\"action\":\"replace\",\"old_text\":\"Tee\",\"text\":\"x\"}")
                .contains("Kein Eintrag mit 'Tee'"));
        data("memory", "{\"action\":\"remove\",\"old_text\":\"Kaffee\"}");
        assertEquals(0L, data("memory", "{\"action\":\"list\"}").get("count"));
    }

    @Test
    public void loadSkillListsAndReportsMissing() throws Exception {
        Files.createDirectories(dir.resolve("skills"));
        // The front matter gives the name and a quoted description; the listing returns the
        // description without the quotes.
        Files.writeString(dir.resolve("skills/web.md"),
                "---\nname: web-research\ndescription: \"Recherche im Netz\"\n---\nSchritt 1\n");
        assertEquals(List.of(Map.of("name", "web-research", "description", "Recherche im Netz")),
                data("load_skill", "{\"name\":\"list\"}").get("skills"));
        // The lookup ignores case, and body is the text after the front matter without its
        // trailing newline.
        assertEquals("Schritt 1", data("load_skill", "{\"name\":\"WEB-RESEARCH\"}").get("body"));
        // An unknown name fails and lists the names that are available.
        assertTrue(call("load_skill", "{\"name\":\"nix\"}").contains("nicht gefunden (verfuegbar: web-research)"));
    }

    @Test
    public void httpGetAndPostAgainstALocalServer() throws Exception {
        // Echo server: /missing answers 404, every other path 200, and the body echoes method,
        // request body and Content-Type.
        MiniHttpServer echo = new MiniHttpServer("127.0.0.1", 0, req -> new MiniHttpServer.Response(
                req.path().equals("/missing") ? 404 : 200,
                MiniJson.write(Map.of("method", req.method(), "body", req.body(),
                        "type", String.valueOf(req.header("Content-Type"))))), line -> { });
        int port = echo.start();
        try {
            Map<String, Object> get = data("http_get", "{\"url\":\"http://127.0.0.1:" + port + "/missing\"}");
            // A 404 still counts as success, with the status reported in data.
            assertEquals(404L, get.get("status"));
            Map<String, Object> post = data("http_post", "{\"url\":\"http://127.0.0.1:" + port
                    + "/x\",\"body\":\"a=1\",\"content_type\":\"text/plain\"}");
            assertEquals(200L, post.get("status"));
            // The body in data is the response text, so it is parsed before being compared with
            // the map.
            assertEquals(Map.of("method", "POST", "body", "a=1", "type", "text/plain"),
                    MiniJson.parse((String) post.get("body")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            echo.stop();
        }
    }
}
