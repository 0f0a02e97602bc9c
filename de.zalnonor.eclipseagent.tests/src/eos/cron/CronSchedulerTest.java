/*
 * Tests CronScheduler's schedule rules through the static parseInterval and matchesCron and the
 * instance method isDue, then JobStore under concurrent writes, then a full tick that runs a due
 * one-shot job with the mock provider. Three schedule forms appear: every plus an interval, five
 * cron fields, and a single ISO instant. The jobs passed to isDue are plain maps built by job, and
 * each test uses its own temp folder.
 */
package eos.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eos.Config;
import eos.MiniJson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/** Schedule rules and a due job run end to end with the mock provider. */
public class CronSchedulerTest {

    /**
     * Builds the instant from wall-clock time in the system default zone, so the field checks
     * below are written in local hours and minutes.
     */
    private static Instant local(int y, int mo, int d, int h, int mi) {
        return LocalDateTime.of(y, mo, d, h, mi).atZone(ZoneId.systemDefault()).toInstant();
    }

    /**
     * last_run is stored as the ISO-8601 text of Instant.toString; null leaves the key out, which
     * stands for a job that has never run.
     */
    private static Map<String, Object> job(String schedule, Instant lastRun) {
        Map<String, Object> j = new java.util.LinkedHashMap<>();
        j.put("schedule", schedule);
        if (lastRun != null) j.put("last_run", lastRun.toString());
        return j;
    }

    @Test
    public void intervalsAreDueAfterTheirDuration() throws Exception {
        CronScheduler s = new CronScheduler(new Config(Files.createTempDirectory("cron").resolve("c.json")));
        Instant now = Instant.now();
        // 2h parses to two hours, a bare number counts as seconds, and a five-field expression
        // gives null because it is not an interval.
        assertEquals(Duration.ofHours(2), CronScheduler.parseInterval("2h"));
        assertEquals(Duration.ofSeconds(45), CronScheduler.parseInterval("45"));
        assertNull(CronScheduler.parseInterval("*/5 * * * *"));
        // A never-run interval job is due at once. With 5m, a run 240 s ago is not yet due, while
        // 300 s ago is due, so the boundary counts as due.
        assertTrue(s.isDue(job("every 5m", null), now));
        assertFalse(s.isDue(job("every 5m", now.minusSeconds(240)), now));
        assertTrue(s.isDue(job("every 5m", now.minusSeconds(300)), now));
        // An unreadable schedule is simply not due; it does not throw.
        assertFalse(s.isDue(job("kaputt", null), now));
    }

    @Test
    public void fiveFieldsWithRangesStepsAndLists() {
        // This date is a Monday, so day-of-week 1-5 matches and 0,6 does not.
        Instant monday0930 = local(2026, 6, 22, 9, 30);
        assertTrue(CronScheduler.matchesCron("30 9 * * 1-5", monday0930));
        assertFalse(CronScheduler.matchesCron("30 9 * * 0,6", monday0930));
        // Minute 30 is a multiple of 15 but not of 20.
        assertTrue(CronScheduler.matchesCron("*/15 * * * *", monday0930));
        assertFalse(CronScheduler.matchesCron("*/20 * * * *", monday0930));
        // Steps of 10 over 0-40 give 0, 10, 20, 30, 40; hour 9 lies in 8-10, and day 22 of month 6
        // matches.
        assertTrue(CronScheduler.matchesCron("0-40/10 8-10 22 6 *", monday0930));
        assertFalse(CronScheduler.matchesCron("5,10,20 * * * *", monday0930));
        // The day before is a Sunday, which is day 0.
        assertTrue(CronScheduler.matchesCron("0 0 * * 0", local(2026, 6, 21, 0, 0)));
    }

