/*
 * Wraps an Eclipse preference store that holds endpoint and run settings, and registers defaults
 * for every key when constructed. Each getter reads the store on every call, and toEosConfig
 * copies the current values, plus fixed ones, into a fresh eos Config. EclipseAgentCore uses
 * baseUrl and model for validation and toEosConfig for every agent it builds.
 */
package de.zalnonor.eclipseagent;

import eos.Config;

import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Endpoint-Konfiguration: die Werte liegen als eclipseagent.baseUrl/.model/
 * .apiKey/... in einem IPreferenceStore und werden hier zu einem
 * eos-Config-Objekt zusammengebaut.
 */
public final class EndpointConfig {

    public static final String KEY_BASE_URL = "eclipseagent.baseUrl";
    public static final String KEY_MODEL = "eclipseagent.model";
    public static final String KEY_API_KEY = "eclipseagent.apiKey";
    public static final String KEY_MAX_ITER = "eclipseagent.maxIter";
    public static final String KEY_TIMEOUT = "eclipseagent.timeoutSec";
    /** Schreib-Freigabe-Dialog ueberspringen. */
    public static final String KEY_AUTO_APPLY = "eclipseagent.allowAutoApply";
    public static final String KEY_ATTACH_SELECTION = "eclipseagent.attachSelection";

    /**
     * Empty defaults mean a fresh store has no endpoint, which EclipseAgentCore.llmConfig turns
     * into an IllegalStateException.
     */
    public static final String DEFAULT_BASE_URL = "";
    public static final String DEFAULT_MODEL = "";

    private final IPreferenceStore store;

    public EndpointConfig(IPreferenceStore store) {
        this.store = store;
        // setDefault only fills the default layer, so values already stored in the preferences
        // stay in effect.
        setDefaults();
    }

    private void setDefaults() {
        store.setDefault(KEY_BASE_URL, DEFAULT_BASE_URL);
        store.setDefault(KEY_MODEL, DEFAULT_MODEL);
        store.setDefault(KEY_API_KEY, "");
        store.setDefault(KEY_MAX_ITER, 25);
        store.setDefault(KEY_TIMEOUT, 300);
        store.setDefault(KEY_AUTO_APPLY, false);
        store.setDefault(KEY_ATTACH_SELECTION, true);
    }

    public String baseUrl() {
        return store.getString(KEY_BASE_URL);
    }

    public String model() {
        return store.getString(KEY_MODEL);
    }

    public String apiKey() {
        return store.getString(KEY_API_KEY);
    }

    public int maxIter() {
        return store.getInt(KEY_MAX_ITER);
    }

    public int timeoutSec() {
        return store.getInt(KEY_TIMEOUT);
    }

    public boolean allowAutoApply() {
        return store.getBoolean(KEY_AUTO_APPLY);
    }

    /**
     * Baut das eos-Config-Objekt auf einer nicht existierenden Config-Datei;
     * die Endpoint- und Laufwerte werden direkt gesetzt.
     */
    public Config toEosConfig(String sessionDir, String systemPrompt, boolean forceAutoApply) {
        Config c = new Config(Path.of("/nonexistent/eclipseagent-config.json"));
        c.set("base_url", baseUrl());
        c.set("model", model());
        c.set("api_key", apiKey());
        // Values are clamped and widened to long: a stored maxIter of 0 becomes 1, and a timeout
        // of 5 becomes 10 seconds.
        c.set("max_iterations", (long) Math.max(1, maxIter()));
        c.set("timeout_seconds", (long) Math.max(10, timeoutSec()));
        // Token limit and temperature are fixed here and cannot be set through the store.
        c.set("max_tokens", 4096L);
        c.set("temperature", 0.3);
        // cwd and session_dir both receive the same session directory.
        c.set("cwd", sessionDir);
        c.set("session_dir", sessionDir);
        c.set("system_prompt", systemPrompt == null ? "" : systemPrompt);
        // Schreibfreigabe: erzwungen, per Voreinstellung oder per
        // System-Property agent.bridge.autoApply.
        c.set("allow_auto_apply",
                forceAutoApply || allowAutoApply()
                ||
                "true".equalsIgnoreCase(System.getProperty("agent.bridge.autoApply", "false")));
        return c;
    }
}
