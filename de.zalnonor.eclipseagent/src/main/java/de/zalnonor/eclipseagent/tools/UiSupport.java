package de.zalnonor.eclipseagent.tools;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * UI-Shims: Eclipse-API-Aufrufe gehören auf den SWT-Thread.
 * Gibt es kein UI-Display (Headless), fliegt eine klare Exception.
 */
final class UiSupport {

    private UiSupport() {}

    /** Ob gerade überhaupt ein UI-Display vorhanden ist. */
    static boolean uiAvailable() {
        // Unter GTK (X11): DISPLAY gesetzt? sonst definitiv Headless. Windows und macOS kennen
        // die Variable nicht.
        String display = System.getenv("DISPLAY");
        // Without a DISPLAY variable on GTK this returns false before SWT is touched. Any failure
        // inside SWT also counts as no UI.
        if ("gtk".equals(SWT.getPlatform()) && (display == null || display.isBlank())) return false;
        try {
            Display d = Display.getDefault();
            return d != null && !d.isDisposed();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Führt {@code r} synchron im UI-Thread aus. Wirft, wenn kein UI da ist. */
    static void ui(Runnable r) {
        Display d = Display.getDefault();
        if (d == null) throw new IllegalStateException("kein UI-Display (Headless-Modus)");
        // syncExec blocks until r has run on the UI thread, so the caller sees its effects
        // afterwards.
        d.syncExec(r);
    }

    /**
     * Führt {@code call} synchron im UI-Thread aus und liefert das Ergebnis.
     * RuntimeExceptions werden durchgereicht, andere Throwables verpackt.
     */
    static <T> T uiCall(Callable<T> call) {
        // The lambda can neither return a value nor throw checked exceptions, so the result and
        // any failure are carried out through these references.
        AtomicReference<T> ref = new AtomicReference<>();
        AtomicReference<Throwable> err = new AtomicReference<>();
        ui(() -> {
            try {
                ref.set(call.call());
            } catch (Throwable t) {
                err.set(t);
            }
        });
        Throwable t = err.get();
        if (t != null) {
            // Checked exceptions and Errors reach the caller wrapped in a RuntimeException. A null
            // result is returned as null.
            if (t instanceof RuntimeException re) throw re;
            throw new RuntimeException(t);
        }
        return ref.get();
    }

    /** Führt {@code r} asynchron im UI-Thread aus. Wirft, wenn kein UI da ist. */
    static void uiAsync(Runnable r) {
        Display d = Display.getDefault();
        if (d == null) throw new IllegalStateException("kein UI-Display (Headless-Modus)");
        d.asyncExec(r);
    }

    /** Wie {@code uiAsync}, Callable, Throwable wird nur geloggt. */
    static void uiAsyncQuiet(Callable<?> c) {
        // Failures never reach the caller, which has already returned. They appear only on
        // standard output.
        uiAsync(() -> {
            try { c.call(); } catch (Throwable t) { System.out.println("[ui-async] " + t); }
        });
    }
}
