package de.zalnonor.eclipseagent.ui;

import de.zalnonor.eclipseagent.EclipseAgentCore;
import de.zalnonor.eclipseagent.EndpointConfig;
import de.zalnonor.eclipseagent.bridge.BridgeEngine;
import de.zalnonor.eclipseagent.bridge.MiniHttpServer;

import eos.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IStartup;

/**
 * Startet beim Workbench-Start eine HTTP-Bridge auf 127.0.0.1, wenn die
 * JVM-Property {@code agent.bridge.inGui=true} gesetzt ist. Port, Token und
 * autoApply kommen aus weiteren {@code agent.bridge.*}-Properties.
 *
 * <p>Nutzt {@link BridgeEngine} über einen eigenen {@code PreferenceStore}
 * statt des Plugin-Stores.
 */
public final class GuiBridgeStartup implements IStartup {

    /** Laufender Bridge-Server. */
    private static MiniHttpServer server;

    @Override
    public void earlyStartup() {
        // Off by default. Only the value "true", in any case, turns the bridge on.
        if (!"true".equalsIgnoreCase(System.getProperty("agent.bridge.inGui", "false"))) {
            return; // nicht aktiviert
        }
        try {
            // Host ist absichtlich nicht konfigurierbar: nur an Loopback binden.
            String host = "127.0.0.1";

            // A non-numeric port throws NumberFormatException. The catch below logs it and no
            // bridge starts.
            int port = Integer.parseInt(prop("agent.bridge.port", "8471"));
            String token = prop("agent.bridge.token", "");
            boolean autoApply = "true".equalsIgnoreCase(prop("agent.bridge.autoApply", "false"));

            // Session-Verzeichnis unter dem temporären Verzeichnis.
            Path sessions = Path.of(System.getProperty("java.io.tmpdir")
                    + "/eclipse-agent-sessions-gui");
            // Created up front, and reused if it already exists. The core and the engine config
            // both get this directory.
            Files.createDirectories(sessions);

            // A new, unsaved store, so settings from the preference page do not reach the bridge.
            // Only the value set below is put into it.
            PreferenceStore ps = new PreferenceStore();
            EndpointConfig cfg = new EndpointConfig(ps);
            // autoApply ausdrücklich in den Store schreiben.
            ps.setValue("eclipseagent.allowAutoApply", autoApply);
            String wsRoot = ResourcesPlugin.getWorkspace().getRoot()
                    .getLocation().toOSString();

            EclipseAgentCore core = new EclipseAgentCore(cfg, sessions,
                    EclipseAgentCore.defaultSystemPrompt(wsRoot),
                    m -> System.out.println("[agent] " + m));
            Config engineCfg = cfg.toEosConfig(sessions.toString(),
                    EclipseAgentCore.defaultSystemPrompt(wsRoot), autoApply);
            BridgeEngine engine = new BridgeEngine(core, engineCfg, ps, token,
                    m -> System.out.println("[gui-bridge] shutdown: " + m));

            server = new MiniHttpServer(host, port, engine::route,
                    m -> System.out.println("[gui-bridge] http: " + m));
            // start() returns the port that was actually bound, and that port is what gets logged.
            int bound = server.start();
            System.out.println("[gui-bridge] listening on http://" + host + ":"
                    + bound + "  ws=" + wsRoot + "  tools="
                    + core.buildRegistry().names().size());
        } catch (Exception e) {
            // Den Start der Workbench nie abbrechen; nur protokollieren.
            System.err.println("[gui-bridge] Start fehlgeschlagen: " + e);
        }
    }

    private static String prop(String key, String def) {
        String v = System.getProperty(key);
        // A blank property counts as unset and gets the default.
        return (v == null || v.isBlank()) ? def : v;
    }
}
