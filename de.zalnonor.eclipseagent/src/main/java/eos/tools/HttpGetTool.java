/*
 * Implements the http_get agent tool. execute sends one GET through a shared HttpClient. It
 * returns the status, the response content type and the body cut to 20,000 characters as a success
 * map, whatever the HTTP status. A missing URL gives an error result; malformed URLs and network
 * failures propagate as exceptions.
 */
package eos.tools;

import eos.AgentContext;
import eos.MiniJson;
import eos.Tool;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** http_get — HTTP-GET, Body bis 20 KB */
public final class HttpGetTool implements Tool {

    /**
     * Shared by all calls. The 10-second limit covers only connecting, while the per-request
     * timeout bounds the whole exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public String name() { return "http_get"; }

    public String description() {
        return "Fuehrt einen HTTP-GET aus und liefert Status, Content-Type und den Body "
            + "(max. 20 KB) zurueck. Nutze fuer statische Seiten, REST-APIs, rohe Text-Endpoints. "
            + "Fuer interaktive Seiten gibt es hier keinen Browser.";
    }

    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("url", Map.of("type", "string", "description", "Vollstaendige URL"));
        props.put("timeout", Map.of("type", "number", "description", "Timeout in Sekunden (Standard 20)"));
        return Map.of("type", "object", "properties", props, "required", List.of("url"));
    }

    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String url = MiniJson.str(args.get("url"));
        if (url == null || url.isBlank()) return Tool.err("Parameter 'url' fehlt");
        long timeout = MiniJson.lng(args, "timeout", 20);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(timeout))
                .header("User-Agent", "eos-java/1.0 (Demo-Agent)")
                .header("Accept", "text/plain,text/html,application/json,application/xml,*/*")
                .GET()
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        String body = resp.body();
        boolean truncated = false;
        // The limit counts UTF-16 characters, not bytes; truncated tells the caller that the body
        // was cut.
        if (body.length() > 20_000) { body = body.substring(0, 20_000); truncated = true; }

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", resp.statusCode());
        // Reported as "?" when the server sends no Content-Type header.
        m.put("content_type", resp.headers().firstValue("content-type").orElse("?"));
        m.put("truncated", truncated);
        m.put("body", body);
        return Tool.okMap(m);
    }
}
