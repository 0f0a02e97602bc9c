/*
 * Implements the http_post agent tool. execute builds one POST from the url, body, content_type
 * and headers arguments and sends it through a shared HttpClient. It returns the status, the
 * response content type and the response body cut to 20,000 characters. A missing URL yields an
 * error result; malformed URLs and network failures propagate as exceptions.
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

/** http_post — HTTP-POST mit frei waehlbarem Body und Headern */
public final class HttpPostTool implements Tool {

    /**
     * Shared across calls. This sets only the connect timeout; the per-call timeout bounds the
     * whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public String name() { return "http_post"; }

    public String description() {
        return "Fuehrt einen HTTP-POST aus. body = JSON-String (oder leer), "
            + "content_type (Standard application/json), optional header:value-Paare als Liste. "
            + "Liefert Status + Antwort-Body (max. 20 KB).";
    }

    public Map<String, Object> parameters() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("url", Map.of("type", "string", "description", "Vollstaendige URL"));
        props.put("body", Map.of("type", "string", "description", "JSON-String (optional)"));
        props.put("content_type", Map.of("type", "string",
                "description", "Content-Type (Standard application/json)"));
        props.put("headers", Map.of("type", "array", "items", Map.of("type", "string"),
                "description", "Optionale Header als Liste [\"Name: Wert\", ...]"));
        props.put("timeout", Map.of("type", "number", "description", "Timeout in Sekunden (Standard 20)"));
        return Map.of("type", "object", "properties", props, "required", List.of("url"));
    }

    @SuppressWarnings("unchecked")
    public String execute(Map<String, Object> args, AgentContext ctx) throws Exception {
        String url = MiniJson.str(args.get("url"));
        if (url == null || url.isBlank()) return Tool.err("Parameter 'url' fehlt");
        // A missing body sends an empty POST body, and a missing or blank content_type falls back
        // to application/json.
        String body = MiniJson.str(args.get("body")); if (body == null) body = "";
        String contentType = MiniJson.str(args.get("content_type"));
        if (contentType == null || contentType.isBlank()) contentType = "application/json";
        long timeout = MiniJson.lng(args, "timeout", 20);

        var rb = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(timeout))
                .header("User-Agent", "eos-java/1.0 (Demo-Agent)")
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body));

        // Each entry is turned into text and split at its first colon, with both sides trimmed.
        // For example, "X-Trace: a:b" gives the name X-Trace and the value "a:b". Entries without
        // a colon, or starting with one, are skipped.
        List<?> headers = MiniJson.asList(args.get("headers"));
        if (headers != null) {
            for (Object h : headers) {
                String header = String.valueOf(h);
                int cut = header.indexOf(':');
                if (cut > 0) rb.header(header.substring(0, cut).trim(), header.substring(cut + 1).trim());
            }
        }

        HttpResponse<String> resp = HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        String respBody = resp.body();
        // As in http_get, the limit counts characters, and the flag shows that the body was cut.
        boolean truncated = respBody.length() > 20_000;
        if (truncated) respBody = respBody.substring(0, 20_000);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", resp.statusCode());
        // A response without a Content-Type header is reported as "?".
        m.put("content_type", resp.headers().firstValue("content-type").orElse("?"));
        m.put("truncated", truncated);
        m.put("body", respBody);
        return Tool.okMap(m);
    }
}