    @Test
    public void fiveFieldJobRunsOncePerMinuteAndIsoJobOnlyOnce() throws Exception {
        CronScheduler s = new CronScheduler(new Config(Files.createTempDirectory("cron").resolve("c.json")));
        Instant at = local(2026, 6, 22, 9, 30).plusSeconds(20);
        // A run a day earlier makes the job due; a run 10 s ago, inside the same matching minute,
        // does not, so a job runs at most once per matching minute.
        assertTrue(s.isDue(job("30 9 * * *", at.minusSeconds(86_400)), at));
        assertFalse(s.isDue(job("30 9 * * *", at.minusSeconds(10)), at));
        // A job that never ran is due only when its fields match.
        assertFalse(s.isDue(job("30 9 * * *", null), at.plusSeconds(3_600)));
        assertTrue(s.isDue(job("30 9 * * *", null), at));
        // An ISO job is due from its instant on, not one second before, and once it has run after
        // that instant it is not due again.
        assertTrue(s.isDue(job("2026-06-22T07:00:00Z", null), Instant.parse("2026-06-22T07:00:00Z")));
        assertFalse(s.isDue(job("2026-06-22T07:00:00Z", null), Instant.parse("2026-06-22T06:59:59Z")));
        assertFalse(s.isDue(job("2026-06-22T07:00:00Z", Instant.parse("2026-06-22T07:00:01Z")),
                Instant.parse("2026-06-22T08:00:00Z")));
    }

    @Test
    public void jobsFinishingTogetherLeaveAReadableFile() throws Exception {
        // The jobs of one tick end together and each writes last_run; the file keeps all of them.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Twenty rounds raise the odds that the writes really overlap.
        for (int round = 0; round < 20; round++) {
            Path dir = Files.createTempDirectory("cron");
            JobStore store = new JobStore(dir);
            // The barrier releases all eight touch calls at the same moment.
            CyclicBarrier together = new CyclicBarrier(8);
            List<Callable<Object>> runs = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                String id = MiniJson.str(store.create("j" + i, "every 1m", "x"), "id");
                runs.add(() -> { together.await(); store.touch(id, Instant.now().toString()); return null; });
            }
            pool.invokeAll(runs);
            // A fresh JobStore reads the file anew; a lost or torn write would drop jobs or leave
            // the file unparsable.
            assertEquals(8, new JobStore(dir).all().size());
        }
        pool.shutdown();
    }

    @Test
    public void dueOneShotJobRunsWritesLogAndIsDisabled() throws Exception {
        Path dir = Files.createTempDirectory("cron");
        Config cfg = new Config(dir.resolve("c.json"));
        // session_dir also serves as the cron folder, so cron.json, its moved-aside copy and
        // cron-logs appear in dir.
        cfg.set("session_dir", dir.toString());
        cfg.set("provider", "mock");
        // An unreadable job file is moved aside, not overwritten by the next save.
        Files.writeString(dir.resolve("cron.json"), "[{\"id\":\"job_1\"");
        CronScheduler s = new CronScheduler(cfg);
        // An instant long past makes the job due on the first tick.
        String id = s.addJob("Einmal", "2020-01-01T00:00:00Z", "Hallo Cron");
        assertEquals("[{\"id\":\"job_1\"", Files.readString(dir.resolve("cron.json.unlesbar")));
        // tick returns before the job finishes, so the loop below polls the store.
        s.tick();
        long deadline = System.currentTimeMillis() + 20_000;
        // A new JobStore on each pass rereads the file; the default true keeps the loop waiting
        // while the flag is absent, and a 20 s deadline bounds the wait.
        while (MiniJson.bool(new JobStore(dir).get(id), "enabled", true) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Map<String, Object> stored = new JobStore(dir).get(id);
        // After its run the one-shot job is disabled, carries a last_run, and no longer has the
        // _running marker.
        assertFalse(MiniJson.bool(stored, "enabled", true));
        assertTrue(MiniJson.str(stored, "last_run") != null);
        assertFalse(stored.containsKey("_running"));
        try (var logs = Files.list(dir.resolve("cron-logs"))) {
            // The log begins with a header naming the job and its id, followed by the mock
            // provider's reply.
            String log = Files.readString(logs.findFirst().orElseThrow());
            assertTrue(log, log.startsWith("=== Cron-Job Einmal (" + id + ") ===\n"));
            assertTrue(log, log.contains("(Mock-Modus, kein Netz) Ich habe diese Tools bereit: shell,"));
        }
    }
}
