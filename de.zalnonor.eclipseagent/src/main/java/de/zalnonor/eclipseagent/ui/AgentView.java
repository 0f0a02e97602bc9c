package de.zalnonor.eclipseagent.ui;

import de.zalnonor.eclipseagent.Activator;
import de.zalnonor.eclipseagent.EclipseAgentCore;
import de.zalnonor.eclipseagent.EndpointConfig;

import eos.Agent;
import eos.Session;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

/**
 * Chat view of the agent. Output is mirrored in the StringBuilder "all" and appended to the
 * StyledText, and each agent run goes into an Eclipse Job. Every widget and buffer access goes
 * through async() onto the UI thread.
 */
public final class AgentView extends ViewPart {

    public static final String ID = "de.zalnonor.eclipseagent.ui.agentView";

    /** Zeilenpräfixe für Benutzereingaben und Tool-/Kontextzeilen. */
    private static final String P_USER = ">>> ", P_TOOL = "    ";

    private StyledText chat;
    private Text input;
    private Button sendButton;

    // Farb-/Font-Ressourcen — freizugeben in dispose().
    private Color cUser, cTool, cStatus, cError, cAgent;
    private Font mono;
    /** Vollständiger Chat-Text, den die StyledText spiegelt. */
    private final StringBuilder all = new StringBuilder();

    /**
     * The session ID carries the creation time in milliseconds. resetConversation() replaces it
     * with a new one.
     */
    private Session conversation = new Session("chat-" + System.currentTimeMillis());
    private EclipseAgentCore core;
    private volatile Agent runningAgent;
    /**
     * Written by setRunning and read by send(), so a second Enter while a run is active does
     * nothing.
     */
    private volatile boolean running;

    /** Gepufferte Token-Chunks, die der Worker-Thread einliefert (streamende LLM-Ausgabe). */
    private final StringBuilder tokenBuf = new StringBuilder();
    /** UI-seitiges Entprellen der Flush-Zyklen. */
    private boolean flushScheduled;
    private boolean answerStarted;
    /** Startoffset des Antwortblocks in {@link #all}/in der StyledText. */
    private int answerBlockStart;

