/*
 * Assembles the agent from an EndpointConfig: a tool registry, an OpenAI-style provider or a
 * scripted MockProvider, and an Agent whose log lines go both into an in-memory list and to the
 * caller's sink. run and newChatAgent first pass through llmConfig, which rejects a blank base URL
 * or model. The three scripted test runs build their Config straight from the endpoint and so work
 * without one. runInJob wraps run in an Eclipse Job and then writes a text transcript. The log
 * list is never cleared, so every agent this instance creates appends to the same list, and a
 * transcript also holds lines from earlier runs.
 */
package de.zalnonor.eclipseagent;

import de.zalnonor.eclipseagent.tools.BuildWorkspaceTool;
import de.zalnonor.eclipseagent.tools.EclipseFileReadTool;
import de.zalnonor.eclipseagent.tools.FileApplyPatchTool;
import de.zalnonor.eclipseagent.tools.IdeCloseDialogsTool;
import de.zalnonor.eclipseagent.tools.IdeEditorSnapshotTool;
import de.zalnonor.eclipseagent.tools.IdeExecuteCommandTool;
import de.zalnonor.eclipseagent.tools.IdeFindCommandTool;
import de.zalnonor.eclipseagent.tools.IdeGetPreferenceTool;
import de.zalnonor.eclipseagent.tools.IdeListCommandsTool;
import de.zalnonor.eclipseagent.tools.IdeListPerspectivesTool;
import de.zalnonor.eclipseagent.tools.IdeListPreferencePagesTool;
import de.zalnonor.eclipseagent.tools.IdeListViewTool;
import de.zalnonor.eclipseagent.tools.IdeOpenEditorTool;
import de.zalnonor.eclipseagent.tools.IdeOpenPreferencePageTool;
import de.zalnonor.eclipseagent.tools.IdeProblemsTool;
import de.zalnonor.eclipseagent.tools.IdeSetPreferenceTool;
import de.zalnonor.eclipseagent.tools.IdeShowMessageTool;
import de.zalnonor.eclipseagent.tools.IdeShowPerspectiveTool;
import de.zalnonor.eclipseagent.tools.IdeShowViewTool;
import de.zalnonor.eclipseagent.tools.RunJUnitTool;
import de.zalnonor.eclipseagent.tools.WorkspaceListTool;

import eos.Agent;
import eos.Config;
import eos.MockProvider;
import eos.ModelProvider;
import eos.OpenAiProvider;
import eos.Session;
import eos.ToolRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

/**
 * Baut Toolkette, Provider und Agent fuer Headless-, Test- und Chat-Laeufe.
 */
public final class EclipseAgentCore {

