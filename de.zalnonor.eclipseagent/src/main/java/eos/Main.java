/*
 * Command-line entry point. run picks a command from the arguments and returns the exit code,
 * which main passes to System.exit. No arguments starts a chat in a new session, --resume
 * continues a stored one, and sessions lists or deletes them. cron adds, lists or runs scheduled
 * jobs. chat wires a registry with all tools and a provider into an Agent, then sends each stdin
 * line as a turn. Any other argument combination prints the usage and returns 2.
 */
package eos;

import eos.cron.CronScheduler;
import eos.tools.ToolBootstrap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Kommandozeilen-Start des eos-Kerns: Chat (stdin, eine Nachricht je Zeile), Sitzungen
 * fortsetzen/auflisten/loeschen und Cron-Jobs anlegen, auflisten und ausfuehren.
 */
public final class Main {

    /**
     * Printed to stderr for any argument combination not handled below.
     */
    private static final String USAGE = "Aufruf: eos.Main [--resume [ID]] | sessions [rm ID] "
            + "| cron add NAME SCHEDULE PROMPT | cron list | cron run";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /** Fuehrt ein Kommando aus und liefert den Exit-Code. */
    static int run(String[] args) throws Exception {
        Config config = new Config();
        SessionStore store = new SessionStore(config);
        String cmd = args.length == 0 ? "" : args[0];
        if (cmd.isEmpty()) {
            // The id comes from the current time with milliseconds ("yyyyMMdd-HHmmss-SSS"), so two
            // starts in the same second still get distinct ids.
            return chat(config, new Session(LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))));
        }
        // --resume takes at most one id. Without one, the latest stored session is used; if none
        // exists or loading returns null, the exit code is 1.
        if (cmd.equals("--resume") && args.length <= 2) {
            String id = args.length == 2 ? args[1] : store.latest();
            Session s = id == null ? null : store.load(id);
            if (s == null) {
                System.err.println("Keine gespeicherte Sitzung gefunden" + (id == null ? "" : ": " + id));
                return 1;
            }
            System.out.println("Sitzung " + s.id() + " fortgesetzt (" + s.messages().size() + " Nachrichten).");
            return chat(config, s);
        }
        if (cmd.equals("sessions") && args.length == 1) {
            for (String id : store.list()) {
                // Each listed id is loaded in full to print its title and message count.
                Session s = store.load(id);
                System.out.println(id + "\t" + s.title() + "\t" + s.messages().size() + " Nachrichten");
            }
            return 0;
        }
        // Deletion prints its confirmation after store.delete returns.
        if (cmd.equals("sessions") && args.length == 3 && args[1].equals("rm")) {
            store.delete(args[2]);
            System.out.println("Sitzung geloescht: " + args[2]);
            return 0;
        }
        if (cmd.equals("cron") && args.length >= 2) {
            CronScheduler cron = new CronScheduler(config);
            // add takes exactly NAME, SCHEDULE and PROMPT, so a prompt with spaces must be quoted
            // as one argument.
            if (args[1].equals("add") && args.length == 5) {
                System.out.println("Job angelegt: " + cron.addJob(args[2], args[3], args[4]));
                return 0;
            }
            if (args[1].equals("list") && args.length == 2) {
                cron.listJobs().forEach(System.out::println);
                return 0;
            }
            if (args[1].equals("run") && args.length == 2) {
                cron.start();
                System.out.println("[cron] Scheduler laeuft (" + cron.jobs().file() + "), Abbruch mit Strg+C.");
                // Joining the current thread waits on itself, so this blocks until the process is
                // terminated, for example with Ctrl+C.
                Thread.currentThread().join();
            }
        }
        System.err.println(USAGE);
        return 2;
    }

    /** Eine Nachricht je Zeile bis EOF oder "exit"; die Sitzung wird nach jedem Zug gespeichert. */
    private static int chat(Config config, Session session) throws Exception {
        ToolRegistry tools = new ToolRegistry();
        ToolBootstrap.registerAll(tools);
        Agent agent = new Agent(config, CronScheduler.buildProvider(config), tools);
        // Agent log lines go to stderr, leaving stdout for chat output.
        agent.setLogSink(line -> System.err.println("  [eos] " + line));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("eos-Chat (" + agent.provider().name() + "), Sitzung " + session.id()
                + " — 'exit' beendet.");
        String line;
        // The chat ends at end of input or on a line that is "exit" after trimming. Blank lines
        // are skipped, and each other line is one agent turn whose final text is printed.
        while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
            if (line.isBlank()) continue;
            Agent.Result r = agent.run(session, line, true);
            System.out.println(r.finalText());
        }
        // chat returns 0 whenever it ends normally; exceptions from the agent propagate to main.
        return 0;
    }
}
