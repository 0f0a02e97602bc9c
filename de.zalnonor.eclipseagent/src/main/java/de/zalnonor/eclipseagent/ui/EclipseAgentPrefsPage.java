/*
 * Edits the agent's persistent settings: seven field editors in a grid, each bound by a string key
 * to the plugin preference store, load their values when the page opens and store them on apply.
 * Other code reads the same keys, so a key renamed here stops matching.
 */
package de.zalnonor.eclipseagent.ui;

import de.zalnonor.eclipseagent.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Prefs-Seite (persistente Settings): Endpoint-URL, Key,
 * Modell, Iteration/Timeout-Kappen, Schreib-Opt-in und das automatische
 * Anhängen der Editor-Auswahl.
 */
public final class EclipseAgentPrefsPage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    public EclipseAgentPrefsPage() {
        super(GRID);
        // Set in the constructor so the store is in place before the field editors are created and
        // loaded from it.
        setPreferenceStore(Activator.store());
        setDescription("OpenAI-kompatibler Endpoint und Verhalten "
                + "des Eclipse-Agents.");
    }

    @Override
    public void init(IWorkbench workbench) { }

    @Override
    protected void createFieldEditors() {
        addField(new StringFieldEditor("eclipseagent.baseUrl",
                "Base-URL (OpenAI-kompatibles /v1)",
                getFieldEditorParent()));
        addField(new StringFieldEditor("eclipseagent.model",
                "Modell", getFieldEditorParent()));
        addField(new StringFieldEditor("eclipseagent.apiKey",
                "API-Key (leer, wenn ohne Auth)", getFieldEditorParent()));
        // By default IntegerFieldEditor accepts only whole numbers from 0 up; other input marks
        // the page invalid, so it cannot be stored.
        addField(new IntegerFieldEditor("eclipseagent.maxIter",
                "Max. Iterationen", getFieldEditorParent()));
        addField(new IntegerFieldEditor("eclipseagent.timeoutSec",
                "Timeout (Sekunden)", getFieldEditorParent()));
        addField(new BooleanFieldEditor("eclipseagent.allowAutoApply",
                "Schreibschutz deaktivieren (file_apply_patch darf schreiben)",
                getFieldEditorParent()));
        // AgentView.send checks this key on each send and, when true, puts the active editor's
        // marked text, cut to 6000 characters, before the prompt.
        addField(new BooleanFieldEditor(
                "eclipseagent.attachSelection",
                "Editor-Auswahl automatisch an den Agenten senden "
                        + "(markierter Text)", getFieldEditorParent()));
    }
}