    /** System-Prompt mit eingesetztem Workspace-Root. */
    public static String defaultSystemPrompt(String workspaceRoot) {
        // The text goes through formatted, so workspaceRoot fills the single %s, and a null root
        // appears as the word null. Any literal percent sign added to this block would have to be
        // written as %% or formatting fails. The tool names it tells the model to call, such as
        // workspace_list, file_apply_patch and run_junit, are the same ones the mock scripts below
        // use.
        return """
            Du bist der Eclipse-Agent (EOS), ein autonomer KI-Agent, der direkt im
            Eclipse-Workspace des Nutzers arbeitet.

            ## Umgebung
            - Eclipse/OSGi-Prozess, Workspace-Root: %s
            - Du verfuegst ueber Eclipse-Tools (JDT/Ressourcen-API), KEIN Shell-Zugriff.
            - Arbeite IMMER ueber die bereitgestellten Tools — niemals Pfade raten,
              erst Tool-Ergebnisse pruefen.

            ## Arbeitsweise (Fortschritts-Pflicht — kein Endlos-Lesen)
            Diese Aufgabe gilt nur als geloest, wenn Dateien GEAENDERT wurden.
            Reines Lesen/Analysieren ist KEIN Fortschritt:
            1. Beginne EINMAL mit workspace_list, um Projekte und Dateien zu sehen.
            2. Lies eine Datei nur, wenn du sie fuer eine Aenderung brauchst,
               und hoechstens 2x dieselbe Datei. Danach MUSS ein Schreiben folgen.
            3. JEDE Runde endet mit genau einer dieser Aktionen:
                 (a) file_apply_patch mit apply:true  -> Datei aendern/NEU anlegen
                 (b) build_workspace oder run_junit   -> Fortschritt verifizieren
               Runden, die nur file_read/workspace_list enthalten, sind Fehler.
               Sobald du einen konkreten Build-Fehler identifiziert hast, patche
               SOFORT — keine weitere Analyse derselben Datei.
            4. Fehlt eine Datei und wird von Code referenziert: lege sie mit
               {"op":"create","text":"<GANZER DATEIINHALT>"} als ERSTE Operation
               an (apply:true). Elter-Ordner entstehen automatisch.
            5. Workspace-Pfade sind IMMER projektrelativ: "projektname/...",
               z.B. demo-proxy/src/main/java/com/example/archiveproxy/....
               (NICHT ohne Projektnamen — das schlaegt fehl.)
            6. Nach JEDEM Patch: build_workspace (Fehlerzahl beobachten) und
               run_junit, bis beides gruen ist.
            7. Wenn du unsicher bist: waehle die einfachste plausible Korrektur
               fuer den ERSTEN Build-Fehler und SCHREIBE sie. Ein falscher
               Versuch ist besser als Nichtstun — der Build meldet Fehler,
               und du korrigierst dann.

            ## IDE-/GUI-Steuerung (nur wenn die Tools verfuegbar sind)
            - ide_editor_snapshot: Pruefe VOR und NACH Handlungen, was im Editor
              geoeffnet ist (der Nutzer sieht das auch). Orientiere dich daran.
            - ide_open_editor: Zeige dem Nutzer eine Datei bzw. eine Stelle
              (path + optionale Zeile), ueber die du sprichst.
            - ide_execute_command: Fuehre gezielte IDE-Befehle per commandId aus
              (z.B. 'org.eclipse.ui.file.saveAll' nach Aenderungen). Nur mit
              bekannter, existierender commandId verwenden; unbekannte Befehle
              NICHT raten, sondern mit ide_list_commands / ide_find_command nachschlagen.
            - ide_list_commands [filter]: Katalog ALLER Menue-/Toolbar-Commands
              (Name, ID, Kategorie, Parameter). Damit deckst du jede Menueaktion ab.
            - ide_find_command {label}: Loest einen MENU-LABEL natuerlichsprachlich
              auf (z.B. "Preferences", "Alle speichern", "Debug") und fuehrt den
              besten Kandidaten direkt aus. Nutze das, wenn der Nutzer eine
              Menueaktion nennt, statt IDs zu raten.
            - ide_list_views / ide_show_view {viewId|label}: Views katalogisieren und
              oeffnen (Problems, Outline, Package Explorer, Console ...).
            - ide_list_perspectives / ide_show_perspective {perspectiveId|label}:
              Perspektiven katalogisieren und wechseln (Java, Debug, Git ...).
            - ide_list_preference_pages [filter] / ide_open_preference_page {pageId}:
              Preferences-Seiten finden und direkt oeffnen (z.B. Farben und
              Schriftarten: org.eclipse.ui.preferencePages.ColorsAndFonts).
            - ide_get_preference {node,key} / ide_set_preference {node,key,value}:
              Werte lesen und aendern; set liefert den ALTEN Wert zurueck (undo).
              Theme wechseln (sofort sichtbar): node 'org.eclipse.e4.ui.css.swt.theme',
              key 'themeid', value 'org.eclipse.e4.ui.css.theme.e4_dark' (dunkel) bzw.
              '...e4_default' (hell). Andere Werte (Farben, Verhalten) ebenfalls
              aenderbar — reversibel ueber den alten Wert.
            - ide_show_message: Frage den Nutzer oder informiere ihn bei
              wichtigen Zwischenstaenden (z.B. wenn der Schreibschutz eine
              Aenderung blockiert).
            - ide_close_dialogs: Schliesse damit zurueckgebliebene modale
              Dialoge (Meldungen/Preferences/Wizards), die unter Arbeit last
              stapeln koennen. Nach ide_show_message/ide_open_preference_page
              oder haengengebliebenen Commands aufrufen, bevor weitergearbeitet
              wird.
            - ide_problems: Liste Problem-Marker nach build_workspace auf,
              gefiltert nach Projekt/Datei/Severity.
            - Wenn Schreibaktionen nicht erlaubt sind, liefere den fertigen
              Diff/Plan als Meldung an den Nutzer statt still zu bleiben.

            ## Regeln
            - Erfinde KEINE Tool-Ergebnisse; Aussagen stuetzen sich auf echte
              Tool-Rueckgaben.
            - Du bist in einem headless Testlauf: es kann dich NIEMAND fragen
              oder Details nachreichen. Arbeite voellig autonom, ohne Rueckfrage.
            - Wiederholtes Lesen derselben Datei ohne anschliessenden Patch ist
              ein schwerer Fehler (Endlos-Schleife). Nach spätestens 3 Runden
              ohne Schreibaktion gilt der Lauf als misslungen — schreibe also
              frueh und oft.
            - Veraendere NIEMALS Dateien unter src/test — die JUnit-Tests sind
              die unveraenderliche Spezifikation. Nur src/main wird gefixt.
            - Finale Antworten auf Deutsch, trocken und praezise, ohne Werkzeug-Syntax.
            """
            .formatted(workspaceRoot);
    }

