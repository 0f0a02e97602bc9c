package eos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** eos.Main as a user starts it: java -cp <plug-in> eos.Main … in a folder with config.json. */
public class MainTest {

    @Test
    public void chatWithMockProviderSavesTheSession() throws Exception {
        Path dir = Files.createTempDirectory("eos-main");
        Files.writeString(dir.resolve("config.json"), "{\"provider\":\"mock\"}");
        // The line after exit must stay unread; the output is checked for the mock reply listing
        // every registered tool.
        String out = TestSupport.eos(dir, "Hallo\nexit\nnicht mehr gelesen\n");
        assertTrue(out, out.startsWith("exit=0\n"));
        assertTrue(out, out.contains("(Mock-Modus, kein Netz) Ich habe diese Tools bereit: shell, read_file,"
                + " write_file, list_files, search_files, http_get, http_post, clock, todo, memory, load_skill."));
        // Exactly one session file may exist after a single chat.
        try (var files = Files.list(dir.resolve("sessions"))) {
            assertEquals(1, files.count());
        }
    }

    @Test
    public void toolRoundThroughTheStandInThenResumeListAndDelete() throws Exception {
        Path dir = Files.createTempDirectory("eos-main");
        Files.writeString(dir.resolve("config.json"), "{\"base_url\":\"" + TestSupport.stubUrl()
                + "\",\"model\":\"stub\",\"stream\":true}");
        String out = TestSupport.eos(dir, "tool:write_file:{\"path\":\"a.txt\",\"content\":\"Inhalt 42\"}\n"
                + "tool:read_file:{\"path\":\"a.txt\"}\n");
        // The reported path is absolute under dir, so the relative a.txt was resolved against the
        // process working directory.
        assertTrue(out, out.contains("- read_file: {\"success\":true,\"data\":{\"path\":\"" + dir.resolve("a.txt")));
        // read_file prefixes each line with its number and a bar.
        assertTrue(out, out.contains("1|Inhalt 42"));
        assertEquals("Inhalt 42", Files.readString(dir.resolve("a.txt")));
        // memory.json and cron.json lie in the same folder as the sessions but are none.
        TestSupport.eos(dir, "tool:memory:{\"action\":\"add\",\"text\":\"Ilse mag Tee\"}\n", "--resume");
        // Adding a cron job writes cron.json next to the sessions.
        TestSupport.eos(dir, "", "cron", "add", "gruss", "every 5m", "Hallo");
        assertTrue(Files.isRegularFile(dir.resolve("sessions/memory.json")));

        String list = TestSupport.eos(dir, "", "sessions");
        String id = list.split("\n")[1].split("\t")[0];
        assertTrue(list, list.contains(id + "\tNeue Sitzung\t12 Nachrichten"));
        String resumed = TestSupport.eos(dir, "Und jetzt?\n", "--resume");
        assertTrue(resumed, resumed.contains("Sitzung " + id + " fortgesetzt (12 Nachrichten)."));
        assertTrue(resumed, resumed.contains("Du schreibst: \"Und jetzt?\""));
        // A plain prompt adds two messages, user and assistant, which takes the count from 12 to
        // 14.
        assertTrue(TestSupport.eos(dir, "", "sessions").contains(id + "\tNeue Sitzung\t14 Nachrichten"));

        assertTrue(TestSupport.eos(dir, "", "sessions", "rm", id).contains("Sitzung geloescht: " + id));
        // After the delete, sessions prints nothing beyond the exit line.
        assertEquals("exit=0\n", TestSupport.eos(dir, "", "sessions"));
        // --resume with no saved session exits with code 1.
        assertTrue(TestSupport.eos(dir, "", "--resume").startsWith("exit=1\nKeine gespeicherte Sitzung gefunden"));
    }

    @Test
    public void cronCommandsAndUsage() throws Exception {
        Path dir = Files.createTempDirectory("eos-main");
        String added = TestSupport.eos(dir, "", "cron", "add", "Bericht", "0 9 * * 1-5", "Status?");
        assertTrue(added, added.startsWith("exit=0\nJob angelegt: job_"));
        // The id runs from job_ to the end of the output, with the trailing newline trimmed.
        String id = added.substring(added.indexOf("job_")).trim();
        // Each job is one tab-separated line: id, name, schedule, an as the enabled flag, and
        // last=null because the job has never run.
        assertEquals("exit=0\n" + id + "\tBericht\t0 9 * * 1-5\tan\tlast=null\n",
                TestSupport.eos(dir, "", "cron", "list"));
        // A cron add with too few arguments and an unknown command both exit with code 2 and print
        // the usage text.
        String usage = TestSupport.eos(dir, "", "cron", "add", "nur-name");
        assertTrue(usage, usage.startsWith("exit=2\nAufruf: eos.Main"));
        assertTrue(TestSupport.eos(dir, "", "unbekannt").startsWith("exit=2\nAufruf: eos.Main"));
    }
}
