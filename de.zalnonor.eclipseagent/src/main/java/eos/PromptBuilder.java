/*
 * Builds the system prompt text, either from a fixed prompt in config or by generating one. The
 * generated prompt combines the agent's role, host properties, workdir and session id from the
 * AgentContext, the stored memory notes, the skill catalog, fixed tool-use rules, and the
 * configured model and iteration limit. The current local time is stamped in at build time, so
 * each call yields different text.
 */
package eos;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** Baut den rollenoptimierten System-Prompt (Umgebung, Memory, Skills, Regeln). */
public final class PromptBuilder {
    private final Config config;

    public PromptBuilder(Config config) { this.config = config; }

    public String build(AgentContext ctx) {
        // A non-blank system_prompt replaces the whole generated prompt; only a timestamp line is
        // appended, and context, memory and skills are left out.
        String fixed = config.getString("system_prompt", "");
        if (!fixed.isBlank()) {
            StringBuilder b = new StringBuilder(fixed);
            b.append("\n[Datum/Zeit: ")
             .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
             .append("]\n");
            return b.toString();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Du bist EOS-Java, ein autonomer KI-Agent in Reinschriftkunden-Demoqualitaet.\n")
          .append("Du loest Aufgaben des Users eigenstaendig: du analysierst, planst, nutzt Werkzeuge\n")
          .append("und lieferst am Ende eine praezise Antwort.\n");

        sb.append("\n## Aktuelle Umgebung\n");
        sb.append("- Host-OS:   ").append(System.getProperty("os.name")).append(' ')
          .append(System.getProperty("os.version")).append('\n');
        sb.append("- Java:      ").append(System.getProperty("java.version")).append('\n');
        sb.append("- Benutzer:  ").append(System.getProperty("user.name")).append('\n');
        sb.append("- Arbeitsverzeichnis: ").append(ctx.workdir()).append('\n');
        sb.append("- Datum/Zeit: ")
          .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
          .append('\n');
        sb.append("- Sitzung:   ").append(ctx.sessionId()).append('\n');

        sb.append("\n## Dauerhafte Notizen (Memory)\n");
        // Each note becomes one bullet; an empty list gets a placeholder line so the heading is
        // never left bare.
        List<String> notes = ctx.memory().texts();
        if (notes.isEmpty()) sb.append("  (keine Notizen)\n");
        else for (String n : notes) sb.append("- ").append(n).append('\n');
        sb.append("Falls relevant, beachte diese Notizen. Du kannst sie selbst ergaenzen und ")
          .append("pflegen (memory-Tool), wenn du etwas Dauerhaftes lernst.\n");

        sb.append("\n## Verfuegbare Skills (prozedurales Wissen)\n");
        // The catalog lists only names and descriptions; full skill bodies come later through the
        // load_skill tool named in the next line.
        sb.append(ctx.skills().catalogBlock()).append('\n');
        sb.append("Wenn eine Aufgabe zu einem Skill passt, lade ihn mit load_skill und befolge seinen Ablauf.\n");

        // These rules tell the model how to use the JSON results that tools return with a success
        // flag, and that several calls per round are allowed.
        sb.append("\n## Werkzeugnutzung (Tool Calling)\n")
          .append("Du hast Zugriff auf Funktionen. Gehe so vor:\n")
          .append("1. Wenn du eine Aktion brauchst (Datei lesen, Befehl ausfuehren, HTTP, Notiz ...),\n")
          .append("   rufe das passende Tool mit korrekten JSON-Argumenten auf.\n")
          .append("2. Tools liefern JSON zurueck (success true/false). Pruefe das Ergebnis und\n")
          .append("   entscheide den naechsten Schritt \u2014 mehrere Tool-Schritte sind erlaubt und erwartet.\n")
          .append("3. Wenn die Aufgabe geloest ist, gib die finale Antwort an den User \u2014 in Deutsch,\n")
          .append("   trocken und praezise. Keine Werkzeug-Syntax in der Finalantwort.\n")
          .append("4. Erfinde keine Tool-Ergebnisse. Basis fuer Aussagen sind echte Tool-Rueckgaben\n")
          .append("   oder allgemeines Wissen.\n")
          .append("Erlaube parallel mehrere Tool-Calls einer Runde, wenn sie unabhaengig sind.\n");

        sb.append("\nModell: ").append(config.getString("model", "deepseek-chat")).append('\n');
        // The limit comes from config with a default of 20 and is only reported to the model here;
        // this method does not enforce it.
        sb.append("Max. Iterationen: ").append(config.getLong("max_iterations", 20)).append('\n');
        return sb.toString();
    }
}