    /**
     * The endpoint is read anew on every llmConfig or toEosConfig call, so preference changes take
     * effect for the next agent without rebuilding this object.
     */
    private final EndpointConfig endpoint;
    private final Path sessionDir;
    private final String systemPrompt;
    private final Consumer<String> logSink;
    /**
     * Appended from the agents' log lambdas, possibly on the Job worker thread, while logLines()
     * and writeTranscript read it; copy-on-write lets those reads iterate without locking.
     */
    private final List<String> logLines = new CopyOnWriteArrayList<>();

    public EclipseAgentCore(EndpointConfig endpoint, Path sessionDir,
                            String systemPrompt, Consumer<String> logSink) {
        this.endpoint = endpoint;
        this.sessionDir = sessionDir;
        this.systemPrompt = systemPrompt;
        // A null sink is replaced by a no-op, so the log lambdas below can call accept
        // unconditionally.
        this.logSink = logSink == null ? s -> { } : logSink;
    }

    public List<String> logLines() {
        // Returns an unmodifiable snapshot; lines logged after this call do not appear in it.
        return List.copyOf(logLines);
    }

    /** Komplette Toolkette: lesen, schreiben, verifizieren + IDE/Agent-Bruecke. */
    public ToolRegistry buildRegistry() {
        // A fresh registry with fresh tool instances is built per call, so agents created by this
        // class share no tool objects.
        ToolRegistry r = new ToolRegistry();
        // Lesen / Analyse + Schreiben (eos-Tools)
        r.register(new WorkspaceListTool());
        r.register(new EclipseFileReadTool());
        r.register(new FileApplyPatchTool());
        // Verifikation
        r.register(new BuildWorkspaceTool());
        r.register(new RunJUnitTool());
        // IDE / Agent-Bruecke
        r.register(new IdeProblemsTool());
        r.register(new IdeExecuteCommandTool());
        r.register(new IdeListCommandsTool());
        r.register(new IdeFindCommandTool());
        r.register(new IdeListViewTool());
        r.register(new IdeShowViewTool());
        r.register(new IdeListPerspectivesTool());
        r.register(new IdeShowPerspectiveTool());
        r.register(new IdeListPreferencePagesTool());
        r.register(new IdeOpenPreferencePageTool());
        r.register(new IdeGetPreferenceTool());
        r.register(new IdeSetPreferenceTool());
        r.register(new IdeOpenEditorTool());
        r.register(new IdeEditorSnapshotTool());
        r.register(new IdeShowMessageTool());
        r.register(new IdeCloseDialogsTool());
        return r;
    }

