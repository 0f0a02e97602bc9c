/*
 * Serves one HTTP/1.1 request per TCP connection. start binds the socket and runs a daemon accept
 * loop that hands each client to a pooled worker. serve reads the request line, the lowercased
 * headers and a body of Content-Length bytes. It then calls the handler and writes its status and
 * JSON body with Connection: close. stop closes the socket, which ends the accept loop, and
 * interrupts the workers. stop relies on start having set the socket.
 */
package de.zalnonor.eclipseagent.bridge;

import eos.Tool;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Kleiner HTTP/1.1-Server (eine Anfrage je Verbindung): liest Methode, Pfad, Header und Body,
 * reicht sie an den Handler weiter und schreibt dessen Status und JSON-Body zurueck.
 */
public final class MiniHttpServer {

    /** Eine Anfrage; Header-Namen sind kleingeschrieben. */
    public record Request(String method, String path, Map<String, String> headers, String body) {
        /**
         * The name is lowercased to match the stored keys, so "Authorization" finds
         * "authorization". An absent header returns null.
         */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Antwort: HTTP-Status und JSON-Body. */
    public record Response(int status, String body) { }

    private final String host;
    private final int port;
    private final Function<Request, Response> handler;
    private final Consumer<String> log;
    /**
     * Daemon threads keep open connections from holding the JVM alive. The cached pool adds a
     * thread for each concurrent connection.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mini-http-worker");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket socket;

    public MiniHttpServer(String host, int port, Function<Request, Response> handler, Consumer<String> log) {
        this.host = host;
        this.port = port;
        this.handler = handler;
        this.log = log;
    }

    /** Bindet host:port (0 = freier Port) und liefert den tatsaechlich gebundenen Port. */
    public int start() throws IOException {
        // Binding separately from construction lets port 0 ask the OS for a free port;
        // getLocalPort then reports the real one.
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(host, port));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException e) {
                    return; // Socket geschlossen
                }
            }
        }, "mini-http-accept");
        accept.setDaemon(true);
        accept.start();
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
        workers.shutdownNow();
    }

    private void serve(Socket client) {
        // try-with-resources closes the client after the single response, which matches the
        // Connection: close header.
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isBlank()) return;
            // "POST /tool?x=1 HTTP/1.1" splits into "POST", "/tool?x=1" and "HTTP/1.1".
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            String line;
            // Headers are read up to the empty line. Lines with no colon or a leading colon are
            // skipped, and a repeated name keeps its last value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            // The interim 100 Continue goes out before the body is read, because a client waiting
            // for it would otherwise hold the body back.
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // Without Content-Length the body is empty. readNBytes returns fewer bytes only if the
            // stream ends early.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            // The query string is dropped, so "/tool?x=1" routes as "/tool". A request line
            // without a path uses "/".
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*$", "") : "/";
            Response r;
            try {
                r = handler.apply(new Request(parts[0], path, headers, body));
            } catch (RuntimeException e) {
                r = new Response(500, Tool.err("interner Fehler: " + e));
            }
            log.accept(parts[0] + " " + path + " -> " + r.status());
            byte[] bytes = r.body().getBytes(StandardCharsets.UTF_8);
            // The reason phrase is "OK" below 400 and "Fehler" otherwise. Content-Length counts
            // UTF-8 bytes, not characters, so non-ASCII bodies are framed correctly.
            out.write(("HTTP/1.1 " + r.status() + (r.status() < 400 ? " OK" : " Fehler") + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            log.accept("Verbindung fehlgeschlagen: " + e);
        }
    }

    /** Eine Zeile bis LF (CR entfernt); null am Stromende. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') buf.write(c);
        }
        if (c == -1 && buf.size() == 0) return null;
        return buf.toString(StandardCharsets.UTF_8);
    }
}
