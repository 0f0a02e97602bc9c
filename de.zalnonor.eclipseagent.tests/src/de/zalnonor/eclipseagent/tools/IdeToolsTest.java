/*
 * Checks the ide_* tools against the running workbench. The tools are called through
 * WorkspaceToolsTest's call() and data(), and the effects are then read back on the UI thread
 * through UiSupport.uiCall. Several commands and dialogs take effect only after the tool has
 * returned. For those the tests poll with waitUntil instead of checking right away. Results are
 * parsed with MiniJson, and numbers come back as Long, so the comparisons use 0L and 5L.
 */
package de.zalnonor.eclipseagent.tools;

import static de.zalnonor.eclipseagent.tools.WorkspaceToolsTest.call;
import static de.zalnonor.eclipseagent.tools.WorkspaceToolsTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import eos.MiniJson;
import eos.TestSupport;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ide_* tools acting on the running workbench (tests run beside the UI thread). */
public class IdeToolsTest {

    @BeforeClass
    public static void fixtures() throws Exception {
        TestSupport.fixtures();
    }

    private static IWorkbenchPage page() {
        // Reads the active page on the UI thread. The tests themselves run on a separate thread.
        return UiSupport.uiCall(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The test polls every 50 ms for up to 20 seconds. Once the deadline passes, the assertion
        // fails with "Zeitlimit".
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Zeitlimit", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /**
     * Counts the visible shells other than the active workbench window's own shell, which means
     * the open dialogs. The count is taken on the UI thread, and with no dialog open it is 0.
     */
    private static int openDialogs() {
        return UiSupport.uiCall(() -> {
            int n = 0;
            for (Shell s : Display.getDefault().getShells()) {
                if (s.isVisible() && s != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) n++;
            }
            return n;
        });
    }

    private static List<Object> ids(Map<String, Object> data, String list, String key) {
        // Maps each entry of the list stored under data[list] to its value for key, for example
        // each view entry to its viewId.
        return MiniJson.asList(data.get(list)).stream().map(o -> MiniJson.asMap(o).get(key)).toList();
    }

    @Test
    public void viewsAndPerspectives() throws Exception {
        // The lowercase filter "problem" must still find the Problems view. The label "problems"
        // below must resolve to the same view id.
        assertTrue(ids(data("ide_list_views", "{\"filter\":\"problem\"}"), "views", "viewId")
                .contains("org.eclipse.ui.views.ProblemView"));
        assertEquals("org.eclipse.ui.views.ProblemView", data("ide_show_view", "{\"label\":\"problems\"}").get("showed"));
        assertTrue(UiSupport.uiCall(() -> page().findView("org.eclipse.ui.views.ProblemView") != null));
        // For an unknown label, the error text points the caller to ide_list_views.
        assertTrue(call("ide_show_view", "{\"label\":\"gibtsnicht\"}", true).contains("ide_list_views probieren"));
        assertTrue(ids(data("ide_list_perspectives", "{}"), "perspectives", "perspectiveId")
                .contains("org.eclipse.ui.resourcePerspective"));
        data("ide_show_perspective", "{\"label\":\"Resource\"}");
        // The test checks the active perspective id, not the tool's answer, to prove that the
        // switch really happened.
        assertEquals("org.eclipse.ui.resourcePerspective", UiSupport.uiCall(() -> page().getPerspective().getId()));
    }

    @Test
    public void commandsAreListedFoundAndExecuted() throws Exception {
        assertTrue(ids(data("ide_list_commands", "{\"filter\":\"org.eclipse.ui.views.showView\"}"), "commands", "id")
                .contains("org.eclipse.ui.views.showView"));
        assertEquals("org.eclipse.ui.file.closeAll", MiniJson.asMap(MiniJson.asList(
                data("ide_find_command", "{\"label\":\"Close All\",\"execute\":false}").get("candidates")).get(0)).get("id"));
        // Parameters are passed as a map from parameter id to value. Here the map names the
        // Properties view for showView.
        data("ide_execute_command", "{\"commandId\":\"org.eclipse.ui.views.showView\",\"params\":"
                + "{\"org.eclipse.ui.views.showView.viewId\":\"org.eclipse.ui.views.PropertySheet\"}}");
        waitUntil(() -> UiSupport.uiCall(() -> page().findView("org.eclipse.ui.views.PropertySheet") != null));
        data("ide_open_editor", "{\"path\":\"demo/src/demo/Calc.java\"}");
        data("ide_execute_command", "{\"commandId\":\"org.eclipse.ui.file.closeAll\"}");
        // closeAll is checked by waiting until the page has no editor references left.
        waitUntil(() -> UiSupport.uiCall(() -> page().getEditorReferences().length == 0));
        // With nothing to save, "Save" is disabled and reported, not started.
        assertTrue(call("ide_find_command", "{\"label\":\"Save\"}", true).contains("ist aktuell nicht ausfuehrbar"));
        assertTrue(call("ide_execute_command", "{\"commandId\":\"gibt.es.nicht\"}", true).contains("Befehl nicht definiert"));
    }

    @Test
    public void preferencesAreSetReadAndOpened() throws Exception {
        // The first write to this key returns no old_value. The second write returns the previous
        // "v1".
        Map<String, Object> first = data("ide_set_preference", "{\"node\":\"de.zalnonor.test\",\"key\":\"k\",\"value\":\"v1\"}");
        assertNull(first.get("old_value"));
        assertEquals("v1", data("ide_set_preference", "{\"node\":\"de.zalnonor.test\",\"key\":\"k\",\"value\":\"v2\"}")
                .get("old_value"));
        assertEquals("v2", data("ide_get_preference", "{\"node\":\"de.zalnonor.test\",\"key\":\"k\"}").get("value"));
        // Leaving out value yields an error instead of a write.
        assertTrue(call("ide_set_preference", "{\"node\":\"de.zalnonor.test\",\"key\":\"k\"}", true).contains("value fehlen"));

        // The filter must match exactly one page, the plugin's own preference page.
        assertEquals(List.of("de.zalnonor.eclipseagent.prefs"),
                ids(data("ide_list_preference_pages", "{\"filter\":\"eclipse-agent\"}"), "pages", "pageId"));
        assertTrue(call("ide_open_preference_page", "{\"pageId\":\"gibt.es.nicht\"}", true).contains("unbekannte pageId"));
        assertEquals("Eclipse-Agent", data("ide_open_preference_page", "{\"pageId\":\"de.zalnonor.eclipseagent.prefs\"}").get("label"));
        // Opening the page shows one dialog. The message opened next raises the count to two, so
        // the test waits for each step.
        waitUntil(() -> openDialogs() == 1);
        data("ide_show_message", "{\"message\":\"Zwischenstand\",\"severity\":\"warning\"}");
        waitUntil(() -> openDialogs() == 2);
        // Closing the preferences dialog also disposes the message dialog opened on top of it.
        assertEquals(0L, data("ide_close_dialogs", "{}").get("verbliebene_dialoge"));
        assertEquals(0, openDialogs());
    }

    @Test
    public void editorOpensAtALineAndShowsInTheSnapshot() throws Exception {
        assertEquals("demo/src/demo/Calc.java", data("ide_open_editor", "{\"path\":\"demo/src/demo/Calc.java\",\"line\":5}").get("opened"));
        Map<String, Object> active = MiniJson.asMap(data("ide_editor_snapshot", "{}").get("active_editor"));
        assertEquals("/demo/src/demo/Calc.java", active.get("path"));
        assertEquals(5L, active.get("caret_line"));
        assertTrue(call("ide_open_editor", "{\"path\":\"demo/src/demo/Fehlt.java\"}", true).contains("Workspace-Datei nicht gefunden"));
    }
}
