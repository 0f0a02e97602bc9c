/*
 * Runs stored agent jobs on their schedules. A single daemon timer thread calls tick once per
 * second. tick walks the JobStore's live job maps, asks isDue about each enabled job that is not
 * already running, and starts runJob on a fresh thread for each due one. The transient "_running"
 * key on the shared job map marks a job as busy from tick until the finally block of runJob.
 * JobStore.touch writes last_run, which isDue reads on later ticks. start must be called for
 * polling to begin; stop ends polling but leaves started job threads running.
 */
package eos.cron;

import eos.Agent;
import eos.Config;
import eos.MiniJson;
import eos.MockProvider;
import eos.ModelProvider;
import eos.OpenAiProvider;
import eos.Session;
import eos.ToolRegistry;
import eos.tools.ToolBootstrap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Pollt jede Sekunde die Job-Liste und startet faellige Jobs in eigenen
 * Threads.
 *
 * Schedule-Formate:
 *   "every 5m", "every 2h", "every 1d"  -> alle N Minuten/Stunden/Tage
 *   "*\/30 * * * *"                          -> klassischer 5-Feld-Cron (alle 30 Min)
 *   "0 9 * * 1-5"                         -> Mo-Fr 9:00
 *   "2026-06-24T08:00:00Z"               -> genau einmal (ISO-8601)
 */
public final class CronScheduler {