    @Override
    public void createPartControl(Composite parent) {
        Display d = parent.getDisplay();
        cUser = new Color(d, 20, 80, 180);
        cTool = new Color(d, 90, 90, 90);
        cStatus = new Color(d, 120, 120, 120);
        cError = new Color(d, 180, 20, 20);
        cAgent = new Color(d, 18, 110, 70);
        mono = new Font(d, "Consolas", 9, SWT.NORMAL);

        // Chat-Ausgabe oben, Eingabefeld mit Senden-Knopf fest unten.
        Composite chatHost = new Composite(parent, SWT.NONE);
        chatHost.setLayout(new GridLayout(1, false));
        chat = new StyledText(chatHost, SWT.MULTI | SWT.READ_ONLY
                | SWT.WRAP | SWT.V_SCROLL);
        chat.setFont(mono);
        chat.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        chat.setText("");
        Composite bottom = new Composite(chatHost, SWT.NONE);
        bottom.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        bottom.setLayout(new GridLayout(2, false));
        input = new Text(bottom, SWT.MULTI | SWT.BORDER | SWT.WRAP
                | SWT.V_SCROLL);
        input.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ((GridData) input.getLayoutData()).heightHint = 64;
        sendButton = new Button(bottom, SWT.PUSH);
        sendButton.setText("Senden");
        sendButton.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM,
                false, false));
        sendButton.addListener(SWT.Selection, e -> send());
        // Enter sendet, Shift+Enter fügt einen Zeilenumbruch ein.
        input.addListener(SWT.Traverse, e -> {
            // Only a plain Enter is taken over. With Shift held, the event passes through
            // unchanged. TRAVERSE_NONE with doit consumes the key, so the emptied input
            // does not receive the line break.
            if (e.detail == SWT.TRAVERSE_RETURN
                    && (e.stateMask & SWT.SHIFT) == 0) {
                e.detail = SWT.TRAVERSE_NONE;
                e.doit = true;
                send();
            }
        });
        // Aktionen in der Toolbar der View.
        Action actClear = new Action("Leeren") {
            @Override public void run() { clearChat(); }
        };
        Action actNew = new Action("Neue Unterhaltung") {
            @Override public void run() { resetConversation(); }
        };
        Action actStop = new Action("Stopp") {
            @Override public void run() { stop(); }
        };
        getViewSite()
                .getActionBars().getToolBarManager().add(actNew);
        getViewSite()
                .getActionBars().getToolBarManager().add(actClear);
        getViewSite()
                .getActionBars().getToolBarManager().add(actStop);

        // Starts idle, so the Send button is enabled.
        setRunning(false);
        input.setFocus();
    }

    // ── Editor-Auswahl ────────────────────────────────────────────────

    /** Ergebnis von {@link #buildSelectionContext}: Zusammenfassungszeile für den
     *  Konsolen-/Chat-Log und der vollständige Prompt-Block. */
    public static final class SelCtx {
        public final String marker;
        public final String promptBlock;
        SelCtx(String marker, String promptBlock) {
            this.marker = marker; this.promptBlock = promptBlock;
        }
    }

    /** UI-freie Übersetzung von Dateipfad, 1-basiertem inklusivem
     *  Zeilenbereich und rohem Auswahltext in Marker-Zeile und Prompt-Block. */
    public static SelCtx buildSelectionContext(String path, int start1, int end1,
            String text) {
        // Example: 3,3 gives "Zeile 3" and 3,7 gives "Zeilen 3-7".
        String label = start1 == end1 ? "Zeile " + start1
                : "Zeilen " + start1 + "-" + end1;
        // Null text is treated as an empty selection body.
        String body = text == null ? "" : text;
        // Riesige Selektionen auf 6000 Zeichen kürzen.
        String clip = "";
        // Only the first 6000 characters are kept. The ", gekürzt" suffix then shows in both the
        // marker and the prompt block.
        if (body.length() > 6000) {
            body = body.substring(0, 6000)
                    + "\n[... gekürzt, Rest der Markierung weggelassen ...]";
            clip = ", gekürzt";
        }
        String marker = "[Editor-Auswahl beigefügt: " + path + ", "
                + label + clip + "]";
        String block = "[Editor-Auswahl] " + path + " (" + label + clip
                + "):\n```\n" + body + "\n```";
        return new SelCtx(marker, block);
    }

    /**
     * Liest die aktuelle Selektion des aktiven Text-Editors per Reflexion über
     * {@code Platform.getBundle(...)} (kein Compile-Zeit-Import auf
     * org.eclipse.ui.texteditor oder org.eclipse.jface.text). Liefert null,
     * wenn kein Text-Editor aktiv ist, kein Text markiert ist oder die
     * Extraktion scheitert.
     */
    private static SelCtx currentEditorSelection() {
        try {
            IWorkbenchWindow win = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();
            if (win == null || win.getActivePage() == null) return null;
            IEditorPart editor = win.getActivePage().getActiveEditor();
            if (editor == null) return null;
            // Projekt-Pfad soweit ableitbar — fällt auf Editor-Titel zurück.
            String path = editorPath(editor.getEditorInput());
            if (path == null) path = editor.getTitle();

            Bundle tb = Platform.getBundle("org.eclipse.ui.workbench.texteditor");
            Bundle jt = Platform.getBundle("org.eclipse.jface.text");
            // If either bundle is missing, the prompt is sent without a selection.
            if (tb == null || jt == null) return null;
            Class<?> iTextEditor = tb.loadClass(
                    "org.eclipse.ui.texteditor.ITextEditor");
            // Direkt oder über den Adapter an den ITextEditor kommen.
            Object t = iTextEditor.isInstance(editor) ? editor
                    : editor.getAdapter(iTextEditor);
            if (t == null) return null;
            Object sp = iTextEditor.getMethod("getSelectionProvider")
                    .invoke(t);
            if (sp == null) return null;
            // getSelection() reflexiv auf der Laufzeitklasse des Providers aufrufen.
            Method ms = sp.getClass().getMethod("getSelection");
            // The provider's runtime class need not be public. Without this, invoke() can throw
            // IllegalAccessException.
            ms.setAccessible(true);
            Object sel = ms.invoke(sp);
            if (sel == null) return null;

            Class<?> iText = jt.loadClass("org.eclipse.jface.text.ITextSelection");
            // Only text selections count. Any other selection type yields null.
            if (!iText.isInstance(sel)) return null;
            String text = (String) iText.getMethod("getText").invoke(sel);
            // ITextSelection zählt Zeilen ab 0; angezeigt wird 1-basiert.
            int s0 = (Integer) iText.getMethod("getStartLine").invoke(sel);
            int e0 = (Integer) iText.getMethod("getEndLine").invoke(sel);
            if (text == null || text.isBlank()) return null;
            // Example: 0-based lines 4..9 are shown as "Zeilen 5-10".
            return buildSelectionContext(path, s0 + 1, e0 + 1, text);
        } catch (Throwable t) {
            // Scheitert die Extraktion, wird ohne Auswahl gesendet.
            System.out.println("[attach-selection] Extraktion fehlgeschlagen: " + t);
            return null;
        }
    }

    /** Workspace-Pfad der Datei hinter dem Editor-Input, sonst dessen Name. */
    private static String editorPath(IEditorInput in) {
        if (in == null) return null;
        // Workspace files give their full workspace path, e.g. "/Proj/src/A.java". Other inputs
        // fall back to the input name.
        IFile f = in.getAdapter(IFile.class);
        if (f != null) return f.getFullPath().toString();
        return in.getName();
    }

    /**
     * Hook für {@link RunAgentHandler}: einen vorbereiteten Text in die
     * Eingabebox setzen. Steht dort schon Text, wird der neue davor gestellt.
     */
    public void prefill(String text) {
        if (text == null || text.isBlank()) return;
        // May be called from outside the UI thread, so the widget access is routed through
        // async().
        async(() -> {
            if (input.getText().isBlank()) {
                input.setText(text);
            } else {
                input.setText(text + "\n" + input.getText());
            }
            // Caret at the end, so the user types after the prefilled text.
            input.setSelection(input.getCharCount());
            input.setFocus();
        });
    }

    // ── Senden / Laufen ──────────────────────────────────────────────

    private void send() {
        if (running) return;
        String prompt = input.getText();
        if (prompt == null || prompt.isBlank()) return;
        // The box is cleared before the run starts. The prompt lives on in the captured locals.
        input.setText("");
        appendClockWrapped(() ->
                appendStyled(P_USER, prompt, cUser, /*bold=*/true));

        // Bei aktivierter Einstellung die Editor-Auswahl als Kontextblock voranstellen.
        IPreferenceStore prefs = Activator.store();
        new EndpointConfig(prefs);
        SelCtx selAttach = prefs.getBoolean(
                "eclipseagent.attachSelection")
                ? currentEditorSelection() : null;
        // The selection block goes before the user text, separated by a blank line. The chat only
        // shows the marker line, not the block.
        String runPrompt = selAttach == null ? prompt
                : selAttach.promptBlock + "\n\n" + prompt;
        if (selAttach != null) {
            System.out.println("[attach-selection] " + selAttach.marker);
            appendClockWrapped(() ->
                    appendStyled(P_TOOL, selAttach.marker,
                            cTool, /*bold=*/false));
        }

        // Marked as running before the job is scheduled, so a quick second send() is rejected.
        setRunning(true);
        // These resets make the first token of this turn open a new answer block instead of
        // extending the previous one.
        answerStarted = false; // noch kein Stream-Token für diesen Zug
        synchronized (tokenBuf) { tokenBuf.setLength(0); }
        flushScheduled = false;

        // The core is created once and then reused for all later runs and conversations. Its log
        // lines go into the chat as tool lines.
        if (core == null) {
            Path logDir = transcriptDir();
            core = new EclipseAgentCore(new EndpointConfig(Activator.store()), logDir,
                    EclipseAgentCore.defaultSystemPrompt(workspaceRoot()),
                    line -> async(() ->
                            appendStyled(P_TOOL, line, cTool, /*bold=*/false)));
        }

        // File name from the start time to the second, pattern run-yyyyMMdd-HHmmss.txt.
        Path transcriptOutput = nextTranscriptPath(transcriptDir());
        Job job = Job.create("Eclipse-Agent: " + prompt, monitor -> {
            appendClockWrapped(() ->
                    appendStyled(statusPrefix(),
                    "Starte Agent ...", cStatus, false));
            Agent.Result result = null;
            // Log size before the run, so the transcript gets only the lines added during this
            // run.
            int logFrom = core == null ? 0 : core.logLines().size();
            try {
                Agent a = core.newChatAgent(conversation, this::onToken);
                runningAgent = a;
                result = a.run(conversation, runPrompt, false);
                final int iter = result.iterations();
                final int calls = result.toolCalls();
                appendClockWrapped(() -> {
                    // The streamed answer is closed first, so the status line starts on its own
                    // line.
                    finishStreamOnUi();
                    appendStyled(statusPrefix(),
                            "Fertig nach " + iter + " Iterationen / "
                                    + calls + " Tool-Aufrufen.", cStatus,
                            false);
                });
            } catch (Exception ex) {
                // valueOf turns a missing message into the text "null" instead of throwing.
                final String msg = String.valueOf(ex.getMessage());
                appendClockWrapped(() -> {
                    finishStreamOnUi();
                    appendStyled(statusPrefix(),
                            "Fehler: " + msg, cError, false);
                });
            } finally {
                if (transcriptOutput != null) {
                    // Math.min keeps subList in range even if the log got shorter in the meantime.
                    EclipseAgentCore.writeTranscript(transcriptOutput, result,
                            core == null ? List.of()
                                    : core.logLines().subList(
                                            Math.min(logFrom,
                                                    core.logLines().size()),
                                            core.logLines().size()));
                }
                // In finally, so success, error and cancellation all release the Send button.
                async(() -> setRunning(false));
            }
        });
        job.setUser(true);
        job.schedule();
    }

    private void stop() {
        // Local copy, because setRunning(false) can set the field to null at any moment.
        Agent a = runningAgent;
        if (a != null) {
            // Only asks for cancellation. The running state is reset only when the job reaches
            // finally.
            a.cancel();
            appendClockWrapped(() ->
                    appendStyled(statusPrefix(),
                            "Abbruch angefordert ...", cStatus, false));
        }
    }

    private void clearChat() {
        async(() -> {
            all.setLength(0);
            chat.setText("");
        });
    }

    /** Neue Unterhaltung: frischer Verlauf UND frische Session-ID. */
    private void resetConversation() {
        conversation = new Session("chat-" + System.currentTimeMillis());
        clearChat();
    }

    // ── Thread-sichere UI-Helfer ─────────────────────────────────────

    /** asyncExec, aber synchron, wenn bereits auf dem UI-Thread; nichts, wenn kein Display da ist. */
    private void async(Runnable r) {
        Display d = Display.getDefault();
        // Without a live display, late callbacks from the worker thread are dropped.
        if (d == null || d.isDisposed()) return;
        // On the UI thread the call runs at once, so it stays in order with the UI calls before
        // it.
        if (Thread.currentThread() == d.getThread()) r.run();
        else d.asyncExec(r);
    }

    /** Reicht nur an {@link #async} weiter; die Zeilen bekommen hier keinen Zeitstempel. */
    private void appendClockWrapped(Runnable r) {
        async(r);
    }

    /** Präfix für Statuszeilen mit der aktuellen Uhrzeit. */
    private static String statusPrefix() {
        // Three middle dots plus HH:mm:ss, e.g. "··· 14:03:27 ".
        return "\u00B7\u00B7\u00B7 " + LocalTime.now()
                .format(DateTimeFormatter
                        .ofPattern("HH:mm:ss")) + " ";
    }

    // ── Tokenweiser Antwort-Stream ───────────────────────────────────

    private void onToken(String tok) {
        // Called from the worker thread, so tokenBuf is only touched under its lock.
        synchronized (tokenBuf) { tokenBuf.append(tok); }
        // At most one flush is queued. Tokens that arrive before it runs are rendered together.
        if (!flushScheduled) {
            flushScheduled = true;
            async(this::flushTokensOnUi);
        }
    }

    private void flushTokensOnUi() {
        // Cleared before draining, so a token that arrives after the drain queues a new flush.
        flushScheduled = false;
        String delta;
        synchronized (tokenBuf) {
            delta = tokenBuf.toString();
            tokenBuf.setLength(0);
        }
        if (delta.isEmpty()) return;
        if (!answerStarted) {
            answerStarted = true;
            // The answer block starts at the first non-empty delta of the turn.
            answerBlockStart = all.length();
        }
        all.append(delta);
        renderChat();
    }

    /** Aktiven Antwort-Stream abschließen, damit folgende Zeilen auf einer
     *  frischen Zeile beginnen. */
    private void finishStreamOnUi() {
        flushTokensOnUi();
        if (answerStarted) {
            all.append('\n');
            answerStarted = false;
            renderChat();
        }
    }

    private void renderChat() {
        // After the view is disposed, tokens go into "all" but are not shown.
        if (chat == null || chat.isDisposed()) return;
        // Only the new tail is appended, so the style ranges of earlier lines stay.
        chat.append(all.substring(chat.getCharCount()));
        // Only the current answer block gets the agent color.
        if (answerStarted && all.length() > answerBlockStart) {
            StyleRange r = new StyleRange();
            r.start = answerBlockStart;
            r.length = all.length() - answerBlockStart;
            r.foreground = cAgent;
            r.fontStyle = SWT.NORMAL;
            chat.setStyleRange(r);
        }
        chat.setCaretOffset(chat.getCharCount());
        chat.showSelection();
    }

    /**
     * Zeile anhängen, den Verlauf auf {@link #MAX_LINES} kürzen und den
     * neuen Zeilenbereich einfärben.
     */
    private void appendStyled(String prefix, String msg, Color col, boolean bold) {
        if (chat == null || chat.isDisposed()) return;
        String line = (prefix == null ? "" : prefix)
                + (msg == null ? "" : msg) + "\n";
        all.append(line);
        trimToMaxLines();
        // Start erst nach dem Kürzen bestimmen; die neue Zeile bleibt immer erhalten.
        int start = all.length() - line.length();
        // The widget drops what the trim cut from the front and gets the new line appended, so
        // the style ranges of earlier lines stay.
        chat.replaceTextRange(0, chat.getCharCount() - start, "");
        chat.append(line);
        int lineLen = line.length();
        if (col != null) {
            StyleRange r = new StyleRange();
            r.start = start;
            // The range leaves out the trailing newline, e.g. a 10-character line with "\n" colors
            // 10 characters.
            r.length = Math.max(0, lineLen - 1);
            r.foreground = col;
            r.fontStyle = bold ? SWT.BOLD : SWT.NORMAL;
            chat.setStyleRange(r);
        }
        chat.setCaretOffset(chat.getCharCount());
        chat.showSelection();
    }

    /** Höchstzahl an Zeilen im Chat-Verlauf. */
    private static final int MAX_LINES = 4000;

    private void trimToMaxLines() {
        // Scans from the end and cuts right after the (MAX_LINES+1)-th newline. Example with a
        // limit of 2: "a\nb\nc\n" becomes "b\nc\n".
        int count = 0, cutAt = all.length();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.charAt(i) == '\n' && ++count > MAX_LINES) {
                cutAt = i + 1; break;
            }
        }
        // cutAt == length means the limit was not reached, so nothing is deleted.
        if (cutAt > 0 && cutAt < all.length()) all.delete(0, cutAt);
    }

    // ── Knopfzustand / Aufraeumen ────────────────────────────────────

    private void setRunning(boolean run) {
        running = run;
        // Before createPartControl or after dispose, only the flag changes.
        if (chat == null || chat.isDisposed()) return;
        sendButton.setEnabled(!run);
        // Clearing runningAgent turns a later "Stopp" into a no-op.
        if (!run) { runningAgent = null; input.setFocus(); }
    }

    private static String workspaceRoot() {
        return ResourcesPlugin.getWorkspace().getRoot()
                .getLocation().toOSString();
    }

    private static Path transcriptDir() {
        // Transcripts go under the workspace .metadata, in the plugin's own directory.
        return ResourcesPlugin.getWorkspace().getRoot()
                .getLocation().append(
                        ".metadata/.plugins/de.zalnonor.eclipseagent/"
                                + "transcripts")
                .toFile().toPath();
    }

    private static Path nextTranscriptPath(Path dir) {
        return dir.resolve("run-" + LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
    }

    @Override
    public void setFocus() {
        if (input != null && !input.isDisposed()) input.setFocus();
    }

    @Override
    public void dispose() {
        // A running agent is cancelled so its job does not outlive the view.
        Agent a = runningAgent;
        if (a != null) a.cancel();
        // Colors and font were created in createPartControl and are owned by this view, so they
        // must be released here.
        if (cUser != null) cUser.dispose();
        if (cTool != null) cTool.dispose();
        if (cStatus != null) cStatus.dispose();
        if (cError != null) cError.dispose();
        if (cAgent != null) cAgent.dispose();
        if (mono != null) mono.dispose();
        super.dispose();
    }
}
