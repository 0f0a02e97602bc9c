package eos;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Agent-Schleife (der Kern).
 *
 * Loop: baue Kontext -> Modell rufen -> Tool-Calls ausführen -> bis finale
 * Antwort. Mit einem fixen Iterationslimit (immer ein Abbruchkriterium), nicht unbegrenzt.
 */
public final class Agent {

    /** Ergebnis eines Laufs (eine Interaktion). */
    public record Result(String finalText, int iterations, int toolCalls, int messagesInSession) {}

    private final Config config;
    private final ModelProvider provider;
    private final ToolRegistry registry;
    private final PromptBuilder promptBuilder;

    /** Empfaenger der Aktivitaetsmeldungen (Standard: verwirft sie). */
    private Consumer<String> logSink = line -> {};
    /** Wird gesetzt, um einen laufenden Turn zu stoppen. */
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public Agent(Config config, ModelProvider provider, ToolRegistry registry) {
        this.config = config;
        this.provider = provider;
        this.registry = registry;
        this.promptBuilder = new PromptBuilder(config);
    }

    public ModelProvider provider() { return provider; }
    public ToolRegistry registry() { return registry; }
    public Config config() { return config; }

    /** Setzt den Empfaenger fuer Aktivitaetsmeldungen; null wird ignoriert. */
    public void setLogSink(Consumer<String> logSink) {
        if (logSink != null) this.logSink = logSink;
    }

    /**
     * @param session user-facing session (history). Wird IN-PLACE verändert.
     * @param userMessage the new message from the user.
     * @param save persist the session to disk after the run.
     */
    public Result run(Session session, String userMessage, boolean save) throws Exception {
        cancelled = false; // Abbruch-Flag fuer diesen Lauf zuruecksetzen
        AgentContext ctx = new AgentContext(config, registry, session.id());
        ctx.setLogSink(logSink);

        session.add(ChatMessage.user(userMessage));

        int iteration = 0;
        int totalToolCalls = 0;
        String finalText = null;
        long maxIters = config.getLong("max_iterations", 20);
        long maxChars = config.getLong("context_max_chars", 60000);

        while (iteration < maxIters) {
            if (cancelled) { // Nutzer hat abgebrochen
                finalText = "(Agent: Lauf durch Nutzer abgebrochen.)";
                break;
            }
            session.trimTail(maxChars);
            List<ChatMessage> messages = buildMessages(session, ctx);
            ProviderResponse resp = provider.chat(messages, registry.schemas());

            if (cancelled) { // waehrend der Abfrage gestoppt -> Antwort verwerfen
                finalText = "(Agent: Lauf durch Nutzer abgebrochen.)";
                break;
            }

            if (resp.hasToolCalls()) {
                session.add(ChatMessage.assistantWithTools(resp.content(), resp.toolCalls()));
                for (ToolCall call : resp.toolCalls()) {
                    // Mitten in der Tool-Liste abgebrochen: jeder uebrige Aufruf bekommt ein
                    // Abbruch-Ergebnis, damit kein Tool-Call ohne Antwort im Verlauf bleibt.
                    if (cancelled) {
                        session.add(ChatMessage.toolResult(call.id(), call.name(),
                                Tool.err("Lauf durch Nutzer abgebrochen")));
                        continue;
                    }
                    String out = registry.dispatch(call, ctx);
                    session.add(ChatMessage.toolResult(call.id(), call.name(), out));
                    totalToolCalls++;
                }
                iteration++;
                if (ctx.config().getBool("verbose", false)) {
                    System.err.println("[eos] Iteration " + iteration
                            + ": " + resp.toolCalls().size() + " Tool-Call(s) ausgefuehrt");
                }
                continue;
            }

            if (resp.content() != null && !resp.content().isBlank()) {
                session.add(ChatMessage.assistant(resp.content()));
                finalText = resp.content();
                break;
            }

            iteration++;
            if (iteration >= maxIters) {
                finalText = "(Agent: keine Antwort und keine Tool-Aufrufe — Abbruch nach "
                        + maxIters + " Iterationen)";
                break;
            }
        }

        if (finalText == null) {
            finalText = cancelled
                    ? "(Agent: Lauf durch Nutzer abgebrochen.)"
                    : "(Agent: Iterationslimit von " + maxIters + " erreicht, ohne finale Antwort.)";
        }

        if (save) {
            new SessionStore(config).save(session);
        }

        return new Result(finalText, iteration, totalToolCalls, session.messages().size());
    }

    /** System prompt + user/assistant/tool messages (system rebuilt each call). */
    private List<ChatMessage> buildMessages(Session session, AgentContext ctx) {
        List<ChatMessage> api = new ArrayList<>();
        api.add(ChatMessage.system(promptBuilder.build(ctx)));
        for (ChatMessage m : session.messages()) {
            if ("system".equals(m.role())) continue;
            api.add(m);
        }
        return api;
    }
}