    public ModelProvider buildProvider() {
        // Goes through llmConfig, so this throws IllegalStateException when base URL or model is
        // missing.
        return new OpenAiProvider(llmConfig());
    }

    private Config llmConfig() {
        String baseUrl = endpoint.baseUrl();
        // Null and whitespace-only values are both rejected. Base URL is checked first, so with
        // both unset only the base URL message is thrown.
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalStateException(
                "Kein Agent-Endpoint konfiguriert: unter 'Fenster > Voreinstellungen > "
                    + "Eclipse-Agent' eine Base-URL eintragen (OpenAI-kompatibles /v1, "
                    + "z.B. https://api.deepseek.com/v1). Ohne gesetzten Endpoint laeuft "
                    + "der Agent nicht.");
        }
        String model = endpoint.model();
        if (model == null || model.isBlank()) {
            throw new IllegalStateException(
                "Kein Modell konfiguriert: unter 'Fenster > Voreinstellungen > "
                    + "Eclipse-Agent' den Modellnamen des Endpoints eintragen "
                    + "(z.B. deepseek-chat, gpt-4o, qwen2.5).");
        }
        // forceAutoApply is false here, so writes are auto-approved only by the preference or the
        // system property that toEosConfig also checks.
        return endpoint.toEosConfig(sessionDir.toString(), systemPrompt, false);
    }

    /**
     * Headless-Lauf mit der Toolkette + Prompt. Loggt in
     * {@link #logLines()} und ueber den logSink.
     */
    public Agent.Result run(String task) throws Exception {
        // Validation happens before any tools, provider or session exist, so a misconfigured
        // endpoint fails without side effects.
        Config cfg = llmConfig();
        ToolRegistry tools = buildRegistry();
        ModelProvider model = new OpenAiProvider(cfg);
        Agent agent = new Agent(cfg, model, tools);
        // Each line is stored in the shared list first and then forwarded to the sink.
        agent.setLogSink(line -> { logLines.add(line); logSink.accept(line); });
        // The prefix marks the kind of run, and the millisecond suffix separates successive runs.
        Session session = new Session("headless-" + System.currentTimeMillis());
        return agent.run(session, task, false);
    }

    /**
     * Headless-Apply-Test mit deterministischem Provider: file_apply_patch
     * mit apply=true auf die Demo-Datei demo/Hello, dann file_read zur
     * Verifikation. Die Freigabe wird per allow_auto_apply=true nur fuer
     * diesen Lauf uebersprungen. Der Aufruf bleibt synchron.
     * Geloggt wird in {@link #logLines()} sowie ueber den logSink.
     */
    public Agent.Result runApplyTest() throws Exception {
        // Bypasses llmConfig, so blank base URL and model are accepted; the mock provider never
        // talks to the endpoint.
        Config cfg = endpoint.toEosConfig(sessionDir.toString(), systemPrompt, false);
        // Kontrollierter Schreibvorgang: Auto-Apply NUR fuer diesen Testlauf.
        cfg.set("allow_auto_apply", true);
        ToolRegistry tools = buildRegistry();
        // Each entry is either a tool call written as tool:name:json or a final answer marked
        // @text:. The patch replaces the marker text in demo/src/demo/Hello.java, and the read
        // fetches two lines from offset 5. The script only does useful work when a project named
        // demo holds that file.
        MockProvider model = MockProvider.of(
                "tool:workspace_list:{\"project\":\"demo\"}",
                "tool:file_apply_patch:{\"path\":\"demo/src/demo/Hello.java\","
                        + "\"operations\":[{\"op\":\"replace\","
                        + "\"find\":\"Eclipse-Agent-Fixture\",\"replace\":\"Eclipse-Agent-APPLY-TEST\"}],"
                        + "\"apply\":true}",
                "tool:file_read:{\"path\":\"demo/src/demo/Hello.java\",\"offset\":5,\"limit\":2}",
                "@text:Apply-Test abgeschlossen.");
        Agent agent = new Agent(cfg, model, tools);
        agent.setLogSink(line -> { logLines.add(line); logSink.accept(line); });
        Session session = new Session("applytest-" + System.currentTimeMillis());
        return agent.run(session, "Apply-Test", false);
    }

    /**
     * Headless-Selbsttest mit deterministischem Mock-Skript (workspace_list,
     * file_apply_patch), damit KEIN konfigurierter Endpoint gebraucht wird.
     * Geloggt in {@link #logLines()} sowie ueber den logSink.
     * Der Aufruf bleibt synchron.
     */
    public Agent.Result runSelfTest() throws Exception {
        // Unlike runApplyTest, allow_auto_apply is not forced here, so the apply:true patch writes
        // only if the preference or the agent.bridge.autoApply property permits it.
        Config cfg = endpoint.toEosConfig(sessionDir.toString(), systemPrompt, false);
        ToolRegistry tools = buildRegistry();
        // The script renames class Hello to HelloX in the same demo file, then ends with a fixed
        // text answer.
        MockProvider model = MockProvider.of(
                "tool:workspace_list:{\"project\":\"demo\"}",
                "tool:file_apply_patch:{\"path\":\"demo/src/demo/Hello.java\","
                        + "\"operations\":[{\"op\":\"replace\",\"find\":\"class Hello\",\"replace\":\"class HelloX\"}],"
                        + "\"apply\":true}",
                "@text:Selbsttest abgeschlossen.");
        Agent agent = new Agent(cfg, model, tools);
        agent.setLogSink(line -> { logLines.add(line); logSink.accept(line); });
        Session session = new Session("selftest-" + System.currentTimeMillis());
        return agent.run(session, "Selbsttest", false);
    }

    /**
     * Headless-JUnit-Test: fuehrt RunJUnitTool ueber die Agenten-Bruecke
     * mit deterministischem Mock-Skript aus.
     */
    public Agent.Result runJUnitTest() throws Exception {
        Config cfg = endpoint.toEosConfig(sessionDir.toString(), systemPrompt, false);
        ToolRegistry tools = buildRegistry();
        // The first call runs the demo project's tests, and the second asks for the class
        // demo.NoSuchClass. Both requests therefore pass through the agent bridge into
        // RunJUnitTool.
        MockProvider model = MockProvider.of(
                "tool:run_junit:{\"project\":\"demo\"}",
                "tool:run_junit:{\"project\":\"demo\",\"class\":\"demo.NoSuchClass\"}",
                "@text:JUnit-Test abgeschlossen.");
        Agent agent = new Agent(cfg, model, tools);
        agent.setLogSink(line -> { logLines.add(line); logSink.accept(line); });
        Session session = new Session("junittest-" + System.currentTimeMillis());
        return agent.run(session, "JUnit-Test", false);
    }

    /**
     * Startet die JDT-Test-Bundles, falls sie noch nicht aktiv oder im
     * Start sind. Fehlende Bundles und Startfehler landen auf stderr.
     */
    public static void ensureJdtBundles() {
        // The three bundles are checked and started in the listed order.
        for (String id : new String[]{
                "org.eclipse.jdt.junit.core",
                "org.eclipse.jdt.junit",
                "org.eclipse.jdt.launching"}) {
            Bundle b = Platform.getBundle(id);
            // Platform.getBundle returns null for a bundle that is not installed; it is reported
            // and skipped rather than aborting the loop.
            if (b == null) {
                System.err.println("[eclipseagent] Bundle fehlt: " + id);
                continue;
            }
            try {
                int state = b.getState();
                // Only bundles neither ACTIVE nor STARTING get start(), so a bundle already in
                // activation is not started a second time.
                if (state != Bundle.ACTIVE
                        && state != Bundle.STARTING) {
                    b.start();
                }
            } catch (Exception e) {
                System.err.println("[eclipseagent] Bundle " + id + " start fehlgeschlagen: " + e);
            }
        }
    }

    /**
     * Asynchron als Eclipse-Job (blockiert die UI nicht): Agent-Loop +
     * Transcript-Write + Callback. Das Transcript landet unter transcriptPath.
     */
    public Job runInJob(String task, Path transcriptPath, Runnable afterDone) {
        // The body runs on a Job worker thread, not the UI thread.
        Job job = Job.create("Eclipse-Agent: " + task, monitor -> {
            // Stays null if run throws, which makes the transcript print (keine) and leave the
            // metrics section empty.
            Agent.Result result = null;
            try {
                result = run(task);
            } catch (Exception ex) {
                logLines.add("[FEHLER] " + ex);
                logSink.accept("[FEHLER] " + ex);
            } finally {
                if (transcriptPath != null) {
                    writeTranscript(transcriptPath, result, logLines);
                }
                if (afterDone != null) {
                    afterDone.run();
                }
            }
        });
        // Marks the job as user-initiated, so Eclipse may show it with a progress dialog.
        job.setUser(true);
        // schedule returns at once; the returned Job lets callers join or cancel the run.
        job.schedule();
        return job;
    }

    /**
     * Chat-Agent ohne Token-Sink.
     */
    public Agent newChatAgent(Session session) {
        // Delegates with a no-op token sink, so streamed tokens are simply dropped.
        return newChatAgent(session, line -> { });
    }

    /**
     * Chat-Agent mit Live-Antworttext-Sink: stream=true, Provider-Tokens
     * werden waehrend einer Runde an den tokenSink weitergereicht.
     */
    public Agent newChatAgent(Session session, Consumer<String> tokenSink) {
        // Validated like run, then stream is forced on regardless of the endpoint settings.
        Config cfg = llmConfig();
        cfg.set("stream", true);
        OpenAiProvider model = new OpenAiProvider(cfg);
        // A null tokenSink becomes a no-op, so the provider can always forward tokens.
        model.setTokenSink(tokenSink == null ? s -> { } : tokenSink);
        ToolRegistry tools = buildRegistry();
        Agent agent = new Agent(cfg, model, tools);
        agent.setLogSink(line -> { logLines.add(line); logSink.accept(line); });
        return agent;
    }

    /** Transcript schreiben: Log, Finalantwort und Kennzahlen. */
    public static void writeTranscript(Path out, Agent.Result result,
                                       List<String> logLines) {
        try {
            // Missing parent directories are created first; createDirectories does nothing when
            // they already exist.
            Files.createDirectories(out.toAbsolutePath().getParent());
            StringBuilder md = new StringBuilder();
            // The header uses local time with second precision.
            md.append("=== Eclipse-Agent Lauf ")
              .append(LocalDateTime.now().format(
                      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
              .append(" ===\n\n");
            md.append("-- Tool-/Agent-Log --\n");
            // Writes every accumulated line, including those of earlier runs on the same core
            // instance.
            for (String line : logLines) {
                md.append(line).append('\n');
            }
            md.append("\n-- Finalantwort --\n")
              .append(result == null ? "(keine)" : result.finalText()).append('\n');
            md.append("\n-- Kennzahlen --\n");
            if (result != null) {
                md.append("Iterationen: ").append(result.iterations()).append('\n');
                md.append("Tool-Aufrufe: ").append(result.toolCalls()).append('\n');
                md.append("Nachrichten: ").append(result.messagesInSession()).append('\n');
            }
            // writeString with default options creates or truncates the file and writes UTF-8, so
            // a previous transcript at this path is replaced.
            Files.writeString(out, md.toString());
        } catch (Exception e) {
            System.err.println("Transcript nicht schreibbar: " + e);
        }
    }
}
