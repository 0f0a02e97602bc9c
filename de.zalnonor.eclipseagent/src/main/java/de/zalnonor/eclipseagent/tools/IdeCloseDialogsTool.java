package de.zalnonor.eclipseagent.tools;

import eos.AgentContext;
import eos.Tool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Schliesst alle offenen Dialogfenster der IDE. Die Fenster der Workbench
 * bleiben offen.
 *
 *  - Es werden die Display-Shells ({@code Display.getShells()}) direkt
 *    angesprochen.
 *  - Pro Dialog-Shell {@code close()} und, falls die Shell danach noch lebt,
 *    {@code dispose()}.
 *  - Alle Shell-Ops via {@code UiSupport.ui(...)} auf dem UI-Thread.
 * Nur im GUI-Betrieb verfuegbar.
 */
public final class IdeCloseDialogsTool implements Tool {

    @Override public String name() { return "ide_close_dialogs"; }

    @Override
    public String description() {
        return "Schliesst alle offenen Dialogfenster der IDE (modale Dialoge wie "
                + "Meldungen/Preferences/Wizards stapeln sich sonst). Das "
                + "Hauptfenster bleibt offen. Liefert Anzahl geschlossener und "
                + "verbliebener Dialoge — falls welche verbleiben, erneut "
                + "aufrufen. Nur im GUI-Betrieb verfuegbar.";
    }

    @Override
    public Map<String, Object> parameters() {
        // Keine Parameter -> Objekt ohne Properties.
        return Map.of("type", "object", "properties", Map.of(), "required", List.of());
    }

    @Override
    public boolean available() {
        return UiSupport.uiAvailable();
    }

    @Override
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        // geschlossen[0]/verbliebene[0] per UI-Thread-Ergebnis gemeldet.
        final int[] geschlossen = {0};
        // This stays -1 unless the UI block sets it, either in the no-display branch or at its
        // end.
        final int[] verbliebene = {-1};

        UiSupport.ui(() -> {
            Display display = Display.getDefault();
            if (display == null || display.isDisposed()) {
                verbliebene[0] = 0;
                return;
            }

            // Workbench-Fensterschalen whitelisten (NIE schliessen).
            Set<Shell> keep = new HashSet<>();
            // Without a running workbench, the keep set is empty, and every visible shell,
            // including main windows, is closed.
            if (PlatformUI.isWorkbenchRunning()) {
                for (IWorkbenchWindow win : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                    if (win != null && win.getShell() != null) keep.add(win.getShell());
                }
            }

            int closed = 0;
            // Snapshot: Shells koennen sich beim Schliessen veraendern.
            for (Shell s : new ArrayList<>(List.of(display.getShells()))) {
                // Invisible shells are skipped. They are neither closed nor counted as remaining.
                if (s == null || s.isDisposed() || !s.isVisible() || keep.contains(s)) continue;
                try {
                    // Lebt die Shell nach close() noch, wird sie per dispose() entfernt.
                    s.close();
                    // A close listener can veto close(), so a shell still alive afterwards is
                    // disposed.
                    if (s.isDisposed()) {
                        closed++;
                    } else {
                        s.dispose();
                        closed++;
                    }
                } catch (Throwable t) {
                    // Ein nicht schliessbarer Dialog darf den Aufraeumlauf
                    // nicht scheitern lassen -> hart disposen.
                    try {
                        s.dispose();
                        closed++;
                    } catch (Throwable ignored) { }
                }
            }
            geschlossen[0] = closed;

            // This second pass recounts the shells, so dialogs opened by close handlers show up as
            // remaining.
            int remaining = 0;
            for (Shell s : display.getShells()) {
                if (s == null || s.isDisposed() || !s.isVisible() || keep.contains(s)) continue;
                remaining++;
            }
            verbliebene[0] = remaining;
        });

        var out = new LinkedHashMap<String, Object>();
        out.put("geschlossen", geschlossen[0]);
        out.put("verbliebene_dialoge", verbliebene[0]);
        out.put("hint", "Bei verbliebene_dialoge > 0 erneut aufrufen.");
        return Tool.okMap(out);
    }
}
