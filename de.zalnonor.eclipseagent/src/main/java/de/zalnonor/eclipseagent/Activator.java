package de.zalnonor.eclipseagent;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** Aktivator des Plug-ins; liefert den persistenten Preference-Store. */
public final class Activator extends AbstractUIPlugin {

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /** Persistenter Store des Plug-ins (InstanceScope, gespeichert im Workspace). */
    public static IPreferenceStore store() {
        return plugin.getPreferenceStore();
    }
}
