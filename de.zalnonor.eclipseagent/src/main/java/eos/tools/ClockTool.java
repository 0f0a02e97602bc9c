/*
 * Answers a parameterless tool call with the current moment in several forms: local time in the
 * system default zone, with zone id and weekday, plus the UTC ISO-8601 instant and epoch seconds.
 * The arguments and context are never read.
 */
package eos.tools;

import eos.AgentContext;
import eos.Tool;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** clock — aktuelles Datum und Uhrzeit (lokal mit Zone, UTC, Epoch). */
public final class ClockTool implements Tool {

    @Override
    public String name() {
        return "clock";
    }

    @Override
    public String description() {
        return "Liefert das aktuelle Datum und die Uhrzeit: lokal (mit Zeitzone und Wochentag), "
                + "UTC (ISO-8601) und Unix-Epoch in Sekunden.";
    }

    @Override
    public Map<String, Object> parameters() {
        return Map.of("type", "object", "properties", Map.of(), "required", List.of());
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) {
        // One Instant feeds every field, so local, utc and epoch all describe the same moment;
        // local drops fractional seconds, while utc keeps any that are not zero.
        Instant now = Instant.now();
        ZonedDateTime local = now.atZone(ZoneId.systemDefault());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("local", local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        result.put("zone", local.getZone().getId());
        // Gives the enum name in English capitals, for example "MONDAY", whatever the default
        // locale.
        result.put("weekday", local.getDayOfWeek().toString());
        result.put("utc", now.toString());
        result.put("epoch", now.getEpochSecond());
        return Tool.okMap(result);
    }
}