    private final Config config;
    private final JobStore store;
    private final Path logDir;
    /**
     * A daemon thread, so the timer alone never keeps the JVM alive. Being single-threaded, ticks
     * never overlap each other.
     */
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "eos-cron");
                t.setDaemon(true);
                return t;
            });
    /**
     * Volatile because stop sets it on the caller's thread while tick reads it on the timer
     * thread.
     */
    private volatile boolean stopped = false;

    public CronScheduler(Config config) {
        this.config = config;
        // Existing jobs are loaded from the session directory at construction; run logs go into
        // its cron-logs subfolder.
        this.store = new JobStore(config.sessionDir());
        this.logDir = config.sessionDir().resolve("cron-logs");
    }

    public JobStore jobs() { return store; }
    public Path logDir() { return logDir; }

    public void start() {
        // The first tick comes one second after start, then one every second. scheduleAtFixedRate
        // suppresses all later runs once a tick throws, so an exception escaping tick ends polling
        // for good.
        timer.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        stopped = true;
        // shutdownNow only stops the timer. Job threads are separate non-daemon threads and run to
        // completion.
        timer.shutdownNow();
    }

    void tick() {
        if (stopped) return;
        Instant now = Instant.now();
        for (Map<String, Object> job : store.all()) {
            if (!MiniJson.bool(job, "enabled", true)) continue;
            String id = MiniJson.str(job, "id");
            if (Boolean.TRUE.equals(job.get("_running"))) continue;  // ueberlappung verhindern
            if (isDue(job, now)) {
                // Set on the timer thread before the worker starts, so the next tick already sees
                // the job as busy. runJob clears it in its finally block.
                job.put("_running", true);
                Thread t = new Thread(() -> runJob(id), "cron-" + id);
                // Non-daemon, so a running job keeps the JVM alive until it has written its log
                // and last_run.
                t.setDaemon(false);
                t.start();
            }
        }
    }

    /**
     * Picks the schedule kind by shape: an ISO timestamp first, then an interval, then a
     * five-field cron expression. Anything else, or any parse failure, yields false. A job that
     * never ran has lastMs 0, so an interval job is due on the first tick after it is created.
     */
    boolean isDue(Map<String, Object> job, Instant now) {
        String schedule = MiniJson.str(job, "schedule");
        if (schedule == null || schedule.isBlank()) return false;
        String lastS = MiniJson.str(job, "last_run");
        long lastMs = lastS == null ? 0 : Instant.parse(lastS).toEpochMilli();
        try {
            // "every 5m" -> auf "5m" kuerzen
            if (schedule.startsWith("every ")) schedule = schedule.substring(6).trim();
            // ISO-Zeitstempel -> genau einmal zur geplanten Zeit
            if (schedule.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
                Instant at = Instant.parse(schedule);
                // A one-shot job is due from the planned instant on, but only while last_run is
                // unset; runJob also disables it after a successful run.
                boolean due = now.compareTo(at) >= 0 && lastS == null;
                if (now.isAfter(at) && lastS != null) return false; // schon gelaufen
                return due;
            }
            // Interval: 30s / 5m / 2h / 1d
            Duration d = parseInterval(schedule);
            // The interval counts from last_run, which runJob records after the run ends. For
            // example, "every 5m" becomes 300000 ms, so a run that finished at 10:00:00 is due on
            // the first tick at or after 10:05:00.
            if (d != null) return now.toEpochMilli() - lastMs >= d.toMillis();
            // Fuenf-Feld-Cron
            String[] fields = schedule.split("\\s+");
            if (fields.length == 5) {
                if (lastS == null) return matchesCron(schedule, now);
                // Nicht zweimal in derselben Minute
                long nowMin = now.toEpochMilli() / 60_000, lastMin = lastMs / 60_000;
                if (nowMin == lastMin) return false;
                return matchesCron(schedule, now);
            }
            return false;
        } catch (Exception e) {
            // Bad timestamps or non-numeric cron fields land here. The message repeats on every
            // tick while the schedule stays unreadable.
            System.err.println("Cron: Schedule '" + schedule + "' nicht auswertbar: " + e.getMessage());
            return false;
        }
    }

    /**
     * The unit comes from the last letter, in any case: "30s", "5m", "2h", "1d"; a bare number
     * means seconds. Anything unparsable returns null, which is how isDue tells a cron expression
     * such as "0 9 * * 1-5" from an interval.
     */
    public static Duration parseInterval(String s) {
        try {
            s = s.trim().toLowerCase();
            if (s.endsWith("s")) return Duration.ofSeconds(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.endsWith("m")) return Duration.ofMinutes(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.endsWith("h")) return Duration.ofHours(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.endsWith("d")) return Duration.ofDays(Long.parseLong(s.substring(0, s.length() - 1)));
            // Nur eine Zahl = Sekunden
            return Duration.ofSeconds(Long.parseLong(s));
        } catch (Exception e) { return null; }
    }

    /**
     * Checks the instant in the JVM's default time zone, to the minute. All five fields must
     * match, including both day-of-month and day-of-week. A malformed field throws to the caller.
     */
    public static boolean matchesCron(String cronExpr, Instant instant) {
        LocalDateTime now = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        String[] fields = cronExpr.trim().split("\\s+");
        if (fields.length != 5) return false;
        if (!match(fields[0], now.getMinute(), 0, 59)) return false;
        if (!match(fields[1], now.getHour(), 0, 23)) return false;
        if (!match(fields[2], now.getDayOfMonth(), 1, 31)) return false;
        if (!match(fields[3], now.getMonthValue(), 1, 12)) return false;
        int dow = now.getDayOfWeek().getValue() % 7; // Mo=1..So=7 -> So=0, Mo=1 .. Sa=6
        if (!match(fields[4], dow, 0, 6)) return false;
        return true;
    }

    private static boolean match(String field, int value, int min, int max) {
        String f = field.trim();
        if (f.equals("*")) return true;
        // Komma-Liste (z.B. "1,5,9")
        for (String part : f.split(",")) {
            // */N oder a-b/N: nur jeder N-te Wert
            String base = part;
            int step = 1;
            if (part.startsWith("*/")) { base = "*"; step = 1; }
            if (part.contains("/")) {
                String[] bs = part.split("/"); base = bs[0]; step = Integer.parseInt(bs[1]);
            }
            if (base.equals("*")) {
                if (step <= 1 || (value - min) % step == 0) return true;
                continue;
            }
            // Range (z.B. "1-5")
            if (base.contains("-")) {
                String[] rs = base.split("-");
                int from = Integer.parseInt(rs[0]), to = Integer.parseInt(rs[1]);
                if (value >= from && value <= to && (step <= 1 || (value - from) % step == 0)) return true;
                continue;
            }
            // Einzelner Wert
            int v = Integer.parseInt(base);
            if (value == v) return true;
        }
        return false;
    }

    /**
     * Runs on its own thread. It rereads the job by id, runs the prompt through a fresh Agent in a
     * new Session with all tools registered, writes a log, and only then records last_run.
     */
    void runJob(String id) {
        Map<String, Object> job = store.get(id);
        if (job == null) return;
        String name = MiniJson.str(job, "name");
        String prompt = MiniJson.str(job, "prompt");
        String schedule = MiniJson.str(job, "schedule");
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));

        System.out.println("[cron] Start: " + name + " (" + id + "), Schedule '" + schedule + "'");
        try {
            Session s = new Session("cron_" + ts + "_" + id);
            s.setTitle("Cron: " + name);
            ToolRegistry tools = new ToolRegistry();
            ToolBootstrap.registerAll(tools);
            Agent agent = new Agent(config, buildProvider(config), tools);
            Agent.Result r = agent.run(s, prompt, true);
            // Log schreiben
            try {
                // A failing log write does not fail the job: the answer goes to stdout instead,
                // and last_run is still recorded.
                Files.createDirectories(logDir);
                Path logFile = logDir.resolve(id + "_" + ts + ".log");
                Files.writeString(logFile,
                        "=== Cron-Job " + name + " (" + id + ") ===\n"
                        + "Schedule: " + schedule + "\n"
                        + "Prompt: " + prompt + "\n"
                        + "--- Finale Antwort ---\n"
                        + r.finalText() + "\n");
                System.out.println("[cron] OK: " + name + " (" + r.iterations()
                        + " Iterationen, " + r.toolCalls() + " Tool-Calls) -> " + logFile);
            } catch (Exception e) { System.out.println("[cron] Antwort: " + r.finalText()); }

            // Reached only when the agent run did not throw. After a failure last_run stays
            // unchanged, so once _running is cleared the job can count as due again on a later
            // tick.
            store.touch(id, Instant.now().toString());
            // Einmal-Job (ISO-Datum) nach erfolgreichem Lauf deaktivieren
            if (schedule != null && schedule.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
                store.setEnabled(id, false);
                System.out.println("[cron] Einmal-Job '" + name + "' deaktiviert.");
            }
        } catch (Exception e) {
            System.err.println("[cron] FEHLER bei " + name + ": " + e.getMessage());
            e.printStackTrace(System.err);
        } finally {
            // Fetched again instead of reusing job, because the job may have been removed during
            // the run. Clearing the flag lets tick start the job again.
            Map<String, Object> jobNow = store.get(id);
            if (jobNow != null) jobNow.put("_running", false);
        }
    }

    /**
     * A provider of "mock", in any letter case, selects MockProvider; every other value, including
     * the empty default, selects OpenAiProvider.
     */
    public static ModelProvider buildProvider(Config config) {
        if (config.getString("provider", "").equalsIgnoreCase("mock")) return new MockProvider();
        return new OpenAiProvider(config);
    }

    public String addJob(String name, String schedule, String prompt) {
        Map<String, Object> j = store.create(name, schedule, prompt);
        return MiniJson.str(j, "id");
    }

    /**
     * Builds one tab-separated line per job: id, name, schedule, an/aus for the enabled flag
     * (absent counts as an), then last_run.
     */
    public List<String> listJobs() {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> j : store.all()) {
            lines.add(MiniJson.str(j, "id") + "\t" + MiniJson.str(j, "name")
                    + "\t" + MiniJson.str(j, "schedule")
                    + "\t" + (MiniJson.bool(j, "enabled", true) ? "an" : "aus")
                    + "\tlast=" + MiniJson.str(j, "last_run"));
        }
        return lines;
    }
}
