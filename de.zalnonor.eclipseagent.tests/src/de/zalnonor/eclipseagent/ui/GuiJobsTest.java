/*
 * Drives the chat view, the run command and the preference page the way the workbench itself
 * would. The calls run on the SWT UI thread through ui(), and private widgets are reached by
 * reflection through field(). The chat test sends a prompt to the stub endpoint and waits for the
 * streamed answer and the transcript file. It then clears the endpoint and checks the error path
 * with a real Return key. The other two tests check that the command fills the view's input from a
 * selection and that the preference page's fields reach EndpointConfig through Activator.store().
 */
package de.zalnonor.eclipseagent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalnonor.eclipseagent.Activator;
import de.zalnonor.eclipseagent.EndpointConfig;

import eos.TestSupport;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Test;

/** Chat view, command handler and preference page, driven as the workbench drives them. */
public class GuiJobsTest {

    /**
     * syncExec takes a Runnable, which cannot throw checked exceptions. So the result and any
     * exception are carried out in atomic references, and a failure is rethrown on the test thread
     * as an AssertionError.
     */
    private static <T> T ui(Callable<T> c) {
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try { ref.set(c.call()); } catch (Exception e) { err.set(e); }
        });
        if (err.get() != null) throw new AssertionError(err.get());
        return ref.get();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class. The named field must be
        // declared there, not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static AgentView showView() {
        return ui(() -> (AgentView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(AgentView.ID));
    }

    private static String waitForChat(AgentView view, String marker) throws Exception {
        StyledText chat = (StyledText) field(view, "chat");
        // The test polls the chat text every 100 ms for up to 30 seconds and fails with the
        // current text once the time is up.
        long deadline = System.currentTimeMillis() + 30_000;
        String text;
        while (!(text = ui(chat::getText)).contains(marker)) {
            assertTrue(text, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        return text;
    }

    @Test
    public void promptSentWithEnterStreamsTheAnswerAndWritesATranscript() throws Exception {
        // The view reads its endpoint from the plugin's shared store, so the stub URL and model
        // are set there before the view sends anything.
        Activator.store().setValue(EndpointConfig.KEY_BASE_URL, TestSupport.stubUrl());
        Activator.store().setValue(EndpointConfig.KEY_MODEL, "stub");
        AgentView view = showView();
        Text input = (Text) field(view, "input");
        ui(() -> {
            input.setText("tool:workspace_list:{\"project\":\"calcapp\"}");
            // A Traverse event with detail TRAVERSE_RETURN reaches the input's listeners the same
            // way Enter would.
            input.notifyListeners(SWT.Traverse, traverse());
            return null;
        });
        String chat = waitForChat(view, "Fertig nach 1 Iterationen / 1 Tool-Aufrufen.");
        assertTrue(chat, chat.contains(">>> tool:workspace_list:{\"project\":\"calcapp\"}"));
        assertTrue(chat, chat.contains("    TOOL workspace_list {\"project\":\"calcapp\"} -> {\"success\":true"));
        assertTrue(chat, chat.contains("Tool-Ergebnisse:\n- workspace_list: "));
        // The prompt line keeps its bold style after later lines and the streamed answer.
        StyledText styled = (StyledText) field(view, "chat");
        // The style is looked up at the offset where the prompt line starts in the final text.
        assertEquals(SWT.BOLD, (int) ui(() -> styled.getStyleRangeAtOffset(chat.indexOf(">>> tool:")).fontStyle));
        // The run writes its transcript under the plugin's folder in the workspace metadata, as a
        // file named run-*.
        Path transcripts = Path.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(),
                ".metadata/.plugins/de.zalnonor.eclipseagent/transcripts");
        try (var files = Files.list(transcripts)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("run-")));
        }
        // Clearing the base URL makes the next send fail with the missing-endpoint error.
        Activator.store().setValue(EndpointConfig.KEY_BASE_URL, "");
        // A real Return key: it sends, and the emptied input must not receive the line break.
        ui(() -> { input.setText("noch einmal"); return input.setFocus(); });
        for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
            Event key = new Event();
            key.type = type;
            key.keyCode = SWT.CR;
            // Display.post injects events at the system level. That is why both KeyDown and KeyUp
            // are sent, like a real key press.
            ui(() -> Display.getDefault().post(key));
        }
        waitForChat(view, "Fehler: Kein Agent-Endpoint konfiguriert");
        // The input must end up empty, without a stray line break.
        assertEquals("", ui(input::getText));
    }

    private static Event traverse() {
        Event e = new Event();
        e.detail = SWT.TRAVERSE_RETURN;
        return e;
    }

    @Test
    public void commandOpensTheViewWithTheSelectedResource() throws Exception {
        // The fixtures must exist because the selection below refers to demo/src/demo/Hello.java.
        TestSupport.fixtures();
        ui(() -> {
            IHandlerService hs = PlatformUI.getWorkbench().getService(IHandlerService.class);
            ICommandService cs = PlatformUI.getWorkbench().getService(ICommandService.class);
            // A context snapshot with the current selection set to the file lets the handler see
            // that selection without any real view being selected.
            IEvaluationContext ctx = hs.createContextSnapshot(true);
            ctx.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(
                    ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path("demo/src/demo/Hello.java"))));
            return hs.executeCommandInContext(ParameterizedCommand.generateCommand(
                    cs.getCommand("de.zalnonor.eclipseagent.run"), null), null, ctx);
        });
        AgentView view = showView();
        Text input = (Text) field(view, "input");
        long deadline = System.currentTimeMillis() + 10_000;
        // The handler fills the input only after the test's UI call returns. So the test polls for
        // up to 10 seconds until the input starts with the file path.
        while (!ui(input::getText).startsWith("demo/src/demo/Hello.java")) {
            assertTrue(ui(input::getText), System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        assertEquals("Eclipse-Agent ausführen", ui(() -> PlatformUI.getWorkbench().getService(ICommandService.class)
                .getCommand("de.zalnonor.eclipseagent.run").getName()));
    }

    @Test
    public void preferencePageFieldsFeedTheEndpointConfig() {
        ui(() -> {
            // The page is built in a throwaway shell, which is disposed after performOk.
            Shell shell = new Shell(Display.getDefault());
            EclipseAgentPrefsPage page = new EclipseAgentPrefsPage();
            page.init(PlatformUI.getWorkbench());
            page.createControl(shell);
            List<Text> texts = new ArrayList<>();
            collect(page.getControl(), texts);
            // The five text fields are filled in order: base URL, model, API key, maximum
            // iterations, timeout. The EndpointConfig checks below confirm each value landed in
            // its matching field.
            assertEquals(5, texts.size());
            String[] values = {"http://127.0.0.1:9/v1", "modell-x", "key-1", "7", "42"};
            for (int i = 0; i < values.length; i++) texts.get(i).setText(values[i]);
            assertTrue(page.performOk());
            shell.dispose();
            return null;
        });
        EndpointConfig cfg = new EndpointConfig(Activator.store());
        assertEquals("http://127.0.0.1:9/v1", cfg.baseUrl());
        assertEquals("modell-x", cfg.model());
        assertEquals("key-1", cfg.apiKey());
        assertEquals(7, cfg.maxIter());
        assertEquals(42, cfg.timeoutSec());
        // toEosConfig passes maxIter on as max_iterations.
        assertEquals(7L, cfg.toEosConfig("/tmp", "", false).getLong("max_iterations", 0));
        // Only the base URL goes back to its default. Model, key and the numbers stay in the
        // store.
        Activator.store().setToDefault(EndpointConfig.KEY_BASE_URL);
    }

    private static void collect(Control c, List<Text> out) {
        if (c instanceof Text t) out.add(t);
        if (c instanceof Composite comp) for (Control child : comp.getChildren()) collect(child, out);
    }
}
